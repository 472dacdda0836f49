/*
 * Runs a script over SSH on a remote host and reports the outcome. getInputFormat describes the
 * one-record parameter table: address, port, timeout, user name, password and the script as a data
 * field. execute reads those fields, loads the script data through the server's context manager,
 * passes everything to SSHHelper.executeScript and copies success, error and output into a new
 * table built from getOutputFormat.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.DataFieldFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.device.ip.Lres;

public class RemoteScript
{
  /**
   * These field names must match the names declared in getInputFormat, since execute reads the
   * parameter record by them.
   */
  private static final String VF_SCRIPT = "script";
  private static final String VF_PASSWORD = "password";
  private static final String VF_USER_NAME = "userName";
  private static final String VF_TIMEOUT = "timeout";
  private static final String VF_PORT = "port";
  private static final String VF_ADDRESS = "address";
  
  /**
   * The parameter table passed to the constructor; execute reads only its first record.
   */
  private DataTable parameters;
  
  public RemoteScript(DataTable parametersTable)
  {
    setParameters(parametersTable);
  }
  
  private void setParameters(DataTable parametersTable)
  {
    parameters = parametersTable;
  }
  
  public static TableFormat getInputFormat()
  {
    // Declares the table with a minimum and maximum of one record.
    TableFormat format = new TableFormat(1, 1);
    
    format.addField(FieldFormat.create("<address><S><D=" + Cres.get().getString("ipOrHost") + ">"));
    
    // The port defaults to the SSH service's standard port and is checked by the shared port
    // validator.
    FieldFormat portFormat = FieldFormat.create("<port><I><D=" + Cres.get().getString("port") + "><A=" + SshServiceDefinition.SSH_PORT + ">");
    portFormat.addValidator(ValidatorHelper.PORT_VALIDATOR);
    format.addField(portFormat);
    
    // The timeout is a long in milliseconds with a common default, limited to the range from
    // MIN_TIMEOUT_MILLIS to Integer.MAX_VALUE and edited as a period.
    format.addField(FieldFormat.create("<timeout><L><A=" + CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT + "><D=" + Cres.get().getString("timeout") + ">" + "<V=<L=" + CommonFieldFormat.MIN_TIMEOUT_MILLIS + " " + Integer.MAX_VALUE + ">>" + "<E=" + "period" + ">" + "<O=" + LongFieldFormat.encodePeriodEditorOptions(0, 1) + ">"));

    format.addField(FieldFormat.create("<userName><S><D=" + Cres.get().getString("username") + ">"));
    format.addField(FieldFormat.create("<password><S><D=" + Cres.get().getString("password") + "><E=" + "password" + ">"));
    
    // The script is a data field edited as text with shell-script highlighting.
    FieldFormat scriptField = FieldFormat.create("<script><A><D=" + Lres.get().getString("scriptFile") + "><E=" + "dtext" + ">");
    scriptField.setEditorOptions(DataFieldFormat.encodeTextEditorOptions("shellscript"));
    format.addField(scriptField);
    
    return format;
  }
  
  public static TableFormat getOutputFormat()
  {
    // Describes the one-record result table; error and result are nullable, because a successful
    // run may have no error.
    TableFormat format = new TableFormat(1, 1);
    
    format.addField(FieldFormat.create("<successful><B><D=" + Lres.get().getString("successful") + ">"));
    format.addField(FieldFormat.create("<error><S><D=" + Lres.get().getString("error") + "><F=N>"));
    
    FieldFormat resultField = FieldFormat.create("<result><S><D=" + Lres.get().getString("result") + "><F=N>");
    resultField.setEditor("textarea");
    format.addField(resultField);
    
    // Each result row shows the localized "ok" text when error is null and the error text
    // otherwise.
    format.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{" + "error" + "}"));
    
    return format;
  }
  
  public DataTable execute() throws ContextException
  {
    DataRecord parametersRecord = parameters.rec();
    String address = parametersRecord.getString(VF_ADDRESS);
    String userName = parametersRecord.getString(VF_USER_NAME);
    String password = parametersRecord.getString(VF_PASSWORD);
    int port = parametersRecord.getInt(VF_PORT);
    long timeout = parametersRecord.getLong(VF_TIMEOUT);
    Data scriptData = parametersRecord.getData(VF_SCRIPT);
    // The script content is fetched with the server's context manager and caller controller before
    // the Data object is handed to the SSH call.
    scriptData.fetchData(LinkServer.getContextManager(), LinkServer.getCallerController());
    
    SSHResult result = SSHHelper.executeScript(address, port, userName, password, timeout, scriptData);
    
    // A new table is created for each call and filled from the SSH result.
    DataTable dt = new DataTable(getOutputFormat());
    DataRecord rec = dt.addRecord();

    rec.setValue("successful", result.isSuccessful());
    rec.setValue("error", result.getError());
    rec.setValue("result", result.getResult());
    
    return dt;
  }

}
