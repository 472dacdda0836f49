/*
 * Exposes an HTTP check of a device as one variable named http, whose value is a one-record result
 * table. Each read of the variable calls connect, which loads the settings table and sends the
 * configured request on a new connection. When the server answers 401 and authorization is
 * enabled, connect repeats the request with Basic credentials, and the last result is kept in the
 * reply field. readVariableValue then converts that result into the table and reports an error
 * status when it is not successful.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.ServiceWithStatus;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

public class HttpService extends ServiceWithStatus
{
  protected static final String LOG = "ag.device.http";
  
  /**
   * Result format holding exactly one record; its fields are added in the static block below.
   */
  public static TableFormat VFT_HTTP_RESULT = new TableFormat(1, 1);
  /**
   * Header table format allowing any number of records, from zero up.
   */
  public static TableFormat VFFT_HEADERS = new TableFormat(0, Integer.MAX_VALUE);
  
  public static final String VF_HTTP_RESULT_REPLY_CODE = HttpDiscoverableService.VF_HTTP_RESULT_REPLY_CODE;
  public static final String VF_HTTP_RESULT_HEADERS = HttpDiscoverableService.VF_HTTP_RESULT_HEADERS;
  public static final String VF_RESULT_TIME = "time";
  public static final String VF_RESULT_SUCCESSFUL = "successful";
  private static final String VF_RESULT_ERROR = "error";
  public static final String VF_HTTP_RESULT_REPLY = "reply";
  
  public static final String VF_HEADERS_NAME = "name";
  public static final String VF_HEADERS_VALUE = "value";
  
  static
  {
    FieldFormat nameF = FieldFormat.create("<" + VF_HEADERS_NAME + "><S><D=" + Cres.get().getString("name") + ">");
    FieldFormat valueF = FieldFormat.create("<" + VF_HEADERS_VALUE + "><S><D=" + Cres.get().getString("value") + ">");
    VFFT_HEADERS.addField(nameF);
    VFFT_HEADERS.addField(valueF);
    // The record is named by its reply code, e.g. the replyCode label followed by ": 200", when
    // error is null, and by the error text otherwise.
    VFT_HTTP_RESULT.setNamingExpression(new Expression("{" + VF_RESULT_ERROR + "} == null ? '" + Lres.get().getString(VF_HTTP_RESULT_REPLY_CODE) + ": '+{" +  VF_HTTP_RESULT_REPLY_CODE + "} : {" + VF_RESULT_ERROR + "}"));
    
    VFT_HTTP_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
    // Reply time is limited to non-negative int values.
    VFT_HTTP_RESULT.addField(FieldFormat.create("<"+ VF_RESULT_TIME +"><I><D=" + Lres.get().getString("responseTime") + ">").addValidator(new LimitsValidator(Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE))));
    // Reply code and reply body are nullable, since an error result has no reply.
    VFT_HTTP_RESULT.addField(FieldFormat.create("<" + VF_HTTP_RESULT_REPLY_CODE + "><I><F=N><D=" + Lres.get().getString(VF_HTTP_RESULT_REPLY_CODE) +">"));
    // The headers field defaults to an empty header table.
    VFT_HTTP_RESULT.addField(FieldFormat.create("<" + VF_HTTP_RESULT_HEADERS + "><T><D=" + Lres.get().getString(VF_HTTP_RESULT_HEADERS) + "><A=" + new DataTable(VFFT_HEADERS) + ">"));
    VFT_HTTP_RESULT.addField(FieldFormat.create("<" + VF_HTTP_RESULT_REPLY + "><S><F=N><D=" + Lres.get().getString(VF_HTTP_RESULT_REPLY) + ">").setEditor("textarea")); 
    VFT_HTTP_RESULT.addField(CommonFieldFormat.error(VF_RESULT_ERROR, Lres.get().getString(VF_RESULT_ERROR)));
  }
  
  /**
   * Holds the result last set by connect and is read by readVariableValue and isConnected; connect
   * resets it to null before connecting.
   */
  private HttpMonitoringResult reply;
  

  public HttpService(DeviceContext aDeviceContext, ServiceDefinition aDefinition, boolean isAlone)
  {
    super(aDeviceContext, aDefinition, isAlone);
  }

  @Override
  public void innerStartSynchronization()
  {
  }

  @Override
  public void innerFinishSynchronization()
  {
  }

  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
  {
    // A disabled service exposes no variables.
    if (!isEnabled())
      return Collections.emptyList();

    VariableDefinition vd = new VariableDefinition("http", VFT_HTTP_RESULT, true, false, Lres.get().getString("httpServer"), "remote");
    vd.setHelpId("ls_drivers_http");

    return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
  }

  /**
   * Sends the configured request on a fresh connection; on 401 with authorization enabled it sends
   * it again with Basic credentials on a new connection of the same monitor.
   */
  @Override
  public void connect() throws DeviceException
  {
    DataTable settings;
    
    try
    {
      settings = getConnectionPropertiesTable();
    }
    catch (ContextException ex)
    {
      throw new DeviceException(ex.getMessage(), ex);
    }
    
    HttpDiscoverableService service = new HttpDiscoverableService(settings);
    
    String address = getAddress();
    // Settings come from the first record of the connection properties held by the discovery
    // service built from the settings table.
    DataRecord connectionProperties = service.getConnectionProperties().rec();
    String requestType = connectionProperties.getString("requestType");
    String addHeaders = connectionProperties.getString("additionalHeaders");
    String agent = connectionProperties.getString("agent");
    boolean authEnabled = connectionProperties.getBoolean("enableAuthorization");
    String userName = connectionProperties.getString("userName");
    String password = connectionProperties.getString("password");
    String path = connectionProperties.getString("url");
    String postData = connectionProperties.getString("postData");
    
    long timeout = connectionProperties.getLong("timeout");
    int port = connectionProperties.getInt("port");

    HttpCommunicator monitor = new HttpCommunicator(address, port, timeout, "ag.device.http");

    try
    {
      // Cleared first, so a failure below never leaves the previous cycle's result in place.
      reply = null;
      
      monitor.connect();
      reply = new SendHttpRequestAndGetReply(address, path, requestType, postData, agent, addHeaders).doWith(monitor);
      
      if(reply.isAuthorizationRequired() && authEnabled)
      {
        // The first reply was read to end of stream, so the credentials go over a new connection.
        monitor.disconnect();
        monitor.connect();
        reply = new HttpBasicAuthorization(agent, userName, password, path, addHeaders).doWith(monitor);
      }
    }
    catch (HttpException ex)
    {
      // In standalone mode the failure propagates; otherwise it is stored as an error result, so
      // the read still yields a table. If the authorized retry fails to connect in standalone
      // mode, reply keeps the 401 result.
      if (isAlone())
      {
        throw new DeviceException(ex.getMessage(), ex);
      }
      else
      {
        reply = new HttpMonitoringResult(Lres.get().getString("httpErrorUnableToConnect"), ex);
      }
    }
    finally
    {
      // Runs on every path, including after the retry.
      monitor.disconnect();
    }
  }

  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean force) throws ContextException, DeviceException, DisconnectionException
  {
    if (!isEnabled())
      return null;

    if (!vd.getName().equals("http"))
      return null;
    
    try
    {
      // connect failures and an unsuccessful result are both turned into a DisconnectionException
      // and passed to handleException; if that call returns, the table is still built from reply.
      try
      {
        connect();
      }
      catch (DeviceException ex)
      {
        throw new DisconnectionException(Cres.get().getString("disconnected") + ": " + ex.getMessage(), ex);
      }
      
      if (!isConnected())
      {
        throw new DisconnectionException(Cres.get().getString("disconnected"));
      }
    }
    catch (DisconnectionException ex)
    {
      String message = MessageFormat.format(Lres.get().getString("unableToReadVariableValue"), vd.toString()) + ": " + 
          Lres.get().getString("errorEstablishingConnection") + ": " + ex.getMessage();
      
      handleException(message, ex);
    }
    
    HttpMonitoringResult result = reply;
    // reply can be null here when connect failed before storing a result, and a generic connection
    // error result is used in its place.
    if(result == null)
    {
      result = new HttpMonitoringResult(Lres.get().getString("httpErrorUnableToConnect"), null);
    }
    DataTable dt = result.asDataTable();
    
    // Any unsuccessful result, such as a no-reply or connection error, is reported to the service
    // status with its error text.
    if(!dt.rec().getBoolean(VF_RESULT_SUCCESSFUL))
    {
      String message = dt.rec().getString(VF_RESULT_ERROR);
      
      newStatus.reportError(message);
    }
 
    return dt;
  }

  @Override
  public String getEnabledFieldName()
  {
    return "enabled";
  }

  @Override
  public String getServiceVariableName()
  {
    // The definition must be an HttpServiceDefinition, or the cast throws.
    return ((HttpServiceDefinition)definition).getSettingsVariableName();
  }

  @Override
  protected String getLog()
  {
    return LOG;
  }
  
  public boolean isConnected()
  {
    // Any non-empty reply counts, so a 401 or 500 answer still means connected; an error or empty
    // reply does not.
    if(reply != null && reply.isSuccess())
    {
      return true;
    }
    
    return false;
  }
  
  private DataTable getConnectionPropertiesTable() throws ContextException
  {
    // Reads the settings variable named by getServiceVariableName on behalf of the context
    // manager's caller controller.
    return getDeviceContext().getVariable(getServiceVariableName(), getDeviceContext().getContextManager().getCallerController());
  }
}
