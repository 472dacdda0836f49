// Stand-in for the host server's driver base: defaults for every call the server makes, with the device context kept for the driver.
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

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractDeviceDriver implements DeviceDriver {
  private String id;
  private final String description;
  private final String protocol;
  private final TableFormat connectionPropertiesFormat;
  private int index;
  private DeviceContext deviceContext;

  public AbstractDeviceDriver(String description, String protocol, TableFormat connectionPropertiesFormat) {
    this.description = description;
    this.protocol = protocol;
    this.connectionPropertiesFormat = connectionPropertiesFormat;
  }

  @Override
  public String getId() {
    return id;
  }

  /**
   * Set by the server from the plug-in's registration.
   */
  public void setId(String id) {
    this.id = id;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getProtocol() {
    return protocol;
  }

  @Override
  public TableFormat getConnectionPropertiesFormat() {
    return connectionPropertiesFormat;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * Called once when the server starts the plug-in.
   */
  public void start() throws Exception {
    doStart();
  }

  protected void doStart() throws Exception {
  }

  @Override
  public void globalInit(Context rootContext) throws PluginException {
  }

  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException {
    this.deviceContext = deviceContext;
  }

  @Override
  public DeviceContext getDeviceContext() {
    return deviceContext;
  }

  @Override
  public void accessSettingUpdated(String name) {
  }

  @Override
  public boolean shouldSynchronize(SynchronizationParameters parameters) throws ContextException {
    return true;
  }

  @Override
  public void startSynchronization() throws DeviceException {
  }

  @Override
  public void finishSynchronization() throws DeviceException {
  }

  @Override
  public boolean isUsesConnections() {
    return false;
  }

  @Override
  public boolean isConnected() {
    return true;
  }

  @Override
  public boolean isUsesAssets() {
    return false;
  }

  @Override
  public List<DeviceAssetDefinition> readAssets() {
    return new LinkedList<DeviceAssetDefinition>();
  }

  @Override
  public List<VariableDefinition> readVariableDefinitions() {
    return new LinkedList<VariableDefinition>();
  }

  @Override
  public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> assets) {
    return readVariableDefinitions();
  }

  @Override
  public List<FunctionDefinition> readFunctionDefinitions() {
    return new LinkedList<FunctionDefinition>();
  }

  @Override
  public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assets) {
    return readFunctionDefinitions();
  }

  @Override
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException, DisconnectionException {
    throw new ContextException("Driver cannot read variable " + vd.getName());
  }

  @Override
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable previousValue) throws ContextException, DeviceException, DisconnectionException {
  }

  @Override
  public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException {
    throw new ContextException("Driver cannot execute function " + fd.getName());
  }

  @Override
  public boolean isOnline() {
    return true;
  }

  @Override
  public String getStatus() {
    return null;
  }

  @Override
  public List<Expression> getStatusExpressions(CallerController caller) {
    return new LinkedList<Expression>();
  }

  @Override
  public DiscoveryProvider createDiscoveryProvider() {
    return null;
  }

  @Override
  public boolean isUseDeviceSideValuesCache() {
    return false;
  }
}
