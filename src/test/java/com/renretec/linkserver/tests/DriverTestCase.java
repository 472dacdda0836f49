// Stand-in for the host server's driver test base: a device of the driver made as the server makes it (without its own periodic synchronization), removed after the test.
package com.renretec.linkserver.tests;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class DriverTestCase extends ServerTestCase {
  private static final AtomicInteger COUNTER = new AtomicInteger();

  private DefaultDeviceContext context;

  public DriverTestCase() {
  }

  public DriverTestCase(SetupType setupType) {
    super(setupType);
  }

  public DefaultDeviceContext setUpDriver(String driverId) throws Exception {
    LinkServer.loadDeviceDrivers();
    context = LinkServer.getDeviceManager().addDevice(LinkServer.ADMIN, "test" + COUNTER.incrementAndGet(), driverId);
    return context;
  }

  public DefaultDeviceContext getContext() {
    return context;
  }

  public DeviceDriver getDriver() {
    return context.getDriver();
  }

  @Override
  public void tearDown() throws Exception {
    if(context != null) {
      context.stop();
      LinkServer.getContextManager().get(ContextUtils.devicesContextName(LinkServer.ADMIN), null).removeChild(context.getName());
    }
  }
}
