// Stand-in for the host server's device server context: the device server, its custom status, and the events "inband" and "info".
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.context.ContextStatus;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.DeviceServer;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.event.EventHelper;

public class DeviceServerContext extends BaseServerContext {
  public static final String E_INBAND = "inband";
  public static final String V_STATUS = "status";
  public static final TableFormat INBAND_FORMAT = new TableFormat(1, 1).addField("<text><S><D=Text>");
  public static final TableFormat STATUS_FORMAT = new TableFormat(1, 1).addField("<connected><B><D=Connected>").addField("<status><I><F=N><D=Custom status>")
      .addField("<comment><S><F=N><D=Comment>").addField("<pluginStatus><S><F=N><D=Plug-in status>");

  private final DeviceServer deviceServer;
  private volatile ContextStatus customStatus;
  private volatile DefaultDeviceServerPlugin plugin;
  private volatile boolean connected;

  public DeviceServerContext(DeviceServer deviceServer) {
    super(deviceServer.getName(), "Device server " + deviceServer);
    this.deviceServer = deviceServer;
    addEventDefinition(new EventDefinition(E_INBAND, INBAND_FORMAT, "Inband message from the device server"));
    addEventDefinition(new EventDefinition(EventHelper.E_INFO, EventHelper.INFO_FORMAT, "Information"));
    VariableDefinition vd = new VariableDefinition(V_STATUS, STATUS_FORMAT, true, false, "Status");
    vd.setGetter((con, def, caller, request) -> {
      String pluginStatus;
      try {
        pluginStatus = plugin != null ? plugin.getStatus() : null;
      } catch(RuntimeException ex) {
        pluginStatus = ex.toString();
      }
      ContextStatus cs = customStatus;
      return new DataRecord(STATUS_FORMAT, connected, cs != null ? cs.getStatus() : null, cs != null ? cs.getComment() : null, pluginStatus).wrap();
    });
    addVariableDefinition(vd);
  }

  public DeviceServer getDeviceServer() {
    return deviceServer;
  }

  public ContextStatus getCustomStatus() {
    return customStatus;
  }

  public void setCustomStatus(ContextStatus customStatus) {
    this.customStatus = customStatus;
  }

  DefaultDeviceServerPlugin getPlugin() {
    return plugin;
  }

  void setPlugin(DefaultDeviceServerPlugin plugin) {
    this.plugin = plugin;
  }

  void setConnected(boolean connected) {
    this.connected = connected;
  }
}
