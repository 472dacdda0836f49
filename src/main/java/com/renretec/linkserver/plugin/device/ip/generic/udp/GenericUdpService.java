/*
 * Monitors one configured UDP service on a device. getValueIn takes a settings record (port,
 * timeout, payload) and reads the device address from the connectionProperties variable. It then
 * hands a one-record table to GenericUdpDiscoverableService, which sends the payload and waits for
 * a reply. The outcome goes into a single-row table of VFT_MONITORING_RESULT holding the port, a
 * success flag, error text, the reply as text and the elapsed milliseconds. The other methods give
 * the generic service base class the protocol name, variable names, help id and description it
 * asks for.
 */
package com.renretec.linkserver.plugin.device.ip.generic.udp;

import com.renretec.aggregate.common.Cres;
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

/**
 * The Class GenericUdpService.
 */
public class GenericUdpService extends GenericService
{
  

  /** The monitoring result format. */
  public static TableFormat VFT_MONITORING_RESULT = new TableFormat();
  
  /** The result details format. */
  public static TableFormat VFT_RESULT_DETAILS;
  
  /** The Constant VF_RESULT_ANSWER. */
  public static final String VF_RESULT_ANSWER = "answer";
  
  /**
   * Builds the monitoring result columns once at class load. getValueIn fills them by these field
   * names, so renaming a field here means changing the matching setValue calls too.
   */
  static
  {
    VFT_MONITORING_RESULT.addField(CommonFieldFormat.port("port", Cres.get().getString("port"), 0));
    VFT_MONITORING_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
    VFT_MONITORING_RESULT.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
    VFT_MONITORING_RESULT.addField(FieldFormat.create(VF_RESULT_ANSWER, 'S', Lres.get().getString("answer"), "").setNullable(true).setEditor("textarea"));
    VFT_MONITORING_RESULT.addField(CommonFieldFormat.time("time", Lres.get().getString("responseTime")));
    // The row is named by the localized OK text when error is null, and otherwise by the error
    // text itself, so a failed check is labelled with its message.
    VFT_MONITORING_RESULT.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{" + "error" + "}"));
  }

  /**
   * This Constructor.
   * 
   * @param aDeviceContext the device context
   * @param aServiceDefinition the service definition
   */
  public GenericUdpService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
  {
    super(aDeviceContext, aServiceDefinition);
  }
  
  
  /* (non-Javadoc)
   * @see com.renretec.linkserver.plugin.device.ip.generic.GenericService#getMonitoringResultDescription(int)
   */
  public String getMonitoringResultDescription(int port)
  {
    // The port is passed as a plain string, so port 1234 appears as "1234" rather than being
    // formatted as a number with grouping, such as "1,234".
    return MessageFormat.format(Lres.get().getString("genericUDPService"), Integer.toString(port));
  }
  
  /* (non-Javadoc)
   * @see com.renretec.linkserver.plugin.device.ip.generic.GenericService#getMonitoringResultFormat()
   */
  public TableFormat getMonitoringResultFormat()
  {
    return VFT_MONITORING_RESULT;
  }
  
  /* (non-Javadoc)
   * @see com.renretec.linkserver.plugin.device.ip.generic.GenericService#getMonitoringResultHelpId()
   */
  public String getMonitoringResultHelpId()
  {
    return "ls_drivers_ip_host_udp_results";
  }
  

  /* (non-Javadoc)
   * @see com.renretec.linkserver.plugin.device.ip.generic.GenericService#getValueIn(com.renretec.aggregate.common.datatable.DataRecord)
   */
  public DataTable getValueIn(DataRecord serviceRecord)
  {
    // Exactly one result row is produced per call, whether the check succeeds or fails; failures
    // are recorded in the row instead of being thrown.
    DataTable resultsTable = new DataTable(VFT_MONITORING_RESULT);

    // stage holds the localized name of the current step, so the error reads as the udpStageError
    // text, the step name, a colon and the exception message.
    String stage = "";
    DataRecord resultRecord = resultsTable.addRecord();

    try
    {
        resultRecord.setValue("port", serviceRecord.getInt(GenericUdpServiceDefinition.VF_SETTINGS_PORT));
        // Set to false up front so that any exception leaves the row marked unsuccessful with the
        // port already filled in.
        resultRecord.setValue("successful", false);

        stage = Lres.get().getString("stageGettingParameters");
        // The device address comes from the connectionProperties variable, read with the context
        // manager's caller controller.
        String address = getDeviceContext().getVariable("connectionProperties", getDeviceContext().getContextManager().getCallerController()).rec().getString("address");
        long timeout = serviceRecord.getLong(GenericUdpServiceDefinition.VF_SETTINGS_TIMEOUT);

        stage = Lres.get().getString("stageChecking");
        Logger.getLogger("ag.device.ip").debug("Exchanging UDP with @ " + address);
        // The measured time covers host name resolution, the send and the wait for the reply.
        long startTime = System.currentTimeMillis();
  
        // Wrapping the single settings record as a table makes checkAllServices probe only this
        // port with this record's data. checkUnsafe returns null when the host cannot be resolved
        // or no reply arrives, and the thrown exception turns that into the noReply error. The
        // definition argument can be null here because only whether a list comes back is used.
        GenericUdpDiscoverableService service = new GenericUdpDiscoverableService(new DataTable(serviceRecord));
        if (service.checkUnsafe(null, address, timeout) == null)
          throw new java.net.SocketTimeoutException(Lres.get().getString("noReply"));

        long endTime = System.currentTimeMillis();

        long requestTime = endTime - startTime;

        // The answer is read from this fresh instance, so it is the reply to this probe, decoded
        // with the platform default charset.
        resultRecord.setValue(VF_RESULT_ANSWER, service.getLastAnswer());
        resultRecord.setValue("time", (int)requestTime);
        resultRecord.setValue("successful", true);
        Logger.getLogger("ag.device.ip").debug("Finished");
    }
    catch(Exception ex)
    {
      Logger.getLogger("ag.device.ip").debug("Exception while monitoring generic UDP service", ex);
      resultRecord.setValue("error", Lres.get().getString("udpStageError") + " " + stage + ": " + ex.getMessage());
    }

    return resultsTable;
   
  }


  /* (non-Javadoc)
   * @see com.renretec.linkserver.plugin.device.ip.generic.GenericService#getProtocol()
   */
  public String getProtocol()
  {
    return "UDP";
  }



  /* (non-Javadoc)
   * @see com.renretec.linkserver.plugin.device.ip.generic.GenericService#getVariableName()
   */
  public String getVariableName()
  {
    return GenericUdpServiceDefinition.V_UDP;
  }



  /* (non-Javadoc)
   * @see com.renretec.linkserver.plugin.device.ip.generic.GenericService#getSettingsVariableName()
   */
  public String getSettingsVariableName()
  {
    return GenericUdpServiceDefinition.V_SETTINGS;
  }

}
