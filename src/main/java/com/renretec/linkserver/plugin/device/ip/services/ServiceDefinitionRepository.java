/*
 * Holds a static registry of the service definitions offered for IP hosts, keyed by each
 * definition's name. The static initializer adds seventeen definitions in a fixed order. The
 * LinkedHashMap keeps that insertion order, so getServiceDefinitions lists services in the order
 * they were registered. Lookups by name and any later additions through add all go through the
 * same shared map.
 */
package com.renretec.linkserver.plugin.device.ip.services;

import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.device.http.HttpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.dhcp.DhcpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.dns.DnsServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.email.imap.ImapServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.email.pop3.Pop3ServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.email.roundtrip.EmailRoundtripServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.email.smtp.SmtpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.ftp.FtpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.generic.udp.GenericUdpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.ldap.LdapServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.ping.PingServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.radius.RadiusServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.ssh.SshServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.traceroute.TracerouteServiceDefinition;
import com.renretec.linkserver.plugin.device.snmp.SnmpServiceDefinition;
import com.renretec.linkserver.plugin.device.wmi.WmiServiceDefinition;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceDefinitionRepository {

    public static final String V_SNMP_SETTINGS = "snmpSettings";
    public static final String V_WMI_SETTINGS = "wmiSettings";
    public static final String V_HTTP_SETTINGS = "httpSettings";

    /**
     * Public and mutable, and filled only through add in this class.
     */
    public static final Map<String, ServiceDefinition<Service>> SERVICES = new LinkedHashMap<String, ServiceDefinition<Service>>();

    static {
        add(new PingServiceDefinition());
        // Unlike the others, the SNMP, HTTP and WMI definitions are given their settings variable
        // name from this class's constants, along with a false flag.
        add(new SnmpServiceDefinition(V_SNMP_SETTINGS, false));
        add(new GenericTcpServiceDefinition());
        add(new GenericUdpServiceDefinition());
        add(new HttpServiceDefinition(V_HTTP_SETTINGS, false));
        add(new FtpServiceDefinition());
        add(new DnsServiceDefinition());
        add(new ImapServiceDefinition());
        add(new Pop3ServiceDefinition());
        add(new SmtpServiceDefinition());
        add(new EmailRoundtripServiceDefinition());
        add(new SshServiceDefinition());
        add(new TracerouteServiceDefinition());
        add(new DhcpServiceDefinition());
        add(new LdapServiceDefinition());
        add(new RadiusServiceDefinition());
        add(new WmiServiceDefinition(V_WMI_SETTINGS, false));
    }

    /**
     * Takes the raw type so that any definition fits the generic map. A second definition with an
     * existing name replaces the first but keeps the first one's position in iteration order.
     */
    public static void add(ServiceDefinition aServiceDefinition) {
        SERVICES.put(aServiceDefinition.getName(), aServiceDefinition);
    }

    public static Collection<ServiceDefinition<Service>> getServiceDefinitions() {
        // A live view of the map's values, so later additions appear in it.
        return SERVICES.values();
    }

    public static ServiceDefinition getServiceDefinition(String serviceName) {
        // Returns null when no definition has that name.
        return SERVICES.get(serviceName);
    }
}
