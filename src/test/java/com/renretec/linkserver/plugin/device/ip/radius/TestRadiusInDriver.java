package com.renretec.linkserver.plugin.device.ip.radius;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.DriverTestCase;

/**
 * The radius job of an IP host device at 127.0.0.1, read by a synchronization against a loopback
 * RADIUS server.
 */
public class TestRadiusInDriver extends DriverTestCase
{
  private RadiusResponder server;
  private DefaultDeviceContext device;

  @Override
  public void setUp() throws Exception
  {
    super.setUp();
    server = new RadiusResponder("sharedSecret", "guest", "guestPassword");
    device = setUpDriver("com.renretec.linkserver.plugin.device.ip");
    device.setVariable("connectionProperties", getCaller(), DataTable.parse(device.getVariableDefinition("connectionProperties").getFormat(), "[address=127.0.0.1]"));
  }

  @Override
  public void tearDown() throws Exception
  {
    super.tearDown();
    server.close();
  }

  private DataRecord read(int port, String password) throws Exception
  {
    String settings = "[enabled=true, authenticationPort=" + port + ", userName=guest, password=" + password + ", radiusSecret=sharedSecret, timeout=1000]";
    device.setVariable("radiusSettings", getCaller(), DataTable.parse(device.getVariableDefinition("radiusSettings").getFormat(), settings));
    device.synchronize(SynchronizationParameters.full());
    return device.getVariable("radius", getCaller()).rec();
  }

  public void testAcceptedUserIsSuccessful() throws Exception
  {
    DataRecord radius = read(server.getPort(), "guestPassword");

    assertTrue(radius.getBoolean("successful"));
    assertNull(radius.getString("error"));
    assertTrue(device.isOnline());
  }

  /**
   * A rejected user and a server that does not answer (retried, one second each) are both
   * unsuccessful with the error and take the device offline.
   */
  public void testRejectedOrUnansweredIsUnsuccessful() throws Exception
  {
    DataRecord radius = read(server.getPort(), "wrong");

    assertFalse(radius.getBoolean("successful"));
    assertEquals("RADIUS check failed at stage connecting: Unable to connect", radius.getString("error"));
    assertFalse(device.isOnline());

    radius = read(RadiusResponder.freePort(), "guestPassword");

    assertFalse(radius.getBoolean("successful"));
    assertEquals("RADIUS check failed at stage connecting: Unable to connect", radius.getString("error"));
  }
}
