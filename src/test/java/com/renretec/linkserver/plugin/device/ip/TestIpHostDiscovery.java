/*
 * Tests the IP-host discovery provider. Each test writes discovery settings, one row per port to
 * probe, and starts loopback peers that do or do not behave like a given protocol. It then calls
 * discover and checks which services and ports are reported. discover returns a map keyed by
 * service definition whose value is null when nothing was found, and byId re-keys it by service ID
 * while keeping the provider's order. Peers are plain sockets or embedded servers (JDK HttpServer,
 * GreenMail, UnboundID LDAP, TinyRadius and a dnsjava responder) on daemon threads. They are
 * registered in peers so tearDown closes them, and tearDown also stops and removes any device
 * created from the findings.
 */
package com.renretec.linkserver.plugin.device.ip;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tinyradius.util.RadiusServer;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Section;

/**
 * Discovery of the services of a host through the provider the IP host driver creates, against
 * peers on loopback ports set in the discovery settings.
 */
public class TestIpHostDiscovery
{
  private static final String HOST = "127.0.0.1";

  /**
   * Every socket or embedded server a test starts is listed here and closed in tearDown, which
   * also ends its peer thread.
   */
  private final List<Closeable> peers = new ArrayList<Closeable>();
  private IpHostDiscoveryProvider provider;
  private DefaultDeviceContext device;

  @Before
  public void setUp() throws Exception
  {
    LinkServer.loadDeviceDrivers();
    // The device manager builds the provider for the IP-host driver. Its discovery settings
    // persist only on this instance, and setUp creates a new instance for every test.
    provider = (IpHostDiscoveryProvider) LinkServer.getDeviceManager().createDiscoveryProvider(IpHostDeviceDriver.ID);
  }

  @After
  public void tearDown() throws Exception
  {
    for (Closeable peer : peers)
    {
      peer.close();
    }
    if (device != null)
    {
      device.stop();
      // Removes the created device from the admin's devices so a later test does not find it.
      LinkServer.getContextManager().get(ContextUtils.devicesContextName(LinkServer.ADMIN), null).removeChild(device.getName());
    }
  }

  @Test
  public void testDiscoveryListsFoundServicesAndCreatesDeviceWithThem() throws Exception
  {
    int pop3 = greeter("+OK POP3 ready\r\n", null);
    int closed = closedPort();
    // One open port and one closed port, so the genericTcp result must list only the open one.
    settings("genericTcpDiscoverySettings", "[port=" + pop3 + "; port=" + closed + "]");
    settings("pop3DiscoverySettings", "[port=" + pop3 + "]");
    settings("smtpDiscoverySettings", "[port=" + closed + "]");

    // Ping is requested too, and on loopback it is expected to be found.
    Map<DiscoverableServiceDefinition, List<DiscoveryResultItem>> findings = provider.discover(HOST, Arrays.asList("ping", "genericTcp", "pop3", "smtp"));
    Map<String, List<DiscoveryResultItem>> found = byId(findings);

    // contains checks the keys in order: all requested services keep a key, even smtp, whose value
    // is null.
    assertThat(found.keySet(), contains("ping", "genericTcp", "pop3", "smtp"));
    assertThat(found.get("ping"), notNullValue());
    // genericTcp collects its found ports into a services table in the first item's parameters,
    // rather than returning one item per port.
    assertThat(ports(found.get("genericTcp").get(0).getParameters().getDataTable("services")), contains(pop3));
    assertThat(found.get("pop3").get(0).getParameters().getInt("port"), equalTo(pop3));
    assertThat(found.get("smtp"), nullValue());

    // nanoTime makes the device name unique across runs in the same server.
    device = provider.createDevice(LinkServer.ADMIN, "discovered" + System.nanoTime(), HOST, findings);

    CallerController caller = LinkServer.getCallerController();
    assertThat(device.getAddress(), equalTo(HOST));
    // Only the found port is carried into the device's tcpSettings, so the closed row is dropped.
    assertThat(ports(device.getVariable("tcpSettings", caller)), contains(pop3));
    DataRecord pop3Settings = device.getVariable("pop3Settings", caller).rec();
    assertThat(pop3Settings.getBoolean("enabled"), equalTo(true));
    assertThat(pop3Settings.getInt("port"), equalTo(pop3));
    // A service that was not found is created disabled.
    assertThat(device.getVariable("smtpSettings", caller).rec().getBoolean("enabled"), equalTo(false));
  }

