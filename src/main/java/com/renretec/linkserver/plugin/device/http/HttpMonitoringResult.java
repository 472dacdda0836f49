/*
 * Outcome of one HTTP exchange: either a parsed reply, or an error message with its exception.
 * Success means no error and a non-empty reply, while an empty reply is reported as a no-reply
 * error. asDataTable turns the outcome into the one-record result table defined by HttpService.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Map;

public class HttpMonitoringResult
{
  public static final int AUTHORIZATION_REQUIRED_CODE = 401;

  protected HttpRequestResult reply;
  protected String error;
  protected Exception exception;
  
  public HttpMonitoringResult(HttpRequestResult aHttpRequestResult)
  {
    reply = aHttpRequestResult;
  }
  
  public HttpMonitoringResult(String anError, Exception anEx)
  {
    error = anError;
    exception = anEx;
  }

  public String getError()
  {
    // A non-empty reply with no error gives null; a missing or empty reply with no error gives the
    // noReply message, so that case is never successful.
    if(error != null || (reply != null && !reply.isEmpty()))
    {
      return error;
    }

    return Lres.get().getString("noReply");
  }

  public boolean isSuccess()
  {
    if (getError() == null)
      return true;

    return false;
  }
  
  public boolean isAuthorizationRequired()
  {
    // The reply code is null when the reply had no HTTP version line, so the null check keeps it
    // from being unboxed.
    if(reply != null && reply.getReplyCode() != null && reply.getReplyCode() == AUTHORIZATION_REQUIRED_CODE)
    {
      return true;
    }
    
    return false;
  }
  
  public DataTable asDataTable()
  {
    DataTable dataTable = new DataTable(HttpService.VFT_HTTP_RESULT);
    DataRecord dataRecord = dataTable.addRecord();
    
    boolean success = isSuccess();
    dataRecord.setValue(HttpService.VF_RESULT_SUCCESSFUL, success);
    
    dataRecord.setValue("error", getError());
    
    if(reply == null)
    {
      return dataTable;
    }
    
    dataRecord.setValue(HttpService.VF_RESULT_TIME, reply.getReplyTime());
    dataRecord.setValue(HttpDiscoverableService.VF_HTTP_RESULT_REPLY_CODE, reply.getReplyCode());
    writeHeaders(dataRecord);
    
    dataRecord.setValue("reply", reply.getBody());

    return dataTable;
  }
  
  private void writeHeaders(DataRecord dataRecord)
  {
    Map<String, String> headers = reply.getHeaders();
    
    DataTable headersTable = new DataTable(HttpService.VFFT_HEADERS);
    
    // Without parsed headers the headers field is left unset.
    if(headers == null)
    {
      return;
    }
    
    for(String key : headers.keySet())
    {
      DataRecord hdr = headersTable.addRecord();
      hdr.setValue(HttpService.VF_HEADERS_NAME, key);
      hdr.setValue(HttpService.VF_HEADERS_VALUE, headers.get(key));
    }
    dataRecord.setValue(HttpService.VF_HTTP_RESULT_HEADERS, headersTable);
  }
}
