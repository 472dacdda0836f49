// Stand-in for the host's SNMP plug-in service definition: its settings variable, disabled by default.
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;

public class SnmpServiceDefinition extends AbstractServiceDefinition<SnmpService> {
  public static final TableFormat VFT_SETTINGS = new TableFormat(1, 1);

  static {
    VFT_SETTINGS.addField(FieldFormat.create("enabled", 'B', "Enabled", false));
    VFT_SETTINGS.addField(FieldFormat.create("port", 'I', "Port", 161));
    VFT_SETTINGS.addField(FieldFormat.create("community", 'S', "Community", "public"));
  }

  private final String settingsVariable;

  public SnmpServiceDefinition(String settingsVariable, boolean alone) {
    super("snmp", "SNMP");
    this.settingsVariable = settingsVariable;
  }

  @Override
  public SnmpService createService(DeviceContext deviceContext) {
    return new SnmpService(deviceContext, this);
  }

  @Override
  public VariableDefinition createSettingsVariableDefinition() {
    VariableDefinition vd = new VariableDefinition(settingsVariable, VFT_SETTINGS, true, true, "SNMP settings", "access");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }

  @Override
  public String getSettingsVariableName() {
    return settingsVariable;
  }
}
