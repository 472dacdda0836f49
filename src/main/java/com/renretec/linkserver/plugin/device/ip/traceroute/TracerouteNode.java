/*
 * Captures the outcome of one traceroute hop from that hop's probe results. The constructor finds
 * the first probe without an error and takes its address, time and, when asked, reverse-resolved
 * host name. If every probe failed, only the last error seen is kept. addAsRecordTo writes the
 * outcome as a single table row, with success and error rows carrying different columns.
 */
package com.renretec.linkserver.plugin.device.ip.traceroute;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.ip.services.TCPServiceHelper;
import com.renretec.linkserver.util.ping.TracertRequestResult;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class TracerouteNode
{
  private InetAddress address = null;
  private String hostName = null;
  private Long time = null;
  private String error = null;

  public TracerouteNode(TracertRequestResult[] results, Boolean resolveHosts) throws IOException
  {
    TracertRequestResult successResult = findSuccessfulResultTracingErrors(results);
    if (successResult == null)
    {
      return;
    }
    constructFromSuccess(successResult, resolveHosts);
  }

  public void constructFromSuccess(TracertRequestResult successResult, Boolean resolveHosts) throws UnknownHostException, IOException
  {
    // Clears any error recorded by failed probes that came before the successful one.
    error = null;
    address = InetAddress.getByAddress(successResult.getAddress());
    
    // resolveHosts is unboxed here, so it must be non-null.
    if (resolveHosts)
    {
      hostName = TCPServiceHelper.getHostNameByIP(successResult.getAddress());     
    }
    
    time = successResult.getTime();
  }

  /**
   * Stops at the first probe without an error, recording each earlier error so the last one wins.
   * For example, ["a", null, ok] returns ok with error "a", and ["a", "b"] returns null with error
   * "b". Null entries are skipped, so an empty or all-null array leaves both the address and the
   * error null.
   */
  public TracertRequestResult findSuccessfulResultTracingErrors(TracertRequestResult[] results)
  {
    for (TracertRequestResult res : results)
    {
      if (res != null)
      {
        if (res.getError() == null)
        {
          return res;
        }
        error = res.getError();
      }
    }
    return null;
  }

  public void addAsRecordTo(DataTable aDataTable)
  {
    DataRecord dr = aDataTable.addRecord();
    // A null address means no probe succeeded, so the row carries only the error column.
    if (address == null)
    {
      dr.setValue("error", error);
      return;
    }
    fillSuccessRecord(dr);
  }
  
  public void fillSuccessRecord(DataRecord aDataRecord)
  {
    aDataRecord.setValue("ip", address.getHostAddress());
    aDataRecord.setValue("host", hostName);
    aDataRecord.setValue("time", getTimeAsIntegerOrNull());
  }

  public Integer getTimeAsIntegerOrNull()
  {
    // Narrows the long time to int.
    return (time != null) ? time.intValue() : null;
  }

  public InetAddress getAddress()
  {
    return address;
  }
}
