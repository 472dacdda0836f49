// Stand-in for the host's WMI plug-in service definition (a Windows host cannot be had here): its settings variable, disabled by default.
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;

public class WmiServiceDefinition extends AbstractServiceDefinition<WmiService> {
  public static final TableFormat VFT_SETTINGS = new TableFormat(1, 1);

  static {
    VFT_SETTINGS.addField(FieldFormat.create("enabled", 'B', "Enabled", false));
    VFT_SETTINGS.addField(FieldFormat.create("userName", 'S', "User name", ""));
    VFT_SETTINGS.addField(FieldFormat.create("password", 'S', "Password", ""));
  }

  private final String settingsVariable;

  public WmiServiceDefinition(String settingsVariable, boolean alone) {
    super("wmi", "WMI");
    this.settingsVariable = settingsVariable;
  }

  @Override
  public WmiService createService(DeviceContext deviceContext) {
    return new WmiService(deviceContext, this);
  }

  @Override
  public VariableDefinition createSettingsVariableDefinition() {
    VariableDefinition vd = new VariableDefinition(settingsVariable, VFT_SETTINGS, true, true, "WMI settings", "access");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }

  @Override
  public String getSettingsVariableName() {
    return settingsVariable;
  }
}
