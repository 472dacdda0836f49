/*
 * Exposes the DNS check as a device variable and tracks an outage from its errors. The two static
 * blocks define a detail-row format and a single-record result format that embeds a details table.
 * When the service is enabled it declares the result variable; reading that variable loads the
 * settings variable, delegates to DnsDiscoverableService.readDnsVariableValue with the device
 * address, and then finishes or starts an outage depending on whether any detail row has an error.
 */
package com.renretec.linkserver.plugin.device.ip.dns;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DnsService extends SimpleService
{

  public static final String VF_SETTINGS_REQUEST = "request";

  public final static String VF_RESULT_SUCCESSFUL = "successful";

  /**
   * Built in the first static block because the second one uses it for the default details table,
   * and static blocks run in textual order.
   */
  public static TableFormat VFT_RESULT_DETAILS;

  static
  {
    // Zero rows are allowed, since a successful lookup with an empty answer yields no detail rows.
    VFT_RESULT_DETAILS = new TableFormat(0, Integer.MAX_VALUE);
    VFT_RESULT_DETAILS.addField(FieldFormat.create("<request><S><D=" + Lres.get().getString("request") + "><F=R>"));
    VFT_RESULT_DETAILS.addField(FieldFormat.create("<type><I><D=" + Lres.get().getString("requestType") + ">").setSelectionValues(DnsServiceDefinition.getDnsRequestTypeSV()));
    VFT_RESULT_DETAILS.addField(FieldFormat.create("<result><S><D=" + Lres.get().getString("result") + "><F=N>"));
    VFT_RESULT_DETAILS.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
  }

  public static final String VF_RESULT_DETAILS = "details";
  public static TableFormat VFT_RESULT;

  static
  {
    VFT_RESULT = new TableFormat(1, 1);
    // Successful defaults to false until readDnsVariableValue sets it.
    VFT_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL.clone().setDefault(false));
    VFT_RESULT.addField(FieldFormat.create(VF_RESULT_DETAILS, FieldFormat.TABLE_FIELD, Lres.get().getString("resultDetails"), new DataTable(VFT_RESULT_DETAILS, true)));
  }

  public DnsService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
  {
    super(aDeviceContext, aServiceDefinition);
  }

  @Override
  public String getEnabledFieldName()
  {
    return "enabled";
  }

  @Override
  public String getServiceVariableName()
  {
    return DnsServiceDefinition.V_DNS_SETTINGS;
  }

  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
  {
    // A disabled service declares no variable, so nothing is read or synchronized.
    if (!isEnabled()){
      return Collections.emptyList();
    }

    VariableDefinition vd = new VariableDefinition(DnsServiceDefinition.V_DNS, VFT_RESULT, true, false, Lres.get().getString("dnsServer"), "remote");
    vd.setHelpId("ls_drivers_ip_host_dns_results");
    return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
  }

  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
  {
    // Only the DNS result variable is served here; any other name yields null.
    if (!vd.getName().equals(DnsServiceDefinition.V_DNS))
    {
      return null;
    }
    DataTable settings = getDeviceContext().getVariable(DnsServiceDefinition.V_DNS_SETTINGS, getDeviceContext().getContextManager().getCallerController());
    DnsDiscoverableService service = new DnsDiscoverableService(settings);
    // Throws DeviceException when the address cannot be resolved or a request name is invalid.
    DataTable dt = service.readDnsVariableValue(getAddress());

    List<String> errors = getErrors(dt);

    // Uses the same non-empty-error test as the success flag, so an outage is started exactly when
    // successful is false, with the collected errors as its message.
    if (errors.size() == 0){
      finishOutage();
    } else {
      startOutage(StringUtils.print(errors));
    }

    return dt;
  }

  /**
   * Collects the non-empty error strings of the detail rows in row order.
   */
  private List<String> getErrors(DataTable dt){
    DataTable details = dt.rec().getDataTable(DnsService.VF_RESULT_DETAILS);
    List<String> errors = new LinkedList<>();

    for (DataRecord each : details.getRecords()){
      String error = each.getString(DnsServiceDefinition.VF_DNS_SETTINGS_ERROR);

      if (error != null && !error.isEmpty()){
        errors.add(error);
      }
    }

    return errors;

  }
}
