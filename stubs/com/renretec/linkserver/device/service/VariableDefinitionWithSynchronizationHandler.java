// Stand-in for the host server's pair of a device variable and its synchronization handler.
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.device.sync.NormalSynchronizationHandler;

public class VariableDefinitionWithSynchronizationHandler {
  private final VariableDefinition variableDefinition;
  private final NormalSynchronizationHandler handler;

  public VariableDefinitionWithSynchronizationHandler(VariableDefinition variableDefinition, NormalSynchronizationHandler handler) {
    this.variableDefinition = variableDefinition;
    this.handler = handler;
  }

  public VariableDefinition getVariableDefinition() {
    return variableDefinition;
  }

  public void setHandlerIn(DeviceContext deviceContext) {
    deviceContext.setCustomSynchronizationHandler(variableDefinition.getName(), handler, true);
  }
}
