/*
 * Exposes the SMTP check as a device variable. When the service is enabled it declares one result
 * variable whose format holds a successful flag and an error text. Reading that variable loads the
 * current smtpSettings variable from the device, runs
 * SmtpDiscoverableService.readSmtpVariableValue against the device address, and starts or finishes
 * an outage from the outcome.
 */
package com.renretec.linkserver.plugin.device.ip.email.smtp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.List;

public class SmtpService extends SimpleService
{
  /**
   * The naming expression shows the localized ok text when error is null and the error text
   * otherwise.
   */
  public static TableFormat VFT_SMTP_RESULT = new TableFormat(1, 1);

  static
  {
    VFT_SMTP_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
    VFT_SMTP_RESULT.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
    VFT_SMTP_RESULT.setNamingExpression(new Expression("{" + "error" + "}==null?'" + Cres.get().getString("ok") + "':{" + "error" + '}'));
  }

  public SmtpService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
  {
    super(aDeviceContext, aServiceDefinition);
  }

  /**
   * Matches the enabled field that SmtpServiceDefinition adds to its settings format.
   */
  public String getEnabledFieldName()
  {
    return "enabled";
  }

  public String getServiceVariableName()
  {
    return SmtpServiceDefinition.V_SMTP_SETTINGS;
  }
  
  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
  {
    // A disabled service declares no variables at all.
    if (!isEnabled())
      return Collections.emptyList();

    VariableDefinition vd = new VariableDefinition(SmtpServiceDefinition.V_SMTP, VFT_SMTP_RESULT, true, false, Lres.get().getString("smtpServer"), "remote");
    vd.setHelpId("ls_drivers_ip_host_smtp_results");
    return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
  }

  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
  {
    // Other variable names yield null; only the smtp result is computed here.
    if (!vd.getName().equals(SmtpServiceDefinition.V_SMTP))
      return null;

    DataTable settings;
    // Settings are fetched on every read, so edits to port, timeout or credentials take effect at
    // the next check.
    settings = getDeviceContext().getVariable(SmtpServiceDefinition.V_SMTP_SETTINGS, LinkServer.getCallerController());
    SmtpDiscoverableService service = new SmtpDiscoverableService(settings);
    DataTable dt = service.readSmtpVariableValue(getAddress());
    // A failed check starts an outage carrying the error text, and a success finishes it.
    if (dt.rec().getBoolean("successful"))
    {
      finishOutage();
    } else
    {
      startOutage(dt.rec().getString("error"));
    }
    
    return dt;
  }

}