  @Test
  public void testUnresolvableAddressFindsNothing() throws Exception
  {
    settings("genericTcpDiscoverySettings", "[port=" + closedPort() + "]");
    settings("genericUdpDiscoverySettings", "[port=" + closedPort() + ", data=00]");

    // "[nohost]" cannot be resolved, so none of the 12 services is found.
    Map<String, List<DiscoveryResultItem>> found = discover("[nohost]", "ping", "genericTcp", "genericUdp", "http", "ftp", "dns", "imap", "pop3", "smtp", "ssh", "ldap", "radius");

    // All 12 requested IDs keep a key, and every value is null.
    assertThat(found.keySet(), hasSize(12));
    assertThat(found.values(), everyItem(nullValue()));
  }

  @Test
  public void testUdpPortIsFoundOnlyWhenItReplies() throws Exception
  {
    // udpPeer(true) echoes datagrams back, while udpPeer(false) binds a socket that never answers.
    DatagramSocket echo = udpPeer(true);
    DatagramSocket silent = udpPeer(false);
    // a row without data sends an empty datagram
    settings("genericUdpDiscoverySettings", "[port=" + silent.getLocalPort() + ", data=70696e67; port=" + echo.getLocalPort() + "]");

    List<DiscoveryResultItem> found = discover(HOST, "genericUdp").get("genericUdp");

    // Only the echoing port is listed, even though the silent row comes first and sends data.
    assertThat(ports(found.get(0).getParameters().getDataTable("services")), contains(echo.getLocalPort()));
  }

  /**
   * A silent port is not a mail server, and no probe leaves its connection open.
   */
  @Test
  public void testMailServersAreFoundOnlyWhenTheyGreet() throws Exception
  {
    // The greeting peer sends a banner, while the silent peer sends nothing and answers nothing.
    int greeting = greeter("* OK ready\r\n", null);
    int silent = greeter(null, null);
    settings("imapDiscoverySettings", "[port=" + silent + "; port=" + greeting + "]");
    settings("pop3DiscoverySettings", "[port=" + silent + "; port=" + greeting + "]");
    settings("smtpDiscoverySettings", "[port=" + silent + "]");

    Map<String, List<DiscoveryResultItem>> found = discover(HOST, "imap", "pop3", "smtp");

    // Both imap and pop3 report only the greeting port, and neither reports the silent one.
    assertThat(ports(found.get("imap")), contains(greeting));
    assertThat(ports(found.get("pop3")), contains(greeting));
    assertThat(found.get("smtp"), nullValue());
    // OpenConnections counts established connections to the silent port from the kernel tables.
    // Zero shows that each probe closed its socket after failing.
    assertThat(OpenConnections.to(silent), equalTo(0));
  }

