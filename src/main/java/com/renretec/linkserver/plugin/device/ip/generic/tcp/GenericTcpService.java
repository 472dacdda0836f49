/*
 * Monitors generic TCP services: for each configured port it sends the record's "data" payload to
 * the device address with the record's timeout and returns the reply as a monitoring-result table.
 * The base class reads that table to mark the port online or offline. It also supplies the names
 * the base class needs: variable prefix "genericTcp", settings variable "tcpSettings" and protocol
 * "TCP".
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.generic.GenericService;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class GenericTcpService extends GenericService
{
  /**
   * Shared result format built once in the static block; its "successful" field is what the base
   * class reads for online status.
   */
  public static TableFormat VFT_MONITORING_RESULT = new TableFormat(1, 1);
  
  public static final String VF_SETTINGS_REPLY = "reply";
  
  static
  {
    VFT_MONITORING_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
    VFT_MONITORING_RESULT.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
    VFT_MONITORING_RESULT.addField(FieldFormat.create(VF_SETTINGS_REPLY, 'S', Lres.get().getString("reply")).setNullable(true).setEditor("textarea"));
    VFT_MONITORING_RESULT.addField(CommonFieldFormat.time("time", Lres.get().getString("responseTime")));
    // A row is named with the localized "ok" text when error is null, otherwise with the error
    // message.
    VFT_MONITORING_RESULT.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{" + "error" + "}"));
  }
  
  public GenericTcpService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
  {
    super(aDeviceContext, aServiceDefinition);
  }

  @Override
  public String getMonitoringResultDescription(int port)
  {
    // The port is passed through Integer.toString so the pattern gets "8080" rather than a grouped
    // number such as "8,080".
    return MessageFormat.format(Lres.get().getString("genericTCPService"), Integer.toString(port));
  }

  @Override
  public TableFormat getMonitoringResultFormat()
  {
    return VFT_MONITORING_RESULT;
  }
  
  @Override
  public String getMonitoringResultHelpId()
  {
    return "ls_drivers_ip_host_tcp_results";
  }
  
  @Override
  public DataTable getValueIn(DataRecord serviceRecord)
  {
    try
    {
      int port = serviceRecord.getInt("port");
      long timeout = serviceRecord.getLong("timeout");
      Data data = serviceRecord.getData("data");
      TcpCommunicator communicator = createTcpCommunicator(getAddress(), port, timeout);
      // A new communicator is created for each read, using the timeout taken straight from the
      // record.
      return communicator.sendDataAndGetResponseAsDataTable(data);
    }
    catch (Exception ex)
    {
      // Any failure returns null, which the base class records as offline.
      Logger.getLogger("ag.device.ip").debug("Exception while monitoring generic TCP service", ex);
    }
    return null;
  }
  
  /**
   * Overridable hook for building the communicator.
   */
  protected TcpCommunicator createTcpCommunicator(String address, int port, long timeout)
  {
    return new TcpCommunicator(address, port, timeout);
  }
  
  @Override
  public String getProtocol()
  {
    return "TCP";
  }
  
  @Override
  public String getVariableName()
  {
    return "genericTcp";
  }

  @Override
  public String getSettingsVariableName() {
    return "tcpSettings";
  }
}
