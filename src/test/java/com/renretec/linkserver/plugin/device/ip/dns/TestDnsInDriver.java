/*
 * Runs the IP host driver's DNS check against a DnsResponder on loopback. setUp starts the
 * responder before the device so its port is known. Each test then writes dnsSettings through
 * read, runs a full synchronization, and checks the dns record's details rows together with the
 * device's online state and status.
 */
package com.renretec.linkserver.plugin.device.ip.dns;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.DriverTestCase;

/**
 * The DNS check of an IP host device at 127.0.0.1, read by a synchronization against a loopback DNS
 * server.
 */
public class TestDnsInDriver extends DriverTestCase
{
  private DnsResponder responder;
  private DefaultDeviceContext device;

  @Override
  public void setUp() throws Exception
  {
    super.setUp();
    responder = new DnsResponder();
    device = setUpDriver("com.renretec.linkserver.plugin.device.ip");
    device.setVariable("connectionProperties", getCaller(), DataTable.parse(device.getVariableDefinition("connectionProperties").getFormat(), "[address=127.0.0.1]"));
  }

  @Override
  public void tearDown() throws Exception
  {
    super.tearDown();
    responder.close();
  }

  private DataRecord read(boolean udp, String requests) throws Exception
  {
    // The udp flag goes into protocol, true for UDP and false for TCP as the two tests use it. The
    // 2000 ms timeout leaves room for the responder's 100 ms UDP delay.
    String settings = "[enabled=true, port=" + responder.getPort() + ", protocol=" + udp + ", timeout=2000, requests=" + requests + "]";
    device.setVariable("dnsSettings", getCaller(), DataTable.parse(device.getVariableDefinition("dnsSettings").getFormat(), settings));
    device.synchronize(SynchronizationParameters.full());
    return device.getVariable("dns", getCaller()).rec();
  }

  /**
   * Two answers give two rows, a name that does not resolve gives an error row and makes the read
   * unsuccessful and the device offline.
   */
  public void testOneRowPerAnswerAndErrorRowOverUdp() throws Exception
  {
    DataRecord dns = read(true, "[type=1, request=company.example; type=1, request=nosuch.example]");

    DataTable details = dns.getDataTable("details");
    assertEquals(3, details.getRecordCount());
    assertEquals("company.example", details.getRecord(0).getString("request"));
    assertEquals(Integer.valueOf(1), details.getRecord(0).getInt("type"));
    assertEquals("127.0.0.1", details.getRecord(0).getString("result"));
    assertEquals("127.0.0.2", details.getRecord(1).getString("result"));
    assertNull(details.getRecord(1).getString("error"));
    assertEquals("nosuch.example", details.getRecord(2).getString("request"));
    assertNull(details.getRecord(2).getString("result"));
    assertEquals("host not found", details.getRecord(2).getString("error"));
    assertFalse(dns.getBoolean("successful"));
    assertFalse(device.isOnline());
    assertThat(device.getStatus(), containsString("host not found"));
  }

  public void testSuccessfulOverTcp() throws Exception
  {
    // TCP has no delay, and two A answers with no error row give 2 rows, so the read succeeds and
    // the device comes online.
    DataRecord dns = read(false, "[type=1, request=company.example]");

    assertTrue(dns.getBoolean("successful"));
    assertEquals(2, dns.getDataTable("details").getRecordCount());
    assertTrue(device.isOnline());
  }
}
