/*
 * Provides helpers for IP service checks: connecting to a mail store, reverse DNS lookups, and
 * testing whether a TCP socket sends a greeting. The static initializer picks the DNS server once.
 * It starts from the first nameserver in the system resolver configuration, and a system property
 * replaces that choice when set. getHostNameByIP reads this choice and throws when neither source
 * supplied a server.
 */
package com.renretec.linkserver.plugin.device.ip.services;

import com.renretec.aggregate.common.util.SocketHelper;
import com.renretec.linkserver.Lsres;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import sun.net.dns.ResolverConfiguration;

public class TCPServiceHelper {
    public static final int HTTP_PORT = 80;
    public static final String INBOX_FOLDER = "INBOX";
    
    public static String DNS_ADDRESS = null;
    
    static {
        List nameservers = ResolverConfiguration.open().nameservers();
        if (nameservers.size() > 0) {
            DNS_ADDRESS = nameservers.get(0).toString();
        }
        // The current value is passed as the default, so the property wins only when it is set.
        DNS_ADDRESS = System.getProperty("com.renretec.linkserver.plugin.device.ip.dnsServer", DNS_ADDRESS);
    }
    
    /**
     * Builds a fresh Session from per-protocol host, port and timeout properties and returns the
     * Store already connected; the caller owns it and must close it. Credentials are supplied only
     * when both username and password are non-null.
     */
    public static Store connectStore(String address, final String protocol, int port, long timeout, final String username, final String password) throws MessagingException {
        Authenticator auth = null;
        if (username != null && password != null) {
            auth = new Authenticator(){
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            };
        }
        
        Properties props = new Properties();
        // For protocol imap this yields keys such as mail.imap.host and mail.imap.timeout.
        String prefix = "mail." + protocol;
        props.put(prefix + ".host", address);
        props.put(prefix + ".port", Integer.toString(port));
        props.put(prefix + ".timeout", Long.toString(timeout));
        
        // Get session
        Session session = Session.getInstance(props, auth);
        Store store = session.getStore(protocol);
        
        // Connect
        store.connect();
        return store;
    }
    
    public static String getHostNameByIP(byte[] ip) throws IOException {
        String addr = "";
        for (int i = ip.length - 1; i >= 0; --i) {
            // byte2int is needed because Java bytes are signed; without it, 192 would print as
            // -64.
            addr += byte2int(ip[i]) + ".";
        }
        addr += "in-addr.arpa";
        if (DNS_ADDRESS != null) {
            Resolver res = new SimpleResolver(DNS_ADDRESS);
            Lookup lookup = new Lookup(addr, Type.PTR, DClass.IN);
            lookup.setResolver(res);
            
            Record records[] = lookup.run();
            if (records != null && records.length != 0) {
                return records[0].rdataToString();
            }
            return null;
        }
        throw new IllegalStateException(Lsres.get().getString("errCanNotObtainSystemDns"));
    }
    
    /**
     * Copies the eight bits most significant first into an int, which gives the unsigned value b &
     * 0xFF; for example, byte -64 (bits 11000000) returns 192.
     */
    public static int byte2int(byte b) {
        int ret = 0;
        byte work = b;
        
        for (int i = 0; i < 8; ++i) {
            ret <<= 1;
            if ((work & 0x80) > 0) {
                ret |= 1;
            }
            work <<= 1;
        }
        return ret;
    }
    
    /**
     * Reports the service as open when readSocketInput returns any non-null greeting; any
     * exception, including a read failure, counts as closed. The socket is left open.
     */
    public static boolean isGenericServiceOpen(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()), 50000);
            String greeting = SocketHelper.readSocketInput(reader, 50000);
            
            if (greeting != null) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }
}
