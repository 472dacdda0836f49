/*
 * Exposes the DHCP check as a device variable. While the service is enabled, it declares one
 * variable in the VFT_RESULT format. Each read of that variable runs the check, starts or ends an
 * outage according to the result, and returns the table. DhcpDiscoverableService.execute fills
 * this same format.
 */
package com.renretec.linkserver.plugin.device.ip.dhcp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.List;

public class DhcpService extends SimpleService
{
  /**
   * Holds the successful, error and reply fields that DhcpDiscoverableService.execute sets.
   */
  public static TableFormat VFT_RESULT = new TableFormat(1, 1);
  
  static
  {
    VFT_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
    VFT_RESULT.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
    VFT_RESULT.addField(FieldFormat.create("<reply><S><F=N><D=" + Lres.get().getString("reply") + ">").setEditor("textarea"));
    // Names a record by its error text, or by the localized ok string when error is null.
    VFT_RESULT.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{" + "error" + "}"));
  }

  public DhcpService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
  {
    super(aDeviceContext, aServiceDefinition);
  }

  public String getEnabledFieldName()
  {
    return "enabled";
  }

  public String getServiceVariableName()
  {
    return DhcpServiceDefinition.V_SETTINGS;
  }

  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
  {
    // A disabled service exposes no variables, so the check never runs.
    if (!isEnabled())
      return Collections.emptyList();

    VariableDefinition vd = new VariableDefinition(DhcpServiceDefinition.V_DHCP, VFT_RESULT, true, false, Lres.get().getString(DhcpServiceDefinition.V_DHCP), "remote");
    vd.setHelpId("ls_drivers_ip_host_dhcp_results");
    return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
  }

  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
  {
    // Any other variable name returns null; only the result variable runs a check.
    if (!vd.getName().equals(DhcpServiceDefinition.V_DHCP))
      return null;

    // Runs synchronously, so a read can block for up to the configured timeout while waiting for a
    // reply.
    DataTable dt = DhcpDiscoverableService.execute(getDeviceContext());
    // A failed check starts an outage using the error text, and a successful check ends it.
    if (dt.rec().getBoolean("successful"))
    {
      finishOutage();
    }
    else
    {
      startOutage(dt.rec().getString("error"));
    }
    return dt;
  }
}
