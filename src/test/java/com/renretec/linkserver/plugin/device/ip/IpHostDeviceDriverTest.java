/*
 * Exercises the IP-host driver's services through Console commands on a device added per test,
 * with loopback peers started by the tests themselves. The services covered are ping, TCP, UDP and
 * SSH, plus the browser action and periodic synchronization. setUp adds a device named host1,
 * host2 and so on, then stops its scheduled synchronization so each test decides when sync runs.
 * tearDown stops the device again and closes every socket in peers, which also ends the peer
 * threads blocked in accept or receive. Results are read back as the first record of a device
 * variable, along with the device's online state, status text and service colours.
 */
package com.renretec.linkserver.plugin.device.ip;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.linkserver.Console;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The IP-host driver's services, run through the console of the start command on loopback peers.
 */
public class IpHostDeviceDriverTest
{
  /**
   * Static, so every setUp in the run gets a distinct device name in the shared server.
   */
  private static final AtomicInteger DEVICES = new AtomicInteger();
  private static final String LOOPBACK = "127.0.0.1";

  private final ByteArrayOutputStream output = new ByteArrayOutputStream();
  private final Console console = new Console(new BufferedReader(new StringReader("")), new PrintStream(output, true));
  private final List<AutoCloseable> peers = new LinkedList<AutoCloseable>();
  private DefaultDeviceContext device;

  @Before
  public void setUp() throws Exception
  {
    LinkServer.loadDeviceDrivers();
    String name = "host" + DEVICES.incrementAndGet();
    // The console must report "added" before the context is looked up. Otherwise the cast below
    // would fail on null with a less useful error.
    assertThat(run("device add " + name + " " + IpHostDeviceDriver.ID), containsString("added"));
    device = (DefaultDeviceContext) LinkServer.getContextManager().get("users.admin.devices." + name, null);
    // the tests below synchronize from the console; the device's own periods are left to one test
    device.stop();
  }

  @After
  public void tearDown() throws Exception
  {
    // Stopped again because deviceSynchronizesOnVariablePeriod starts the device.
    device.stop();
    for (AutoCloseable each : peers)
    {
      // Closing a ServerSocket or DatagramSocket makes its blocked accept or receive throw, which
      // ends that peer's thread.
      each.close();
    }
  }

  private String run(String line) throws Exception
  {
    output.reset();
    // A limit of 4 keeps the bracketed value of a set command in one token, spaces included.
    console.execute(line.trim().split("\\s+", 4));
    return output.toString();
  }

  private void set(String variable, String value) throws Exception
  {
    run("set " + device.getPath() + " " + variable + " " + value);
  }

  private DataRecord get(String variable) throws ContextException
  {
    return device.getVariable(variable, null).rec();
  }

  private IpHostDeviceDriver driver()
  {
    return (IpHostDeviceDriver) device.getDriver();
  }

  @Test
  public void newDeviceHasAddressSettingsPerServiceAndServiceColours() throws Exception
  {
    // Gathers the names of every variable the driver defined for the new device.
    List<String> names = new LinkedList<String>();
    for (VariableDefinition each : device.getVariableDefinitions())
    {
      names.add(each.getName());
    }
    for (String each : new String[] { "connectionProperties", "pingSettings", "snmpSettings", "tcpSettings", "udpSettings", "httpSettings", "sshSettings", "tracerouteSettings", "wmiSettings", "services" })
    {
      assertThat(names, hasItem(each));
    }
    // SNMP starts disabled on a new device.
    assertThat(get("snmpSettings").getBoolean("enabled"), is(false));
    assertThat(get("services").getString("device"), equalTo(device.getPath()));
    // Ping is disabled by default, so its cell in the services table has the disabled colour.
    assertThat(get("services").getColor("ping"), equalTo(IpHostDeviceDriver.COLOR_DISABLED));
    // globalInit ran once for the server: the remote script function is in the root context
    assertThat(LinkServer.getContextManager().getRoot().getFunctionDefinition("executeRemoteScript"), notNullValue());
  }

  @Test
  public void synchronizingWithoutAddressFails() throws Exception
  {
    // With no address in connectionProperties, sync throws a ContextException out of
    // console.execute carrying the localized addressNotSpecified text. The AssertionError catches
    // a sync that returned normally instead.
    try
    {
      run("sync " + device.getPath());
      throw new AssertionError("synchronized without an address");
    }
    catch (ContextException ex)
    {
      assertThat(ex.getMessage(), equalTo(Lres.get().getString("addressNotSpecified")));
    }
  }

