/*
 * Drives the transparent-link plug-in end to end. A real LinkServer starts with its device-server
 * port on a free loopback port, console commands set the global and per-user client-port ranges,
 * and Peer objects play device servers over a line protocol. Tests then open client sockets on the
 * assigned client port and check config validation, port assignment, byte relay as hex "D" lines,
 * the "C PS30"/"C PS31" control lines, DSR input ("I J4"/"I J0") and device-server loss. They
 * check the results through status text, info events and socket behaviour. The server, console and
 * output buffer are shared for the whole class, so each test uses its own global range and
 * device-server names.
 */
package com.renretec.linkserver.plugin.device.transparentlink;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.linkserver.Console;
import com.renretec.linkserver.LinkServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The transparent link plug-in as the start command joins it: device servers are played by
 * loopback clients of the device-server port; each test uses its own client port range and names.
 */
public class TransparentLinkDevicePluginTest {
  private static final String ID = "com.renretec.linkserver.plugin.device.transparentlink";
  private static final String GLOBAL = ContextUtils.pluginGlobalConfigContextName(ID);
  /**
   * Dots in the plug-in ID become underscores, so the ID stays one part of the dot-separated path.
   */
  private static final String USER = "users.admin.plugins." + ID.replace('.', '_');
  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  private static int dsPort;
  /**
   * All console output goes here; run clears it before each command, so each call returns only
   * that command's output.
   */
  private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
  private static Console console;

  @BeforeClass
  public static void start() throws Exception {
    // An ephemeral port lies above 32767, outside the client ranges used below.
    try(ServerSocket probe = new ServerSocket(0, 1, LOOPBACK)) {
      // The probe socket is closed before the server starts, so the free port it found can be
      // given to LinkServer.
      dsPort = probe.getLocalPort();
    }
    // Set before LinkServer.start, so the server can take the device-server port from it at
    // startup.
    System.setProperty("deviceServerPort", String.valueOf(dsPort));
    LinkServer.start();
    console = new Console(new BufferedReader(new StringReader("")), new PrintStream(OUT, true));
  }

  @AfterClass
  public static void stop() {
    LinkServer.stop();
  }

  @Before
  public void resetUserConfig() throws Exception {
    // Turns the user range off before every test, so a user range left by an earlier test does not
    // steer port assignment.
    assertThat(run("set " + USER + " config [enablePortRange=false, portRangeMin=1, portRangeMax=1]"), is("ok"));
  }

  /** One console line as the start command runs it; returns what it printed or its error. */
  private static synchronized String run(String line) {
    OUT.reset();
    try {
      console.execute(line.trim().split("\\s+", 4));
    } catch(Exception ex) {
      // Errors come back as "error: " plus the message, so tests can compare them with the
      // plug-in's bundle strings.
      return "error: " + ex.getMessage();
    }
    return OUT.toString().trim();
  }

  private static void range(int min, int max, String exceptions) {
    // Commas in the exceptions list are escaped so they are not read as field separators inside
    // the record; "1, 5000" is sent as "1\, 5000", and get returns it in that escaped form.
    assertThat(run("set " + GLOBAL + " config [portRangeMin=" + min + ", portRangeMax=" + max + ", portRangeExceptions=" + exceptions.replace(",", "\\,") + "]"), is("ok"));
  }

  private static String config(String ds) {
    return ContextUtils.pluginConfigContextName("admin", ds);
  }

  private static String ds(String ds) {
    return ContextUtils.deviceServerContextName("admin", ds);
  }

  private static int clientPort(String ds) throws Exception {
    // Reads the device server's plug-in config record; connect treats 0 as "no port assigned yet".
    return LinkServer.getContextManager().get(config(ds), null).getVariable("config", null).rec().getInt("clientPort");
  }

  private static void await(Callable<Boolean> condition) throws Exception {
    // Polls every 20 ms and fails with an AssertionError after 5 seconds.
    long end = System.currentTimeMillis() + 5000;
    while(!condition.call()) {
      if(System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out waiting");
      }
      Thread.sleep(20);
    }
  }

  private static List<String> infoEvents(String ds) {
    List<String> result = new ArrayList<String>();
    // Scans every stored event and keeps the "message" of "info" events on this device server's
    // context, in the order the DAO returns them; the last test reads the final entry as the
    // latest event.
    for(Event ev : LinkServer.getDaoFactory().getEventDao().getEvents()) {
      if(ev.getContext().equals(ds(ds)) && ev.getName().equals("info")) {
        result.add(ev.getData().rec().getString("message"));
      }
    }
    return result;
  }

  private static String status(String ds) {
    return run("get " + ds(ds) + " status");
  }

  /** Connects a device server and waits until the plug-in listens for its client. */
  private static Peer connect(String name) throws Exception {
    Peer peer = new Peer(name);
    // Both conditions are needed: a nonzero client port and "connected=true" in the status.
    await(() -> clientPort(name) != 0 && status(name).contains("connected=true"));
    return peer;
  }

