// Stand-in for the host server's device manager: devices live as contexts under each user's devices context; the registered device drivers, the devices made with them and the statistics channels.
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.spc.StatisticsChannelProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceManager {
  public static final String V_DRIVER = "driver";
  public static final TableFormat VFT_DRIVER = new TableFormat(FieldFormat.create("driverId", 'S'));

  private final Map<String, Class<? extends DeviceDriver>> drivers = new LinkedHashMap<String, Class<? extends DeviceDriver>>();
  private final Map<String, DefaultDeviceContext> devices = new LinkedHashMap<String, DefaultDeviceContext>();
  private final Map<String, StatisticsChannel> statisticsChannels = new LinkedHashMap<String, StatisticsChannel>();

  /**
   * A channel samples one variable of every device after each read.
   */
  public static class StatisticsChannel {
    private final String name;
    private final String variable;
    private final StatisticsChannelProperties properties;

    StatisticsChannel(String name, String variable, StatisticsChannelProperties properties) {
      this.name = name;
      this.variable = variable;
      this.properties = properties;
    }

    public String getName() {
      return name;
    }

    public String getVariable() {
      return variable;
    }

    public StatisticsChannelProperties getProperties() {
      return properties;
    }
  }

  public synchronized void setStatisticsChannel(String channel, String variable, StatisticsChannelProperties properties, boolean replace) {
    if(replace || !statisticsChannels.containsKey(channel)) {
      statisticsChannels.put(channel, new StatisticsChannel(channel, variable, properties));
    }
  }

  public synchronized Iterable<StatisticsChannel> getStatisticsChannels() {
    return new LinkedHashMap<String, StatisticsChannel>(statisticsChannels).values();
  }

  /**
   * Registers a driver under its plug-in id and runs its global initialization once. Registering
   * an id again does nothing.
   */
  public synchronized void registerDriver(String id, Class<? extends DeviceDriver> driverClass, Context root) throws PluginException {
    if(drivers.containsKey(id)) {
      return;
    }
    drivers.put(id, driverClass);
    createDriver(id).globalInit(root);
  }

  private DeviceDriver createDriver(String id) throws PluginException {
    Class<? extends DeviceDriver> driverClass = drivers.get(id);
    if(driverClass == null) {
      throw new PluginException("No device driver '" + id + "'");
    }
    try {
      DeviceDriver driver = driverClass.getDeclaredConstructor().newInstance();
      if(driver instanceof AbstractDeviceDriver) {
        ((AbstractDeviceDriver) driver).setId(id);
      }
      return driver;
    } catch(ReflectiveOperationException ex) {
      throw new PluginException("Cannot create device driver '" + id + "': " + ex);
    }
  }

  /**
   * The discovery provider of a registered driver, from a new instance of it; null when the driver
   * has none.
   */
  public DiscoveryProvider createDiscoveryProvider(String driverId) throws PluginException {
    return createDriver(driverId).createDiscoveryProvider();
  }

  /**
   * Creates the device context under the user's devices with a new instance of the driver and lets
   * the driver set it up. Its own synchronization is started by {@link DefaultDeviceContext#start()}.
   */
  public DefaultDeviceContext addDevice(String user, String name, String driverId) throws ContextException, PluginException {
    DefaultDeviceContext dc = new DefaultDeviceContext(name, createDriver(driverId));
    LinkServer.getContextManager().get(ContextUtils.devicesContextName(user), null).addChild(dc);
    dc.setup();
    synchronized(this) {
      devices.put(dc.getPath(), dc);
    }
    return dc;
  }

  /**
   * Makes the device context under the owner's devices context. A driver this host does not know
   * (such as the virtual-device driver) gives a plain device context that names its driver.
   */
  public Context create(String owner, String name, String description, String driverId) throws ContextException {
    Context devices = LinkServer.getContextManager().get(ContextUtils.devicesContextName(owner), LinkServer.getCallerController());
    if(devices == null) {
      throw new ContextException("No devices context for user '" + owner + "'");
    }
    if(devices.getChild(name) != null) {
      throw new ContextException("Device already exists: " + ContextUtils.deviceContextName(owner, name));
    }
    BaseServerContext device = new BaseServerContext(name, description);
    device.addVariableDefinition(new VariableDefinition(V_DRIVER, VFT_DRIVER, true, false, "Driver"));
    device.executeDefaultSetter(V_DRIVER, null, new DataRecord(VFT_DRIVER, driverId).wrap());
    devices.addChild(device);
    return device;
  }

  public synchronized void stop() {
    for(DefaultDeviceContext dc : devices.values()) {
      dc.stop();
    }
  }
}
