/*
 * Runs the NetFlow plug-in inside a started LinkServer, with its collector pointed at a free
 * loopback UDP port through a system property. Tests send hand-built v5 datagrams and read back
 * netflow events and getNetFlowData results. They also check the stored configuration, the event
 * filter and widget made for admin, the createNetFlowView action driven by scripted answers, and
 * that deinstalling releases the UDP port. All tests share the one server started in start, so
 * event counts are measured as differences from what is already stored.
 */
package com.renretec.linkserver.plugin.context.netflow;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.action.ServerActionCommandProcessor;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.widget.WidgetsContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The NetFlow plug-in as the start command joins it, collecting on a loopback port.
 */
public class NetFlowContextPluginTest {

  /**
   * Chosen once when the class loads, before start writes it into the config property.
   */
  private static final int PORT = freePort();
  private static final String CONFIG = "plugins.com_renretec_linkserver_plugin_context_netflow";

  private static int freePort() {
    // Binding port 0 lets the system pick an unused port. The socket closes at the end of the try,
    // so the plug-in can bind that port itself.
    try(DatagramSocket s = new DatagramSocket(0)) {
      return s.getLocalPort();
    } catch(Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    // Must be set before LinkServer.start so the plug-in reads this port and the 200 timeout when
    // it installs.
    System.setProperty("com.renretec.linkserver.plugin.context.netflow.config", "[port=" + PORT + ", timeout=200]");
    LinkServer.start();
  }

  @AfterClass
  public static void stop() {
    LinkServer.stop();
  }

  private static Context context(String path) {
    return LinkServer.getContextManager().get(path, LinkServer.getCallerController());
  }

  /** A v5 datagram with one record per {srcPort, dstPort, tos} row; source 10.0.0.n. */
  static byte[] v5(int version, int[]... flows) {
    // A 24-byte header plus 48 bytes per record, matching the sizes NetFlowPacketV5 checks.
    ByteBuffer b = ByteBuffer.allocate(24 + 48 * flows.length);
    // Header fields in order: version, record count, sysUptime 1000, current unix seconds, zero
    // nanoseconds and sequence 1, then four zero bytes covering the engine fields and the rest of
    // the header.
    b.putShort((short) version).putShort((short) flows.length).putInt(1000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(1).putInt(0);
    for(int i = 0; i < flows.length; i++) {
      b.put(new byte[] { 10, 0, 0, (byte) (i + 1) }).put(new byte[] { (byte) 192, 0, 2, 1 }).putInt(0);
      // Interfaces 3 and 4, 10 packets, 1500 octets, first 900 and last 1000. Because last equals
      // the header sysUptime, each row's timestamp is the header's unix time.
      b.putShort((short) 3).putShort((short) 4).putInt(10).putInt(1500).putInt(900).putInt(1000);
      // Each int row supplies the source port, destination port and type of service; the protocol
      // byte is 6.
      b.putShort((short) flows[i][0]).putShort((short) flows[i][1]).put((byte) 0).put((byte) 0x12).put((byte) 6).put((byte) flows[i][2]);
      // AS numbers 0, both masks 24 and two pad bytes complete the 48-byte record.
      b.putShort((short) 0).putShort((short) 0).put((byte) 24).put((byte) 24).putShort((short) 0);
    }
    return b.array();
  }

  private static void send(byte[] data) throws Exception {
    try(DatagramSocket s = new DatagramSocket()) {
      s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), PORT));
    }
  }

  private static List<Event> waitForEvents(int count) throws InterruptedException {
    // Polls at most 100 times at 20 ms, about two seconds, then returns whatever has arrived, so
    // the caller's count assertion reports any shortfall.
    for(int i = 0; i < 100 && flows().size() < count; i++) {
      Thread.sleep(20);
    }
    return flows();
  }

  private static List<Event> flows() {
    List<Event> events = LinkServer.getDaoFactory().getEventDao().getEvents();
    // Only events named as the plug-in's netflow event are counted; other events from the DAO are
    // dropped.
    events.removeIf(e -> !e.getName().equals(NetFlowContextPlugin.E_NETFLOW));
    return events;
  }

  private static DataTable query(String input) throws Exception {
    Context nm = context("netmanagement");
    // The input string is parsed against the function's own input format, so its field names must
    // match that format.
    return nm.callFunction("getNetFlowData", null, DataTable.parse(nm.getFunctionDefinition("getNetFlowData").getInputFormat(), input));
  }

  @Test
  public void collectsQueriesAndKeepsGoingAfterBadDatagrams() throws Exception {
    int before = flows().size();
    // Three bytes are shorter than any header, and version 3 is not collected; the test expects
    // neither datagram to add events.
    send(new byte[] { 0, 5, 0 });
    send(v5(3, new int[] { 1, 2, 0 }));
    // A burst: each datagram must keep its own bytes while the collector parses the earlier ones.
    for(int i = 0; i < 20; i++) {
      // Two flows per datagram: the first has tos 0xB8 (184) and destination port 80, the second
      // tos 0 and port 443. Twenty datagrams make the 40 expected events.
      send(v5(5, new int[] { 1000 + i, 80, 0xB8 }, new int[] { 2000 + i, 443, 0 }));
    }
    List<Event> events = waitForEvents(before + 40);
    assertThat(events.size() - before, is(40));
    // The first new event is expected to be the first flow of the first good datagram.
    DataRecord first = events.get(before).getData().rec();
    assertThat(events.get(before).getContext(), is("netmanagement"));
    // The exporter is the sender's loopback address, not any address carried inside the datagram.
    assertThat(first.getString("host"), is("127.0.0.1"));
    assertThat(first.getString("sourceAddress"), is("10.0.0.1"));
    assertThat(first.getInt("tos"), is(0xB8));
    assertThat(first.getLong("octetsCount"), is(1500L));

    // Only datagram 5 has source port 1005 together with destination port 80.
    DataTable byPorts = query("[srcPort=1005, dstPort=80]");
    assertThat(byPorts.getRecordCount(), is(1));
    // 1005 is only ever a source port, so matching it as a destination finds nothing.
    assertThat(query("[dstPort=1005]").getRecordCount(), is(0));
    // tos 184 is 0xB8, carried by the first flow of each of the 20 datagrams, all within the last
    // hour.
    assertThat(query("[tos=184, timeFrame=3600]").getRecordCount(), is(20));
    // No datagram came from that exporter, so nothing matches.
    assertThat(query("[node=127.0.0.2]").getRecordCount(), is(0));
    // With no input the function returns every stored netflow event, not only this test's events.
    assertThat(context("netmanagement").callFunction("getNetFlowData", null, null).getRecordCount(), is(flows().size()));
  }

  @Test
  public void configIsReadAndSetOnGlobalConfigContext() throws Exception {
    Context config = context(CONFIG);
    // The config variable holds the value that came from the system property.
    assertThat(config.getVariable("config", null).rec().getInt("port"), is(PORT));
    config.setVariable("config", null, DataTable.parse(config.getVariableDefinition("config").getFormat(), "[port=2056, timeout=200]"));
    assertThat(config.getVariable("config", null).rec().getInt("port"), is(2056));
    // The views table is expected to have two rows even though the new value set only port and
    // timeout.
    assertThat(config.getVariable("config", null).rec().getDataTable("views").getRecordCount(), is(2));
  }

  @Test
  public void filterAndWidgetAreBuiltForAdmin() throws Exception {
    Context filter = context(ContextUtils.eventFiltersContextName("admin") + ".neflowFilter");
    // neflowFilter is the name the plug-in gives the admin filter; its rule selects netflow
    // events.
    assertThat(filter.getVariable("rules", null).rec().getString("event"), is("netflow"));
    // The standard context column is expected to be hidden for this filter.
    assertThat(filter.getVariable("primaryVisibleFields", null).rec().getBoolean("context"), is(false));
    assertThat(context(ContextUtils.widgetContextName("admin", "netflowVolumeBySource")), notNullValue());
  }

  private static String act(CallerController caller, String answers) throws Exception {
    ServerContext widgets = (ServerContext) context(ContextUtils.widgetsContextName("admin"));
    ServerActionDefinition def = widgets.getActionDefinition("createNetFlowView");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Answers are read line by line from the string as if typed, and everything the action prints
    // is captured and returned.
    def.instantiate().run(def, widgets, caller,
        new ServerActionCommandProcessor(new BufferedReader(new StringReader(answers)), new PrintStream(out)));
    return out.toString();
  }

  @Test
  public void createNetFlowViewMakesChosenViewsAndCancelMakesNone() throws Exception {
    String widgets = ContextUtils.widgetsContextName("admin");
    // Cancelling at the prompt must create no view.
    act(LinkServer.getCallerController(), "cancel\n");
    assertThat(context(widgets + ".receiversTop5"), nullValue());
    // Only the views set to true are created, and the output names the new context path.
    String out = act(LinkServer.getCallerController(), "[receiversTop5=true, transmittersTop5=false]\n");
    assertThat(out.contains("users.admin.widgets.receiversTop5"), is(true));
    assertThat(context(widgets + ".transmittersTop5"), nullValue());
    String template = context(widgets + ".receiversTop5").getVariable("childInfo", null).rec().getString("template");
    // The view's template binds its text to the destinationAddress column of getNetFlowData.
    assertThat(template.contains("text=\"data.getNetFlowData$destinationAddress\""), is(true));
    // Another user's run names the view anew among admin's widgets, where it is created.
    BaseServerContext bob = new BaseServerContext("bob");
    context(ContextUtils.USERS).addChild(bob);
    bob.addChild(new WidgetsContext());
    // receiversTop5 already exists, so the second run gets the suffixed name receiversTop51
    // instead of replacing it.
    assertThat(act(new CallerController("bob"), "[receiversTop5=true]\n").contains("users.admin.widgets.receiversTop51"), is(true));
  }

  /** True once the UDP port can be bound again, waiting up to a second. */
  private static boolean awaitFree(int port) throws InterruptedException {
    // 50 tries at 20 ms, about one second; each successful bind is closed right away by the try.
    for(int i = 0; i < 50; i++) {
      try(DatagramSocket socket = new DatagramSocket(port)) {
        return true;
      } catch(Exception ex) {
        Thread.sleep(20);
      }
    }
    return false;
  }

  @Test
  public void deinstallFreesThePort() throws Exception {
    int port = freePort();
    System.setProperty("com.renretec.linkserver.plugin.context.netflow.config", "[port=" + port + ", timeout=100]");
    // Removes the plug-in started with the class, so the new instance can use its own port.
    LinkServer.getPlugins().get(0).deinstall(LinkServer.getContextManager());
    NetFlowContextPlugin plugin = new NetFlowContextPlugin();
    plugin.install(LinkServer.getContextManager());
    // Gives the new collector time to bind before it is deinstalled.
    Thread.sleep(100);
    plugin.deinstall(LinkServer.getContextManager());
    // The port can only be bound again once deinstall has closed the collector's socket.
    assertThat(awaitFree(port), is(true));
    // Restores the class-wide setup: waits for the original port, resets the property and
    // restarts, then reinstalls the original plug-in for any later test.
    awaitFree(PORT);
    start();
    LinkServer.getPlugins().get(0).install(LinkServer.getContextManager());
  }
}
