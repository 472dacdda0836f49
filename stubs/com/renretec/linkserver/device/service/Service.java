// Stand-in for the host server's device service: one monitored service of a device, asked by the driver in each synchronization.
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;

import java.util.List;

public interface Service {
  String getName();

  ServiceDefinition getDefinition();

  boolean isEnabled();

  boolean isOnline();

  String getOutageReason();

  void setupSynchronizationHandlers();

  void accessSettingUpdated(String name);

  void setNextSynchronizationParameters(SynchronizationParameters parameters);

  void startSynchronization() throws DeviceException;

  void finishSynchronization() throws DeviceException;

  List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException;

  List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException, DisconnectionException;

  List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException;

  List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException;

  /**
   * The value of the variable if this service reads it, otherwise null.
   */
  DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException;

  /**
   * True when this service has written the variable.
   */
  boolean writeVariableValue(VariableDefinition vd, DataTable value, DataTable previousValue) throws ContextException, DeviceException, DisconnectionException;

  boolean canExecuteFunction(FunctionDefinition fd);

  DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException;
}
