/*
 * Monitors an FTP server as a device variable: readVariableValue runs check, which reads the
 * address from connectionProperties and the credentials, port, timeout and path from the settings
 * variable, then connects, logs in, stores the server status and lists the configured path. Every
 * failure is caught and turned into the same one-record table with successful set to false and an
 * error naming the stage that was running. readVariableValue then starts or ends an outage from
 * that flag. monitorFilesIfNeeded is static and only needs an already logged-in client.
 */
package com.renretec.linkserver.plugin.device.ip.ftp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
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

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.log4j.Logger;

public class FtpService extends SimpleService
{
  public static String VF_FTP_FILE_RESULT = "fileResult";
  public static String VF_FTP_STATUS = "ftpStatus";

  public static String VF_FTP_FILE_RESULT_NAME = "fileName";
  public static String VF_FTP_FILE_RESULT_SIZE = "fileSize";
  public static String VF_FTP_FILE_RESULT_MODIFIED = "fileModifiedDate";

  /**
   * One record per listed file; the naming expression shows the localized no-files text for zero
   * records, otherwise the count, e.g. 3 records give "3 files found".
   */
  public static TableFormat VFT_FTP_FILE_RESULT = new TableFormat()
  {
    {
      addField(FieldFormat.create(VF_FTP_FILE_RESULT_NAME, 'S', Lres.get().getString("ftpFileName")));
      addField(FieldFormat.create(VF_FTP_FILE_RESULT_SIZE, 'L', Lres.get().getString("ftpFileSize")));
      addField(FieldFormat.create(VF_FTP_FILE_RESULT_MODIFIED, 'D', Lres.get().getString("ftpLastModificationDate")));

      setNamingExpression("{#records} == 0 ? '" + Lres.get().getString("ftpNoFilesMonitored") + "'" + " : " + "{" + "#" + "records" + "} + ' files found'");
    }
  };

  /**
   * Exactly one record; it is named by the localized "ok" text when error is null, otherwise by
   * the error text itself.
   */
  public static TableFormat VFT_FTP_RESULT = new TableFormat(1, 1)
  {
    {
      addField(CommonFieldFormat.FF_SUCCESSFUL);
      // The default value is an empty file table of the format above.
      addField(FieldFormat.create(VF_FTP_FILE_RESULT, 'T', (Lres.get().getString("ftpFileMonitoring")), new DataTable(VFT_FTP_FILE_RESULT, false)));
      addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
      addField(FieldFormat.create(VF_FTP_STATUS, 'S', (Lres.get().getString("ftpServerStatus")), "").setEditor("textarea"));
  
      setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{" + "error" + "}"));
    }
  };

  
  public FtpService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
  {
    super(aDeviceContext, aServiceDefinition);
  }
  
  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
  {
    // A disabled service exposes no variable, so nothing is polled for it.
    if (!isEnabled())
    {
      return Collections.emptyList();
    }
    
    VariableDefinition vd = new VariableDefinition(FtpServiceDefinition.V_FTP, VFT_FTP_RESULT, true, false, Lres.get().getString("ftp"), "remote");
    vd.setHelpId("ls_drivers_ip_host_ftp_results");
    
    // Pairs the result variable with the synchronization handler supplied by the base class.
    return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
  }
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
  {
    // Only the ftp result variable is served; any other name yields null.
    if (!vd.getName().equals(FtpServiceDefinition.V_FTP))
    {
      return null;
    }
    
    DataTable dt = check();
    
    // The successful flag drives outage tracking: true closes an open outage, false opens one with
    // the error text as its reason.
    if (dt.rec().getBoolean("successful"))
    {
      finishOutage();
    } else
    {
      startOutage(dt.rec().getString("error"));
    }
    
    return dt;
  }
  
