// Stand-in for the host server's service base: keeps the service's outage and fires the device's outage event when it ends.
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractService implements Service {
  public static final String E_OUTAGE = "outage";

  private final DeviceContext deviceContext;
  protected final ServiceDefinition definition;
  private final Outage outage = new Outage();
  private SynchronizationParameters nextSynchronizationParameters;

  public AbstractService(DeviceContext deviceContext, ServiceDefinition definition) {
    this.deviceContext = deviceContext;
    this.definition = definition;
  }

  /**
   * An outage of the service: open from its start until the service answers again.
   */
  public static class Outage {
    private boolean started;
    private long start;
    private String reason;

    public boolean isStarted() {
      return started;
    }

    public long getStart() {
      return start;
    }

    public String getReason() {
      return reason;
    }
  }

  public DeviceContext getDeviceContext() {
    return deviceContext;
  }

  @Override
  public ServiceDefinition getDefinition() {
    return definition;
  }

  @Override
  public String getName() {
    return definition.getName();
  }

  public String getDescription() {
    return definition.getDescription();
  }

  public String getResultVariableName() {
    return definition.getResultVariableName();
  }

  public String getAddress() {
    return deviceContext.getAddress();
  }

  public Outage getOutage() {
    return outage;
  }

  /**
   * Opens an outage with its start time and reason, unless one is open already.
   */
  public void startOutage(String reason) {
    synchronized(outage) {
      if(outage.started) {
        return;
      }
      outage.started = true;
      outage.start = System.currentTimeMillis();
      outage.reason = reason;
    }
  }

  /**
   * Closes the open outage, if any, and fires the device's outage event with its service, start,
   * duration and reason.
   */
  public void finishOutage() {
    long start;
    String reason;
    synchronized(outage) {
      if(!outage.started) {
        return;
      }
      start = outage.start;
      reason = outage.reason;
      outage.started = false;
      outage.reason = null;
    }
    EventDefinition ed = deviceContext.getEventDefinition(E_OUTAGE);
    if(ed != null) {
      DataRecord rec = new DataRecord(ed.getFormat());
      rec.setValue("service", getDescription());
      rec.setValue("start", new Date(start));
      rec.setValue("duration", System.currentTimeMillis() - start);
      rec.setValue("reason", reason);
      deviceContext.fireEvent(E_OUTAGE, ed.getLevel(), rec.wrap());
    }
  }

  @Override
  public boolean isOnline() {
    return !outage.isStarted();
  }

  @Override
  public String getOutageReason() {
    return outage.getReason();
  }

  @Override
  public abstract boolean isEnabled();

  @Override
  public void setupSynchronizationHandlers() {
  }

  @Override
  public void accessSettingUpdated(String name) {
  }

  @Override
  public void setNextSynchronizationParameters(SynchronizationParameters parameters) {
    nextSynchronizationParameters = parameters;
  }

  @Override
  public void startSynchronization() throws DeviceException {
  }

  @Override
  public void finishSynchronization() throws DeviceException {
  }

  @Override
  public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException {
    return new LinkedList<DeviceAssetDefinition>();
  }

  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException, DisconnectionException {
    return new LinkedList<VariableDefinitionWithSynchronizationHandler>();
  }

  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException {
    return readVariableDefinitionsWithHandlers();
  }

  @Override
  public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException {
    return new LinkedList<FunctionDefinition>();
  }

  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException {
    return null;
  }

  @Override
  public boolean writeVariableValue(VariableDefinition vd, DataTable value, DataTable previousValue) throws ContextException, DeviceException, DisconnectionException {
    return false;
  }

  @Override
  public boolean canExecuteFunction(FunctionDefinition fd) {
    return false;
  }

  @Override
  public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException {
    throw new ContextException("Service " + getName() + " cannot execute " + fd.getName());
  }

  @Override
  public String toString() {
    return getName();
  }
}
