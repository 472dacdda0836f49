// Stand-in for the host server's device driver contract: what the server calls on a driver for each device.
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.plugin.PluginException;

import java.util.List;

public interface DeviceDriver {
  String getId();

  String getDescription();

  String getProtocol();

  TableFormat getConnectionPropertiesFormat();

  void globalInit(Context rootContext) throws PluginException;

  void setupDeviceContext(DeviceContext deviceContext) throws ContextException;

  DeviceContext getDeviceContext();

  void accessSettingUpdated(String name);

  boolean shouldSynchronize(SynchronizationParameters parameters) throws ContextException;

  void startSynchronization() throws DeviceException;

  void finishSynchronization() throws DeviceException;

  boolean isUsesConnections();

  boolean isConnected();

  boolean isUsesAssets();

  List<DeviceAssetDefinition> readAssets();

  List<VariableDefinition> readVariableDefinitions();

  List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> assets);

  List<FunctionDefinition> readFunctionDefinitions();

  List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assets);

  DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException, DisconnectionException;

  void writeVariableValue(VariableDefinition vd, DataTable value, DataTable previousValue) throws ContextException, DeviceException, DisconnectionException;

  DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException;

  boolean isOnline();

  String getStatus();

  List<Expression> getStatusExpressions(CallerController caller);

  DiscoveryProvider createDiscoveryProvider();

  boolean isUseDeviceSideValuesCache();
}
