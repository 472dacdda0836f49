// Stand-in for the host server's device manager: devices live as contexts under each user's devices context.
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.BaseServerContext;

public class DeviceManager {
  public static final String V_DRIVER = "driver";
  public static final TableFormat VFT_DRIVER = new TableFormat(FieldFormat.create("driverId", 'S'));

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
}