  private static Socket client(int port) throws Exception {
    // A one-element array, because the lambda cannot assign a local variable; retries until the
    // plug-in accepts connections on the port.
    Socket[] s = new Socket[1];
    await(() -> {
      try {
        s[0] = new Socket(LOOPBACK, port);
        return true;
      } catch(IOException ex) {
        return false;
      }
    });
    s[0].setSoTimeout(5000);
    return s[0];
  }

  /** A device server: the line framing of the device-server stand-in; inband commands get "R 0". */
  private static class Peer implements Closeable {
    final Socket socket;
    final Writer out;
    final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    /**
     * Sends the HELLO line (owner, device-server name, plug-in ID) and requires "OK" before the
     * reader thread starts.
     */
    Peer(String name) throws IOException {
      socket = new Socket(LOOPBACK, dsPort);
      out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      send("HELLO admin " + name + " " + ID);
      // Set before the handshake read, so a missing "OK" fails after 5 seconds instead of
      // blocking.
      socket.setSoTimeout(5000);
      assertThat(in.readLine(), is("OK"));
      Thread t = new Thread(() -> {
        try {
          // Every line is queued, including "C " control lines, which are first answered with "R
          // 0".
          for(String line; (line = in.readLine()) != null;) {
            if(line.startsWith("C ")) {
              send("R 0");
            }
            lines.add(line);
          }
        } catch(IOException ex) {
          // closed
        }
      });
      t.setDaemon(true);
      t.start();
    }

    /**
     * Synchronized because the reader thread (for "R 0") and the test thread both write.
     */
    synchronized void send(String line) throws IOException {
      out.write(line + "\n");
      out.flush();
    }

    String next() throws InterruptedException {
      // Waits up to 5 seconds and fails the test if no line arrived.
      String line = lines.poll(5, TimeUnit.SECONDS);
      assertThat(line, is(notNullValue()));
      return line;
    }

    @Override
    public void close() throws IOException {
      socket.close();
    }
  }

  @Test
  public void globalConfigRefusesBadRangesAndStoresGoodOne() {
    // A minimum above the maximum is refused, and so is an exceptions list that is not numbers.
    assertThat(run("set " + GLOBAL + " config [portRangeMin=24810, portRangeMax=24800]"), is("error: " + Lres.get().getString("highestLowerLowest")));
    assertThat(run("set " + GLOBAL + " config [portRangeExceptions=24801 and 24802]"), is("error: " + Lres.get().getString("invalidClientPortExceptions")));
    String holding = "portRangeMin=" + (dsPort - 1) + ", portRangeMax=" + (dsPort + 1);
    assertThat(run("set " + GLOBAL + " config [" + holding + "]"), is("error: " + Lres.get().getString("dsPortInClientPortRange")));
    range(dsPort - 1, dsPort + 1, "1, " + dsPort);
    assertThat(run("get " + GLOBAL + " config"), is("[" + holding + ", portRangeExceptions=1\\, " + dsPort + "]"));
  }

  @Test
  public void userConfigRuleAppliesWhenEnabledAndItsRangeIsUsed() throws Exception {
    range(24810, 24819, "");
    // An invalid user range is refused only while it is enabled. The enabled range 24821..24822
    // then gives 24821, outside the global 24810..24819.
    assertThat(run("set " + USER + " config [enablePortRange=true, portRangeMin=24822, portRangeMax=24821]"), is("error: " + Lres.get().getString("highestLowerLowest")));
    assertThat(run("set " + USER + " config [enablePortRange=false, portRangeMin=24822, portRangeMax=24821]"), is("ok"));
    assertThat(run("set " + USER + " config [enablePortRange=true, portRangeMin=24821, portRangeMax=24822]"), is("ok"));
    try(Peer peer = connect("userRange")) {
      assertThat(clientPort("userRange"), is(24821));
    }
  }

  @Test
  public void clientPortIsAssignedOrCheckedAgainstRangeExceptionsAndOtherDeviceServers() throws Exception {
    // With 24830 excepted, A gets 24831 and B gets 24832, the lowest free ports in order.
    range(24830, 24839, "24830");
    try(Peer a = connect("rulesA"); Peer b = connect("rulesB")) {
      assertThat(clientPort("rulesA"), is(24831));
      assertThat(clientPort("rulesB"), is(24832));
      String set = "set " + config("rulesB") + " config [clientPort=";
      // A port held by another device server is refused, and the error names that device server.
      assertThat(run(set + "24831]"), is("error: " + Lres.get().getString("clPortBusy") + " 'admin.rulesA'"));
      assertThat(run(set + "24830]"), is("error: " + Lres.get().getString("clPortInExceptions")));
      assertThat(run(set + "24840]"), is("error: " + Lres.get().getString("clPortOurOfRange") + " (24830...24839)"));
      assertThat(run(set + "24835]"), is("ok"));
      // Setting 0 asks for a new port: 24830 is excepted and 24831 is A's, so B gets 24832 back.
      assertThat(run(set + "0]"), is("ok"));
      assertThat(clientPort("rulesB"), is(24832));
      range(24830, 24832, "24830");
      // After narrowing to 24830..24832, A asking for a new port gets 24831 again.
      assertThat(run("set " + config("rulesA") + " config [clientPort=0]"), is("ok"));
      assertThat(clientPort("rulesA"), is(24831));
      range(24830, 24831, "24830, 24831");
      // With 24830..24831 all excepted, no port is left to assign and the request is refused.
      assertThat(run(set + "0]"), is("error: " + Lres.get().getString("cantAssignPortNoFree")));
    }
  }

