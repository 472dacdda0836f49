// Stand-in for the host server's service with one settings variable, enabled by one of its fields, and one result variable.
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.device.sync.NormalSynchronizationHandler;

import org.apache.log4j.Logger;

public abstract class SimpleService extends AbstractService {
  public SimpleService(DeviceContext deviceContext, ServiceDefinition definition) {
    super(deviceContext, definition);
  }

  public abstract String getEnabledFieldName();

  public abstract String getServiceVariableName();

  /**
   * The enabled field of the settings variable.
   */
  @Override
  public boolean isEnabled() {
    try {
      DataTable settings = getDeviceContext().getVariable(getServiceVariableName(), getDeviceContext().getContextManager().getCallerController());
      return settings.rec() != null && Boolean.TRUE.equals(settings.rec().getBoolean(getEnabledFieldName()));
    } catch(ContextException ex) {
      Logger.getLogger("ag.device").warn("Unable to read " + getServiceVariableName(), ex);
      return false;
    }
  }

  /**
   * A handler that shows the result variable online or offline as the service is.
   */
  public NormalSynchronizationHandler createSynchronizationHandler() {
    return new NormalSynchronizationHandler() {
      @Override
      public VariableStatus getCustomStatus() {
        return isOnline() ? new VariableStatus("vs_service_online", Cres.get().getString("online")) : new VariableStatus("vs_service_offline", Cres.get().getString("offline"));
      }
    };
  }

  @Override
  public void setupSynchronizationHandlers() {
    if(getResultVariableName() != null) {
      getDeviceContext().setCustomSynchronizationHandler(getResultVariableName(), createSynchronizationHandler(), true);
    }
  }
}
