// Stand-in for the host server's device context: a context whose variables are read from a device through its driver.
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.device.sync.NormalSynchronizationHandler;

import java.util.List;

public interface DeviceContext extends ServerContext {
  DeviceDriver getDriver();

  /**
   * The address field of the connectionProperties variable.
   */
  String getAddress();

  List<VariableDefinition> getVariableDefinitions();

  void setDeviceType(String type);

  void setDefaultSynchronizationPeriod(long period);

  void setDefaultSynchronizationOptions(String variable, SettingSynchronizationOptions options);

  void setDefaultSynchronizationOptions(String variable, boolean keepExisting, SettingSynchronizationOptions options);

  void setCustomSynchronizationHandler(String variable, NormalSynchronizationHandler handler, boolean replace);
}