  @Test
  public void testSmtpServerIsFoundOnlyWhenItAcceptsHelo() throws Exception
  {
    // GreenMail waits for a line that ends in CRLF
    Logger.getLogger("com.icegreen").setLevel(Level.OFF);
    // Port 0 in the setup lets GreenMail bind a free port on HOST.
    final GreenMail mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { new ServerSetup(0, HOST, "smtp") }));
    mail.start();
    peers.add(mail::stop);
    // The port GreenMail actually bound.
    int accepting = mail.getSmtp().getPort();
    // Sends a 220 banner, then answers the first line it reads, the client's greeting, with a 502
    // refusal.
    int refusing = greeter("220 mail ready\r\n", "502 no\r\n");
    settings("smtpDiscoverySettings", "[port=" + refusing + "; port=" + accepting + "]");

    // Only GreenMail accepts the greeting, so the refusing port is left out.
    assertThat(ports(discover(HOST, "smtp").get("smtp")), contains(accepting));
  }

  @Test
  public void testSshServerIsFoundByItsBanner() throws Exception
  {
    // Both peers send a banner. Only the one that starts like an SSH identification line is
    // expected to be found.
    int ssh = greeter("SSH-2.0-Peer\r\n", null);
    int other = greeter("220 ready\r\n", null);
    settings("sshSettings", "[port=" + other + "; port=" + ssh + "]");

    assertThat(ports(discover(HOST, "ssh").get("ssh")), contains(ssh));
  }

  @Test
  public void testFtpServerIsFoundWhenItAnswersTheConnection() throws Exception
  {
    int ftp = greeter("220 FTP ready\r\n", null);
    settings("ftpDiscoverySettings", "[port=" + ftp + "]");

    assertThat(ports(discover(HOST, "ftp").get("ftp")), contains(ftp));

    // The same settings pointed at a closed port find nothing.
    settings("ftpDiscoverySettings", "[port=" + closedPort() + "]");
    assertThat(discover(HOST, "ftp").get("ftp"), nullValue());
  }

  @Test
  public void testHttpServerIsProbedOnEachRowsPort() throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
    // Answers 200 with a short body on every path.
    server.createContext("/", exchange -> {
      byte[] body = "hello".getBytes(StandardCharsets.US_ASCII);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    peers.add(() -> server.stop(0));
    int http = server.getAddress().getPort();
    // Two rows: a closed port first, then the live server.
    settings("htppDiscoverySettings", "[port=" + closedPort() + "; port=" + http + "]");

    // Only the port that answers HTTP is listed.
    assertThat(ports(discover(HOST, "http").get("http")), contains(http));
  }

  @Test
  public void testDnsServerIsFoundWhenItAnswersOverTheRowsProtocol() throws Exception
  {
    final DatagramSocket dns = new DatagramSocket(0, InetAddress.getByName(HOST));
    peers.add(dns);
    // The loop parses each query, keeps its ID, sets the response flag, copies the question and
    // adds an A record for HOST with a 60-second TTL. It sends the reply back to the query's
    // source address and listens only on UDP.
    thread(() -> {
      while (true)
      {
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        dns.receive(packet);
        Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
        Message reply = new Message(query.getHeader().getID());
        reply.getHeader().setFlag(Flags.QR);
        reply.addRecord(query.getQuestion(), Section.QUESTION);
        reply.addRecord(new ARecord(query.getQuestion().getName(), DClass.IN, 60, InetAddress.getByName(HOST)), Section.ANSWER);
        byte[] wire = reply.toWire();
        dns.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
      }
    });
    // The peer answers over UDP only, so the TCP row finds nothing.
    settings("dnsDiscoverySettings", "[port=" + dns.getLocalPort() + ", protocol=false; port=" + dns.getLocalPort() + ", protocol=true]");

    List<DiscoveryResultItem> found = discover(HOST, "dns").get("dns");

    // Of the two rows on the same port, one must fail and one succeed.
    assertThat(found, hasSize(1));
    // The row that survives is the second one.
    assertThat(found.get(0).getParameters().getBoolean("protocol"), equalTo(true));
  }

  @Test
  public void testLdapServerIsFoundWhenItAcceptsTheRowsLogin() throws Exception
  {
    // An in-memory directory with one extra bind account, listening on a free port of HOST.
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.addAdditionalBindCredentials("cn=admin", "secret");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(HOST), 0, null));
    final InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
    ldap.startListening();
    peers.add(() -> ldap.shutDown(true));
    int port = ldap.getListenPort();
    // the last row has no user name: its bind is anonymous
    settings("ldapDiscoverySettings", "[port=" + port + ", userName=cn=admin, password=wrong; port=" + port + ", userName=cn=admin, password=secret; port=" + port + "]");

    List<DiscoveryResultItem> found = discover(HOST, "ldap").get("ldap");

    // The wrong password fails its bind, while the right password and the anonymous row both
    // succeed, in row order.
    assertThat(found, hasSize(2));
    assertThat(found.get(0).getParameters().getString("password"), equalTo("secret"));
    // The anonymous row's result keeps no user name.
    assertThat(found.get(1).getParameters().getString("userName"), nullValue());
  }

  @Test
  public void testRadiusServerIsFoundWhenItAcceptsTheRowsUser() throws Exception
  {
    // The socket is created first and handed over through getAuthSocket, so its port is known
    // before the server starts.
    final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(HOST));
    final RadiusServer radius = new RadiusServer()
    {
      // Only user "user" has a password, and the shared secret is the same for every client.
      public String getSharedSecret(InetSocketAddress client)
      {
        return "shared";
      }

      public String getUserPassword(String userName)
      {
        return userName.equals("user") ? "secret" : null;
      }

      protected DatagramSocket getAuthSocket()
      {
        return socket;
      }
    };
    radius.setAuthPort(socket.getLocalPort());
    // Listens for authentication only, not accounting.
    radius.start(true, false);
    peers.add(() -> {
      radius.stop();
      socket.close();
    });
    int port = socket.getLocalPort();
    // Same user and port in both rows: the wrong password is rejected and the right one accepted.
    settings("radiusDiscoverySettings", "[authenticationPort=" + port + ", userName=user, password=wrong, radiusSecret=shared; authenticationPort=" + port
        + ", userName=user, password=secret, radiusSecret=shared]");

    List<DiscoveryResultItem> found = discover(HOST, "radius").get("radius");

    assertThat(found, hasSize(1));
    assertThat(found.get(0).getParameters().getString("password"), equalTo("secret"));
  }

  /**
   * Like Runnable, but the loop may throw a checked exception, which thread then swallows.
   */
  private interface PeerLoop
  {
    void run() throws Exception;
  }

  private void thread(final PeerLoop loop)
  {
    // Any exception, usually from the peer's socket being closed, simply ends the thread.
    Thread thread = new Thread(() -> {
      try
      {
        loop.run();
      }
      catch (Exception ex)
      {
        // the peer was closed
      }
    });
    // Daemon threads cannot keep the JVM alive if a loop stays blocked after its test.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * A TCP peer that sends the banner (none when null) on each connection and answers the first
   * line it reads with the reply (when not null).
   */
  private int greeter(final String banner, final String reply) throws IOException
  {
    // A backlog of 50 queues probe connections that arrive while one is still being served.
    final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(HOST));
    peers.add(server);
    thread(() -> {
      while (true)
      {
        try (Socket socket = server.accept())
        {
          // A 3 s read timeout frees the peer from a probe that never sends a line.
          socket.setSoTimeout(3000);
          if (banner != null)
          {
            socket.getOutputStream().write(banner.getBytes(StandardCharsets.US_ASCII));
          }
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
          // Reads the client's first line. If a reply is set, it writes the reply and waits for
          // one more line, or for close or timeout, before closing.
          if (in.readLine() != null && reply != null)
          {
            socket.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
            in.readLine();
          }
        }
        catch (IOException ex)
        {
          // A failure on one connection, such as a read timeout, keeps the peer serving. Only a
          // closed server socket ends the loop.
          if (server.isClosed())
          {
            return;
          }
        }
      }
    });
    // Returns before the thread has accepted anything, and early connections wait in the backlog.
    return server.getLocalPort();
  }

  private DatagramSocket udpPeer(final boolean echo) throws IOException
  {
    final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(HOST));
    peers.add(socket);
    thread(() -> {
      // With echo false the loop never runs: the thread ends at once, and the socket stays bound
      // until tearDown without ever replying.
      while (echo)
      {
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        socket.receive(packet);
        socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
      }
    });
    return socket;
  }

  private static int closedPort() throws IOException
  {
    // The socket is closed on leaving the try block, so the returned port has no listener.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST)))
    {
      return socket.getLocalPort();
    }
  }

  private void settings(String variable, String text)
  {
    // Parses the text with the format of the setting that has this name, for example "[port=1;
    // port=2]" for two rows. A name with no matching definition changes nothing.
    for (VariableDefinition vd : provider.getDiscoverySettingsVariableDefinitions())
    {
      if (vd.getName().equals(variable))
      {
        provider.setDiscoverySettings(variable, DataTable.parse(vd.getFormat(), text));
      }
    }
  }

  private Map<String, List<DiscoveryResultItem>> discover(String address, String... services)
  {
    return byId(provider.discover(address, Arrays.asList(services)));
  }

  private static Map<String, List<DiscoveryResultItem>> byId(Map<DiscoverableServiceDefinition, List<DiscoveryResultItem>> findings)
  {
    // A LinkedHashMap keeps the order in which the provider returned its findings.
    Map<String, List<DiscoveryResultItem>> found = new LinkedHashMap<String, List<DiscoveryResultItem>>();
    for (Map.Entry<DiscoverableServiceDefinition, List<DiscoveryResultItem>> each : findings.entrySet())
    {
      found.put(each.getKey().getId(), each.getValue());
    }
    return found;
  }

  /**
   * Collects the port of every row, in row order.
   */
  private static List<Integer> ports(DataTable table)
  {
    List<Integer> ports = new ArrayList<Integer>();
    for (DataRecord rec : table.getRecords())
    {
      ports.add(rec.getInt("port"));
    }
    return ports;
  }

  private static List<Integer> ports(List<DiscoveryResultItem> items)
  {
    List<Integer> ports = new ArrayList<Integer>();
    // A null list, meaning nothing found, is treated as empty, so contains can still be asserted
    // on it.
    for (DiscoveryResultItem item : items != null ? items : new ArrayList<DiscoveryResultItem>())
    {
      ports.add(item.getParameters().getInt("port"));
    }
    return ports;
  }
}
