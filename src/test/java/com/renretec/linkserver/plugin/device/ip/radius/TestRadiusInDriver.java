package com.renretec.linkserver.plugin.device.ip.radius;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.tests.DriverTestCase;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The RADIUS check of an IP host device at 127.0.0.1, read by a synchronization against a loopback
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

  private DataTable settings(int port, String password, long timeout)
  {
    String settings = "[enabled=true, authenticationPort=" + port + ", userName=guest, password=" + password + ", radiusSecret=sharedSecret, timeout=" + timeout + "]";
    return DataTable.parse(device.getVariableDefinition("radiusSettings").getFormat(), settings);
  }

  private DataRecord read(int port, String password) throws Exception
  {
    device.setVariable("radiusSettings", getCaller(), settings(port, password, 1000));
    device.synchronize(SynchronizationParameters.full());
    return device.getVariable("radius", getCaller()).rec();
  }

  /**
   * The discovery probe of the port, with its discovery timeout.
   */
  private List<DiscoveryResultItem> probe(int port, long timeout)
  {
    DataTable settings = settings(port, "guestPassword", timeout);
    return new RadiusDiscoverableService(settings).checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(null, "127.0.0.1", timeout, 1, settings.rec());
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

  /**
   * Reads and discovery probes close the socket that they send from.
   */
  public void testChecksCloseTheirSockets() throws Exception
  {
    read(server.getPort(), "guestPassword");
    int before = new File("/proc/self/fd").list().length;
    for (int i = 0; i < 5; i++)
    {
      assertTrue(read(server.getPort(), "guestPassword").getBoolean("successful"));
      assertNotNull(probe(server.getPort(), 1000));
    }
    assertTrue(new File("/proc/self/fd").list().length - before < 5);
  }

  /**
   * A timeout under one second still ends the wait for a server that does not answer.
   */
  public void testTimeoutUnderOneSecondEnds() throws Exception
  {
    try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
    {
      device.setVariable("radiusSettings", getCaller(), settings(silent.getLocalPort(), "guestPassword", 500));
      // the service's read itself, so that a read that never ends holds no lock of the device
      RadiusService service = (RadiusService) ((IpHostDeviceDriver) getDriver()).getService("radius");
      FutureTask<DataTable> read = start(() -> service.execute(device));
      FutureTask<List<DiscoveryResultItem>> probe = start(() -> probe(silent.getLocalPort(), 500));

      assertFalse(read.get(30, TimeUnit.SECONDS).rec().getBoolean("successful"));
      assertNull(probe.get(30, TimeUnit.SECONDS));
    }
  }

  private static <T> FutureTask<T> start(Callable<T> task)
  {
    FutureTask<T> future = new FutureTask<T>(task);
    Thread thread = new Thread(future);
    // a check that never ends must not keep the tests from ending
    thread.setDaemon(true);
    thread.start();
    return future;
  }
}