  private DataTable check()
  {
    DataTable dt = new DataTable(VFT_FTP_RESULT);
    DataRecord rec = dt.addRecord();
    
    // Holds the last step started, so an error reads e.g. "<stage error text> <authenticating
    // text>: <exception message>".
    String stage = "";
    // Created outside the try so the finally block can still see and close it.
    FTPClient client = new FTPClient();
    
    try
    {
      stage = Lres.get().getString("stageGettingParameters");
      
      CallerController caller = getDeviceContext().getContextManager().getCallerController();
      String address = getDeviceContext().getVariable("connectionProperties", caller).rec().getString("address");
      
      DataTable settings = getDeviceContext().getVariable(FtpServiceDefinition.V_FTP_SETTINGS, caller);
      String userName = settings.rec().getString("userName");
      String password = settings.rec().getString("password");
      // An empty or missing user name or password falls back to fixed anonymous credentials.
      if ((userName == null) || (userName.equals("")))
        userName = "anonymous";
      if ((password == null) || (password.equals("")))
        password = "someone@email.com";
      int port = settings.rec().getInt("port");
      long timeout = settings.rec().getLong("timeout");
      // Reads the path from the settings variable in a second lookup.
      String filePath = getDeviceContext().getVariable(FtpServiceDefinition.V_FTP_SETTINGS, caller).rec().getString(FtpServiceDefinition.VF_FTP_SETTINGS_FILE_PATH);
      
      stage = Lres.get().getString("stageConnecting");
      
      // The timeout bounds the connect, every reply on the control connection and the listing's
      // data connection.
      client.setConnectTimeout((int) timeout);
      client.setDefaultTimeout((int) timeout);
      client.setDataTimeout((int) timeout);
      
      Logger.getLogger("ag.device.ip").debug("Connecting: " + address + ":" + port);
      client.connect(address, port);
      
      stage = Lres.get().getString("stageAuthenticating");
      
      Logger.getLogger("ag.device.ip").debug("Authenticating: '" + userName + "'");
      
      // A rejected login is turned into an exception so it reaches the catch block under the
      // authenticating stage.
      if (!client.login(userName, password))
      {
        throw new IOException(Lres.get().getString("unableToLogin"));
      }
      
      // getStatus can return null, which is stored as an empty string.
      String statusString = client.getStatus();
      if (statusString == null)
        statusString = "";
      rec.setValue(VF_FTP_STATUS, statusString);
      
      stage = Lres.get().getString("stageMonitoringFile");
      
      // Throws when a path is set but the listing is empty, failing the check at the monitoring
      // stage.
      DataTable result = monitorFilesIfNeeded(filePath, client);
      
      Logger.getLogger("ag.device.ip").debug("Result: " + result);
      
      rec.setValue(VF_FTP_FILE_RESULT, result);
      
      Logger.getLogger("ag.device.ip").debug("Disconnecting");
      
      stage = Lres.get().getString("stageDisconnecting");
      
      // Disconnect happens inside the try, so a failure here is reported under the disconnecting
      // stage and successful stays unset.
      client.disconnect();
      
      // Set only after every step above succeeded.
      rec.setValue("successful", true);
      
      Logger.getLogger("ag.device.ip").debug("Finished");
    } catch (Exception ex)
    {
      Logger.getLogger("ag.device.ip").error(Lres.get().getString("ftpMonitoringException"), ex);
      
      rec.setValue("successful", false);
      // Concatenation turns a null exception message into the text "null".
      rec.setValue("error", Lres.get().getString("ftpStageError") + " " + stage + ": " + ex.getMessage());
    } finally
    {
      // A check that failed after connecting still holds the connection.
      if (client.isConnected())
      {
        try
        {
          client.disconnect();
        } catch (IOException ex)
        {
          Logger.getLogger("ag.device.ip").debug("Error while disconnecting", ex);
        }
      }
    }

    // Always one record; check never throws to readVariableValue.
    return dt;
  }

  /**
   * A null or empty path returns an empty table without touching the client; otherwise every entry
   * that listFiles returns becomes one record of name, size and modification time.
   */
  public static DataTable monitorFilesIfNeeded(String filePath, FTPClient client) throws IOException
  {
    DataTable result = new DataTable(VFT_FTP_FILE_RESULT, false);
    
    if ((filePath != null) && !filePath.isEmpty())
    {
      Logger.getLogger("ag.device.ip").debug("Monitoring files for " + filePath);
      Logger.getLogger("ag.device.ip").debug("    in: " + client.printWorkingDirectory());
      
      // A path naming a directory can list several entries, and each is reported.
      FTPFile[] files = client.listFiles(filePath);
      
      if (files.length < 1)
      {
        Logger.getLogger("ag.device.ip").error("File " + filePath + " not found");
        // An empty listing is treated as a missing file rather than as an empty result.
        throw new IOException(Lres.get().getString("fileNotFound"));
      }
        
      for (FTPFile file : files)
      {
        Calendar modified = file.getTimestamp();
      
        Logger.getLogger("ag.device.ip").debug("    modified: " + modified);
        
        long fileSize = file.getSize();
        
        Logger.getLogger("ag.device.ip").debug("    size: " + fileSize);
        
        DataRecord rec = result.addRecord();
      
        rec.setValue(VF_FTP_FILE_RESULT_NAME, file.getName());
        rec.setValue(VF_FTP_FILE_RESULT_SIZE, fileSize);
        rec.setValue(VF_FTP_FILE_RESULT_MODIFIED, modified.getTime());
      }
      return result;
    }
    
    Logger.getLogger("ag.device.ip").debug("No files to monitor");
    
    return result;
  }

  public String getEnabledFieldName()
  {
    // Matches the "enabled" field that FtpServiceDefinition puts first in the settings format.
    return "enabled";
  }
  
  public String getServiceVariableName()
  {
    return FtpServiceDefinition.V_FTP_SETTINGS;
  }
}