  @Test
  public void readThatThrowsIsReportedAndDeviceIsNotOnline() throws Exception
  {
    set("connectionProperties", "[address=" + LOOPBACK + "]");
    // a script of no value makes the SSH check's read throw before it connects
    set("sshSettings", "[enabled=true, script=null]");
    // The failed read is printed as an error entry in the sync output rather than aborting the
    // whole synchronization.
    String out = run("sync " + device.getPath());
    assertThat(out, containsString("  [error ("));
    assertThat(device.isOnline(), is(false));
    // The status text names the failing service with an "ssh: " prefix.
    assertThat(device.getStatus(), containsString("ssh: "));
  }

  @Test
  public void pingOutageOpensAndClosesWithEvent() throws Exception
  {
    set("pingSettings", "[enabled=true, requestCount=1, timeout=500]");
    // a host name that cannot be resolved gets no echo (and sends no traffic)
    set("connectionProperties", "[address=\\[nohost\\]]");
    // The unresolvable name yields a failed ping result, offline state, the ping prefix in the
    // status text and the offline colour.
    run("sync " + device.getPath());
    assertThat(get("ping").getBoolean("successful"), is(false));
    assertThat(device.isOnline(), is(false));
    assertThat(device.getStatus(), containsString(Lres.get().getString("ping") + ": "));
    assertThat(get("services").getColor("ping"), equalTo(IpHostDeviceDriver.COLOR_OFFLINE));

    set("connectionProperties", "[address=" + LOOPBACK + "]");
    // Pointing the same device at loopback lets the next sync succeed, which closes the outage
    // opened above.
    String out = run("sync " + device.getPath());
    assertThat(out, containsString("ping = [successful=true"));
    // requestCount=1 means a single echo request, hence a single reply.
    assertThat(get("ping").getInt("replies"), is(1));
    assertThat(device.isOnline(), is(true));
    assertThat(get("services").getColor("ping"), equalTo(IpHostDeviceDriver.COLOR_ONLINE));
    // Keeps the last outage event for this device's path, skipping events from other tests'
    // devices.
    Event outage = null;
    for (Event each : LinkServer.getDaoFactory().getEventDao().getEvents())
    {
      if (each.getContext().equals(device.getPath()) && each.getName().equals("outage"))
      {
        outage = each;
      }
    }
    assertThat(outage, notNullValue());
    assertThat(outage.getData().rec().getString("service"), equalTo(Lres.get().getString("ping")));
    // The duration runs from the failed sync to the successful one, so it cannot be negative.
    assertThat(outage.getData().rec().getLong("duration"), greaterThanOrEqualTo(0L));
    assertThat(outage.getData().rec().getString("reason"), notNullValue());
    // the statistics channel of globalInit sampled the last ping
    List<Object[]> samples = device.getStatistics(IpHostDeviceDriver.VF_RESULT_SUCCESSFUL);
    // Each sample is an array whose second element is the value. The last one must be the
    // successful flag of the loopback ping.
    assertThat(samples.get(samples.size() - 1)[1], equalTo((Object) Boolean.TRUE));
  }

  @Test
  public void tcpPortThatRepliesIsSuccessfulAndClosedPortIsNot() throws Exception
  {
    // A backlog of 5 is plenty for one probe. The socket is listed in peers so tearDown closes it
    // and ends the accept loop.
    final ServerSocket echo = new ServerSocket(0, 5, InetAddress.getByName(LOOPBACK));
    peers.add(echo);
    // Serves one connection at a time. It reads up to 2 bytes, writes back exactly what it read
    // and closes, so the TCP check's reply equals the data it sent.
    new Thread(() -> {
      try
      {
        while (true)
        {
          try (Socket s = echo.accept())
          {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[2];
            int n = in.read(buf);
            s.getOutputStream().write(buf, 0, n);
          }
        }
      }
      catch (IOException ex)
      {
        // closed after the test
      }
    }).start();
    // Binding and then closing leaves a port that refuses connections.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK));
    int closedPort = closed.getLocalPort();
    closed.close();

    set("connectionProperties", "[address=" + LOOPBACK + "]");
    set("tcpSettings", "[port=" + echo.getLocalPort() + ", timeout=2000, data=6869; port=" + closedPort + ", timeout=500, data=null]");
    // Both rows of tcpSettings, separated by ";", are probed in a single sync.
    run("sync " + device.getPath());

    // Each row gets its own variable, named genericTcp followed by that row's port.
    DataRecord open = get("genericTcp" + echo.getLocalPort());
    assertThat(open.getBoolean("successful"), is(true));
    assertThat(open.getString("reply"), equalTo("hi"));
    assertThat(open.getInt("time"), notNullValue());
    DataRecord refused = get("genericTcp" + closedPort);
    assertThat(refused.getBoolean("successful"), is(false));
    assertThat(refused.getString("error"), notNullValue());
    // With one row answered and one refused, the genericTcp service as a whole reports offline.
    assertThat(driver().getService("genericTcp").isOnline(), is(false));
    // The status text names the refused port, so the failing row can be identified.
    assertThat(device.getStatus(), containsString(String.valueOf(closedPort)));
    assertThat(get("services").getColor("genericTcp"), equalTo(IpHostDeviceDriver.COLOR_OFFLINE));
  }

