// Stand-in for the host's SNMP plug-in service: SNMP monitoring is not part of this build, so an enabled SNMP service reports an outage saying so.
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;

public class SnmpService extends SimpleService {
  public static final String NOT_AVAILABLE = "SNMP monitoring is not available in this build";

  private DeviceDriver plugin;

  public SnmpService(DeviceContext deviceContext, ServiceDefinition definition) {
    super(deviceContext, definition);
  }

  public void setPlugin(DeviceDriver plugin) {
    this.plugin = plugin;
  }

  @Override
  public String getEnabledFieldName() {
    return "enabled";
  }

  @Override
  public String getServiceVariableName() {
    return ((SnmpServiceDefinition) getDefinition()).getSettingsVariableName();
  }

  @Override
  public void finishSynchronization() {
    if(isEnabled()) {
      startOutage(NOT_AVAILABLE);
    } else {
      finishOutage();
    }
  }
}