  @Test
  public void clientIsLinkedToDeviceAndDtrShowsConnection() throws Exception {
    range(24850, 24859, "");
    try(Peer ds = connect("link")) {
      int port = clientPort("link");
      // deviceServerControl=1 is what makes the device server receive "C PS30" when a client
      // connects and "C PS31" when it leaves.
      assertThat(run("set " + config("link") + " config [clientPort=" + port + ", deviceServerControl=1]"), is("ok"));
      try(Socket c = client(port)) {
        assertThat(ds.next(), is("C PS30"));
        await(() -> status("link").contains("status=100"));
        assertThat(infoEvents("link"), hasItem(Lres.get().getString("clientConnectedFrom") + "127.0.0.1"));
        assertThat(status("link"), containsString("pluginStatus=" + Lres.get().getString("clientPort") + " " + port + "\\, " + Lres.get().getString("clientConnectedFrom") + "127.0.0.1"));
        c.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
        // Client bytes reach the device server as "D" plus their hex; "ping" is 70 69 6e 67. The
        // reply "D 706f6e67" reaches the client as "pong".
        assertThat(ds.next(), is("D 70696e67"));
        ds.send("D 706f6e67");
        byte[] buf = new byte[4];
        assertThat(c.getInputStream().readNBytes(buf, 0, 4), is(4));
        assertThat(new String(buf, StandardCharsets.US_ASCII), is("pong"));
      }
      assertThat(ds.next(), is("C PS31"));
      await(() -> infoEvents("link").contains(Lres.get().getString("clientDisconnected")));
      // The port accepts a new client after the disconnect, and the device server gets "C PS30"
      // again.
      try(Socket c = client(port)) {
        assertThat(ds.next(), is("C PS30"));
      }
    }
  }

  @Test
  public void dsrPulseDropsClient() throws Exception {
    range(24860, 24869, "");
    try(Peer ds = connect("dsr")) {
      int port = clientPort("dsr");
      assertThat(run("set " + config("dsr") + " config [clientPort=" + port + ", deviceServerControl=1, clientControl=1]"), is("ok"));
      try(Socket c = client(port)) {
        assertThat(ds.next(), is("C PS30"));
        await(() -> status("dsr").contains("status=100"));
        // J4 then J0 400 ms later is a slow change. The 300 ms read timeout confirms the client is
        // still linked, while the immediate J4/J0 pair at 406 ends it with EOF.
        ds.send("I J4");
        Thread.sleep(400);
        ds.send("I J0");
        c.setSoTimeout(300);
        try {
          c.getInputStream().read();
          throw new AssertionError("A slow DSR change dropped the client");
        } catch(SocketTimeoutException ex) {
          // still linked
        }
        ds.send("I J4");
        ds.send("I J0");
        c.setSoTimeout(5000);
        assertThat(c.getInputStream().read(), is(-1));
      }
      // Within about 300 ms of the drop, a new connection is expected to be refused.
      Thread.sleep(300);
      try(Socket early = new Socket(LOOPBACK, port)) {
        throw new AssertionError("A client was accepted during the pause");
      } catch(IOException ex) {
        // refused
      }
      // The later client gets through. The device server sees PS31 for the drop, then PS30, and
      // exactly one clientDisconnected event is logged.
      try(Socket c = client(port)) {
        assertThat(ds.next(), is("C PS31"));
        assertThat(ds.next(), is("C PS30"));
        assertThat(infoEvents("dsr").stream().filter(Lres.get().getString("clientDisconnected")::equals).count(), is(1L));
      }
    }
  }

  @Test
  public void deviceServerLeavingDropsClientAndClosesPort() throws Exception {
    range(24870, 24879, "");
    // Not in try-with-resources, because the test closes this device server itself partway
    // through.
    Peer ds = connect("gone");
    int port = clientPort("gone");
    try(Socket c = client(port)) {
      await(() -> status("gone").contains("status=100"));
      ds.close();
      // Closing the device server's socket must end the linked client with EOF.
      assertThat(c.getInputStream().read(), is(-1));
    }
    await(() -> status("gone").contains("connected=false"));
    // Once the device server shows as disconnected, the client port must refuse connections.
    try(Socket c = new Socket(LOOPBACK, port)) {
      throw new AssertionError("Client port still open");
    } catch(IOException ex) {
      // refused
    }
    assertThat(status("gone"), containsString("pluginStatus=" + Lres.get().getString("clientPort") + " " + port + "\\, " + Lres.get().getString("clientNotConnected")));
    // The latest info event for this device server must be the disconnect.
    assertThat(infoEvents("gone").get(infoEvents("gone").size() - 1), is(equalTo(Lres.get().getString("clientDisconnected"))));
  }
}
