// Stand-in for the host's WMI plug-in service: WMI monitoring is not part of this build, so an enabled WMI service reports an outage saying so.
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;

public class WmiService extends SimpleService {
  public static final String NOT_AVAILABLE = "WMI monitoring is not available in this build";

  public WmiService(DeviceContext deviceContext, ServiceDefinition definition) {
    super(deviceContext, definition);
  }

  @Override
  public String getEnabledFieldName() {
    return "enabled";
  }

  @Override
  public String getServiceVariableName() {
    return ((WmiServiceDefinition) getDefinition()).getSettingsVariableName();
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
