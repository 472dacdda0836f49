/*
 * Holds hand-run network experiments as static methods that print to standard output. main starts
 * a background thread that prints every ICMP reply it reads, then runs an ICMP traceroute and
 * prints each hop. The other methods are independent of each other and share no state: a raw
 * HTTP/1.0 GET, a reverse DNS lookup, SSH connect timing, login, upload and command runs, a DNS
 * discovery-service check and a POP3 socket read. The only required order is in main, where the
 * reader must be listening before the traceroute probes go out.
 */
package com.renretec.linkserver.plugin.device.ip.tests.sandbox;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.savarese.rocksaw.net.RawSocket;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.util.SocketHelper;
import com.renretec.linkserver.plugin.device.ip.dns.DnsDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.dns.DnsServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHHelper;
import com.renretec.linkserver.util.ping.PingHelper;
import com.renretec.linkserver.util.ping.TracertRequestResult;
import com.renretec.linkserver.util.ping.TracertUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.savarese.vserv.tcpip.ICMPEchoPacket;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class Test
{

  public static void main(String[] args)
  {
    try
    {
      // The value from PingHelper is passed straight through as the traceroute identifier.
      int id = PingHelper.getNewProcessID();
      
      InetAddress destination = InetAddress.getByName("ya.ru");
      InetAddress source = PingHelper.getLocalHostAddress();
      // Starts the reader before any probe is sent so replies are not missed. The reader thread
      // never ends and is not a daemon, so the process keeps running after main returns.
      startICMPReader(5);
      
      // Must not exceed the 3 probes per hop passed below, because each hop's array is indexed
      // from 0 to hopsCount - 1.
      int hopsCount = 3;

      // Arguments are a 10000 timeout, 3 probes per hop and at most 16 TTL steps. The keys of the
      // returned map are hop numbers.
      Map<Integer, TracertRequestResult[]> results = TracertUtils.icmpTraceroute(destination,source, id, 10000,3, 16);
      
      // Hops are printed in whatever order the map's key set gives.
      for (int num : results.keySet())
      {
        System.out.print(num + ".");
        for (int j = 0; j < hopsCount; j++)
        {
          // A null entry is a probe with no recorded result and is skipped without output.
          TracertRequestResult res = results.get(num)[j];
          if (res != null)  
          {
            String addr = "unknown";
            if (res.getAddress() != null)
            {
              InetAddress iaddr = InetAddress.getByAddress(res.getAddress());
              // getHostName does a reverse lookup, which can block, and returns the literal
              // address text when no name is found.
              addr = iaddr.getHostName();
            }
            // The hop number is printed once without a newline, so the first reply lands on the
            // same line and later replies go on their own lines.
            System.out.println(res.getTime() + " ms. " + addr);
          }
        }
      }
      return;
    }
    catch (UnknownHostException e)
    {
      e.printStackTrace(System.err);
    }
  }
  
  
  
  public static void startICMPReader(final int timeout)
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        ICMPEchoPacket recvPacket = new ICMPEchoPacket(1);

        // One 2000-byte buffer is reused for every read, so each message overwrites the previous
        // one.
        byte[] recvData = new byte[2000];
        recvPacket.setData(recvData);
        
        byte[] srcAddress = new byte[4];
        RawSocket readSocket;
        
        try
        {
          // The timeout is handed to the raw socket. A read failure, such as a timeout, is caught
          // inside the loop, so the loop keeps polling.
          readSocket = PingHelper.createRawSocket(timeout, PingHelper.ICMP_PROTOCOL);
          readSocket.bind(PingHelper.getLocalHostAddress());
          
          while (true)
          {
            try
            {
              readSocket.read(recvData, srcAddress);
            }
            catch (Exception ex)
            {
              // Any read failure just retries, which leaves the loop with no exit path.
              continue;
            }
            
            // Binds the packet view to the freshly read bytes. read has filled srcAddress with the
            // sender's 4-byte IPv4 address.
            recvPacket.setData(recvData);
            String addr = InetAddress.getByAddress(srcAddress).toString();
            System.out.println("Reply from address: " + addr + " reply type: " + recvPacket.getType() + ", code: " + recvPacket.getCode());
          }
        }
        catch (Exception ex)
        {
          // Only failures while creating or binding the socket, or while converting the address,
          // reach here, and the thread then ends.
          Logger.getLogger("ag.device").error("Failed to send udp packet: " + ex.getMessage(), ex);
          return;
        }
      }
    }).start();
  }
  
  
  
  public static void httpSocketTest()
  {
    Socket socket = null;
    try
    {
      String data = URLEncoder.encode("key1", "UTF-8") + "=" + URLEncoder.encode("value1", "UTF-8");
      data += "&" + URLEncoder.encode("key2", "UTF-8") + "=" + URLEncoder.encode("value2", "UTF-8");

      String hostname = "ya.ru";
      int port = 80;
      InetAddress addr = InetAddress.getByName(hostname);
      socket = new Socket(addr, port);
      
      // Requests the root path with an empty query string.
      String path = "/" + "?" ;

      // Send data
      BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
      // HTTP/1.0 with no keep-alive means the server closes the connection after responding, which
      // ends the readLine loop with null.
      wr.write("GET " + path + " HTTP/1.0\r\n");
      // The empty line ends the header block, and no request body follows.
      wr.write("\r\n");
      wr.flush();
      
 
      // Get response
      BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      String line;
      while ((line = rd.readLine()) != null){
        System.out.println(line);

      }
      
        
      wr.close();
      rd.close();
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
    }
    finally
    {
      try
      {
        // Closing in finally releases the socket even when writing or reading threw.
        if (socket != null)
          socket.close();
      }
      catch (IOException e)
      {
        e.printStackTrace(System.err);
      }
    }
  }
  
  private static void dnsTest() throws IOException
  {
    String serverAddress = "203.0.113.66";
        SimpleResolver res = null;
        // Queries go to a single fixed server over UDP on port 53, with the dnsjava timeout set in
        // seconds.
        res = new SimpleResolver(serverAddress);
        res.setTCP(false);
        res.setTimeout(10);
        res.setPort(53);

        // Asks for the PTR record of an in-addr.arpa reverse name.
        Lookup lookup = new Lookup("211.113.0.203.in-addr.arpa",Type.PTR,DClass.IN);
        lookup.setResolver(res);
        // run returns null when the lookup fails, and getErrorString then gives the reason.
        Record records[] = lookup.run();
        if (records == null)
        {
          System.out.println("Lookup failed: " + lookup.getErrorString());
          return;
        }
     for (int i = 0; i < records.length; i++)
    {
      // The cast relies on the lookup having asked only for PTR records.
      PTRRecord ptr = (PTRRecord) records[i];
System.out.println("Host " + ptr.getTarget());
    }
  }

  public static void telnetTest()
  {
  }

  public static void testSSH()
  {

    String hostname = "vendor.example";
    String username = "sample_user";
    String password = "<PASSWORD>";

    try
        {
            /* Create a connection instance */

            Connection conn = new Connection(hostname);

            long startTime = System.currentTimeMillis();

            /* Now connect */

            conn.connect(null,5000, 5000);
            // Times how long connect took, using 5000 ms for both the TCP connect and the key
            // exchange.
            System.out.println("Connection took " + (System.currentTimeMillis() - startTime) + " milliseconds");

            /* Authenticate */

            boolean isAuthenticated = conn.authenticateWithPassword(username, password);

            // An authentication failure is thrown into the catch below, which ends the process
            // with status 2.
            if (isAuthenticated == false)
                throw new IOException("Authentication failed.");
            
            SSHHelper.execCommand(conn,"rm mula_bandha/txt.txt");
            String scriptName = "mula_bandha/txt.txt";
            SSHHelper.setExecRights(scriptName, conn);

            /* Create a session */
            Session sess = conn.openSession();
            File f = new File("D:\\common\\unix.sh");
            FileInputStream fis = new FileInputStream(f);
            // Uploads the local file by SCP as txt.txt into mula_bandha with mode 0744. A new
            // session is then opened because the upload used up this one.
            SSHHelper.sendFileViaScp(sess,fis,"txt.txt","mula_bandha","0744");
            sess.close();
            sess = conn.openSession();
            // The script is run through sh, so running it does not depend on its execute bit.
            sess.execCommand("sh mula_bandha/txt.txt");

            System.out.println("Here is some information about the remote host:");

            /* StreamGobbler buffers the remote output so that reading it does not block the session */

            InputStream stdout = new StreamGobbler(sess.getStdout());

            BufferedReader br = new BufferedReader(new InputStreamReader(stdout));

            // Prints remote stdout line by line until the stream ends.
            while (true)
            {
                String line = br.readLine();
                if (line == null)
                    break;
                System.out.println(line);
            }
            
            System.out.println("ExitCode: " + sess.getExitStatus());

            sess.close();

            conn.close();

        }
        catch (IOException e)
        {
            e.printStackTrace(System.err);
            // Any IOException in this method terminates the JVM with exit status 2.
            System.exit(2);
        }
  }
  
  public static void sshTimeoutTest()
  {
    Connection conn = new Connection("ya.ru",22);
    long startTime = System.currentTimeMillis();
    try
    {
      // Uses a 70 ms TCP connect limit and a 7000 ms key-exchange limit. The printed time shows
      // how soon connect returned or failed.
      conn.connect(null,70, 7000);
    }
    catch (IOException ex)
    {
      System.out.println(ex);
    }
    System.out.println("Connection time: " + (System.currentTimeMillis() - startTime));
  }
  
  public static void sshComandTest(String address, String userName, String password, String command) throws IOException
  {
    Connection conn = new Connection(address);
    long startTime = System.currentTimeMillis();
    try
    {
      // A connect timeout of 0 means no limit on the TCP connect itself.
      conn.connect(null,0, 7000);
    }
    catch (IOException ex)
    {
      System.out.println(ex);
      // The failure is printed and then rethrown so the caller still sees it.
      throw ex;
    }
    System.out.println("Connection time: " + (System.currentTimeMillis() - startTime));
    
    try
    {
      boolean isAuthenticated = conn.authenticateWithPassword(userName, password);

      if (isAuthenticated == false)
          throw new IOException("Authentication failed.");
    
      Session sess = conn.openSession();
    
      sess.execCommand(command);
      System.out.println("Here is some information about the remote host:");

      /* StreamGobbler buffers the remote output so that reading it does not block the session */

      InputStream stdout = new StreamGobbler(sess.getStdout());
      // stderr is gobbled in the background too, so draining stdout first cannot stall the command
      // while it writes errors.
      InputStream errout = new StreamGobbler(sess.getStderr());

      BufferedReader br = new BufferedReader(new InputStreamReader(stdout));

      while (true)
      {
          String line = br.readLine();
          if (line == null)
              break;
          System.out.println(line);
      }
      BufferedReader errReader = new BufferedReader(new InputStreamReader(errout));

      while (true)
      {
          String line = errReader.readLine();
          if (line == null)
              break;
          System.out.println(line);
      }

      System.out.println("ExitCode: " + sess.getExitStatus());

      sess.close();
    }
    finally
    {
      // The connection is closed whether authentication, execution or reading failed.
      conn.close();
    }
  }
  
  public static void testDnsService()
  {
    // Builds a one-row settings table from the short DNS settings format for the service under
    // test.
    DataTable props = new DataTable(DnsServiceDefinition.VFT_DNS_SETTINGS_SHORT,1);
    DnsDiscoverableService dnsService = new DnsDiscoverableService(props);
    List<DiscoveryResultItem> res = dnsService.check(null,"203.0.113.66",0,1);
    System.out.println("dns service check result: " + res);
  }
  
  public static void testPop3Service()
  {
    boolean success = true;
    
    // try-with-resources closes the socket on both the success and the failure path.
    try (Socket socket = SocketHelper.createSocket("mail.vendor.example",110,5000))
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()),50000);
      // The test fails if the read returns null or if any IOException occurs while connecting or
      // reading.
      if (SocketHelper.readSocketInput(reader,50000) == null)
        success = false;
    }catch(IOException ex)
    {
      success = false;
    }
    
    
    if (success)
      System.out.println("Test is successful");
    else 
      System.out.println("Test failed");
    
  }
}