  @Test
  public void udpPeerThatAnswersIsSuccessfulAndSilentOneIsNot() throws Exception
  {
    // The echo socket answers, while the silent one is bound but never read, so datagrams sent to
    // it get no reply.
    final DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName(LOOPBACK));
    DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName(LOOPBACK));
    peers.add(echo);
    peers.add(silent);
    // Returns each received datagram, up to 100 bytes, to its sender's address.
    new Thread(() -> {
      try
      {
        while (true)
        {
          DatagramPacket p = new DatagramPacket(new byte[100], 100);
          echo.receive(p);
          echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
        }
      }
      catch (IOException ex)
      {
        // closed after the test
      }
    }).start();

    set("connectionProperties", "[address=" + LOOPBACK + "]");
    set("udpSettings", "[port=" + echo.getLocalPort() + ", timeout=1000, data=6869; port=" + silent.getLocalPort() + ", timeout=300, data=6869]");
    // The silent row can only fail by timing out after its 300 ms.
    run("sync " + device.getPath());

    DataRecord answered = get("genericUdp" + echo.getLocalPort());
    assertThat(answered.getBoolean("successful"), is(true));
    assertThat(answered.getString("answer"), equalTo("hi"));
    assertThat(answered.getString("error"), nullValue());
    DataRecord unanswered = get("genericUdp" + silent.getLocalPort());
    assertThat(unanswered.getBoolean("successful"), is(false));
    // The unanswered row's error carries the localized noReply text.
    assertThat(unanswered.getString("error"), containsString(Lres.get().getString("noReply")));
    assertThat(driver().getService("genericUdp").isOnline(), is(false));
  }

  @Test
  public void onlineFollowsEnabledServicesAndBrowserGetsAddress() throws Exception
  {
    set("connectionProperties", "[address=" + LOOPBACK + "]");
    // An address alone, with no service enabled, does not make the device online.
    run("sync " + device.getPath());
    // no service enabled: not online
    assertThat(device.isOnline(), is(false));

    set("pingSettings", "[enabled=true, requestCount=1]");
    // Enabling ping, which answers on loopback, is enough to make the device online and the status
    // variable report online.
    run("sync " + device.getPath());
    assertThat(device.isOnline(), is(true));
    assertThat(get("status").getBoolean("online"), is(true));

    // openInBrowser prints the URL it would open, built from the device's address.
    assertThat(run("act " + device.getPath() + " openInBrowser"), containsString("browse: http://" + LOOPBACK));
  }

  @Test
  public void deviceSynchronizesOnVariablePeriod() throws Exception
  {
    // Only the ping variable gets its own synchronization options. The wait below relies on them
    // to make ping synchronize repeatedly once the device runs.
    device.setDefaultSynchronizationOptions("ping", new SettingSynchronizationOptions(60000L, 200L, true));
    set("pingSettings", "[enabled=true, requestCount=5]");
    set("connectionProperties", "[address=" + LOOPBACK + "]");
    // Resumes the scheduled synchronization that setUp stopped.
    device.start();
    long end = System.currentTimeMillis() + 8000;
    // Polls every 100 ms for up to 8 s and ends early once ping is defined and reports at least 3
    // requests. The null check avoids reading the variable before its first synchronization
    // defines it.
    while (System.currentTimeMillis() < end && (device.getVariableDefinition("ping") == null || get("ping").getInt("requests") < 3))
    {
      Thread.sleep(100);
    }
    assertThat(get("ping").getInt("requests"), greaterThanOrEqualTo(3));
  }
}
