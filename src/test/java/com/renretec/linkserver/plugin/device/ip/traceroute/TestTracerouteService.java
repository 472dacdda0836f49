package com.renretec.linkserver.plugin.device.ip.traceroute;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Console;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

/**
 * Traceroute to loopback through the console, with host names from a PTR responder on loopback
 * named by the DNS server setting.
 */
public class TestTracerouteService
{
  private static final String DNS = "127.53.0.1";

  private static DatagramSocket dns;

  private DefaultDeviceContext device;

  @BeforeClass
  public static void startDns() throws Exception
  {
    // Bound before the property is set and the thread starts, so any query the driver sends finds
    // a listening socket.
    dns = new DatagramSocket(53, InetAddress.getByName(DNS));
    System.setProperty("com.renretec.linkserver.plugin.device.ip.dnsServer", DNS);
    // The thread reuses one 512-byte buffer, the size limit for DNS over UDP in RFC 1035.
    Thread responder = new Thread(() -> {
      byte[] buffer = new byte[512];
      // After stopDns closes the socket, receive throws, the catch swallows it and this check ends
      // the loop.
      while (!dns.isClosed())
      {
        try
        {
          DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
          dns.receive(packet);
          Message query = new Message(packet.getData());
          Record question = query.getQuestion();
          // The reply reuses the query's ID so the resolver can match it, and the QR flag marks it
          // as a response.
          Message reply = new Message(query.getHeader().getID());
          reply.getHeader().setFlag(Flags.QR);
          reply.addRecord(question, Section.QUESTION);
          // The same answer goes to every question, whatever name is asked, with a TTL of 60
          // seconds.
          reply.addRecord(new PTRRecord(question.getName(), DClass.IN, 60, Name.fromString("localhost.")), Section.ANSWER);
          byte[] wire = reply.toWire();
          dns.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
        }
        catch (Exception ex)
        {
          // closed, or a packet that is no query
        }
      }
    });
    // A daemon thread, so a receive that is still blocked cannot keep the JVM alive after the
    // tests.
    responder.setDaemon(true);
    responder.start();
  }

  @AfterClass
  public static void stopDns()
  {
    dns.close();
  }

  private DataRecord trace(String settings) throws Exception
  {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    Console console = new Console(new BufferedReader(new StringReader("")), new PrintStream(output, true));
    // Drivers must be loaded before "device add" so that IpHostDeviceDriver.ID is known to the
    // console.
    LinkServer.loadDeviceDrivers();
    // The nanoTime suffix gives each test its own device path, so the two tests never share a
    // device.
    String name = "trace" + System.nanoTime();
    console.execute(new String[] { "device", "add", name, IpHostDeviceDriver.ID });
    device = (DefaultDeviceContext) LinkServer.getContextManager().get("users.admin.devices." + name, null);
    // The device is stopped before its settings change, and the console's sync is the one that
    // produces the traceroute result read below.
    device.stop();
    console.execute(new String[] { "set", device.getPath(), "connectionProperties", "[address=127.0.0.1]" });
    console.execute(new String[] { "set", device.getPath(), "tracerouteSettings", settings });
    console.execute(new String[] { "sync", device.getPath() });
    return device.getVariable("traceroute", null).rec();
  }

  @Test
  public void tracerouteToLoopbackGivesOneHopWithNameAndTime() throws Exception
  {
    DataRecord rec = trace("[enabled=true, protocol=true, packetsPerHop=2, maxHops=4, timeout=1000, resolveHosts=true]");
    // The commonError string is the assertion's reason, so a failed trace shows its error text.
    assertThat(rec.getString("commonError"), rec.getBoolean("successful"), is(true));
    DataTable hops = rec.getDataTable("tracerouteDetails");
    assertThat(hops.getRecordCount(), is(1));
    assertThat(hops.rec().getString("ip"), equalTo("127.0.0.1"));
    // The trailing dot comes from the absolute name the PTR responder returns.
    assertThat(hops.rec().getString("host"), equalTo("localhost."));
    assertThat(hops.rec().getInt("time"), greaterThanOrEqualTo(0));
    assertThat(device.isOnline(), is(true));
  }

  @Test
  public void aTraceThatCannotRunIsAnOutage() throws Exception
  {
    // These settings (protocol=false, maxHops=0) are expected to make the trace fail.
    DataRecord rec = trace("[enabled=true, protocol=false, packetsPerHop=1, maxHops=0, timeout=1000, resolveHosts=false]");
    assertThat(rec.getBoolean("successful"), is(false));
    assertThat(rec.getString("commonError"), startsWith("Error while tracing route: "));
    assertThat(device.isOnline(), is(false));
    // The failure reaches the device status as well as the record, and the device is expected to
    // be offline.
    assertThat(device.getStatus(), containsString("Error while tracing route"));
  }
}
