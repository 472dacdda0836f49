/*
 * Runs an ICMP or UDP traceroute with settings taken from one record, and appends one row per hop
 * to a details table. For each hop the first probe without an error supplies the ip, the optional
 * reverse-resolved host and the time. If no probe succeeds, the row gets the last error text
 * instead. The constructor reads the settings once, and check can then be called for any
 * destination.
 */
package com.renretec.linkserver.plugin.device.ip.traceroute;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.ip.services.TCPServiceHelper;
import com.renretec.linkserver.util.ping.TracertRequestResult;
import com.renretec.linkserver.util.ping.TracertUtils;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;

public class TracerouteChecker 
{
  long timeout;
  int packetsOnHop;
  int maxTtl;
  /**
   * Read from the boolean setting "protocol": true selects ICMP and false selects UDP.
   */
  boolean icmpProtocol;
  Boolean resolveHosts;
  
  public TracerouteChecker (DataRecord settingsDataRecord) {
    
    this.timeout = settingsDataRecord.getLong("timeout");
    this.packetsOnHop = settingsDataRecord.getInt("packetsPerHop");
    this.maxTtl = settingsDataRecord.getInt("maxHops");
    this.icmpProtocol = settingsDataRecord.getBoolean("protocol");
    this.resolveHosts = settingsDataRecord.getBoolean("resolveHosts");
  }
  
  public void check(InetAddress destination, InetAddress source, int tracerouteIdentifier, DataTable detailsDataTable)
  {
    // The map's keys are hop numbers, and each value holds that hop's probe results.
    Map<Integer, TracertRequestResult[]> results = icmpProtocol ? TracertUtils.icmpTraceroute(destination,source, tracerouteIdentifier, timeout,packetsOnHop, maxTtl) : TracertUtils.
        udpTraceroute(destination,source, tracerouteIdentifier, timeout,packetsOnHop, maxTtl);
    for (int num : results.keySet())
    {
      DataRecord dr = detailsDataTable.addRecord();
      InetAddress iaddr = null;
      String hostName = null;
      Long time = null;
      String error = null;
      
      // Each hop's array is read up to packetsOnHop entries.
      for (int j = 0; j < packetsOnHop; j++)
      {
        TracertRequestResult res = results.get(num)[j];
        if (res != null)  
        {
          
          // Once iaddr is set, later probes only update error. For example, probes [error "t1", ok
          // A, error "t2"] give a row with ip A, and probes ["t1", "t2", "t3"] give error "t3".
          if (res.getError() != null || iaddr != null)
          {
              error = res.getError();
          }else try
          {
            iaddr = InetAddress.getByAddress(res.getAddress());
            if (resolveHosts) {
              hostName = TCPServiceHelper.getHostNameByIP(res.getAddress());
            }
            
            time = res.getTime();
          }
          catch (Exception ex)
          {
            dr.setValue("error", ex);
          }
            
        }
      }
      if (iaddr == null)
      {
        dr.setValue("error", error);
      }
      else
      {
        dr.setValue("ip", iaddr.getHostAddress());
        dr.setValue("host", hostName);
        dr.setValue("time", (time != null) ? time.intValue() : null);
        
        if (num == results.size() && Arrays.equals(destination.getAddress(), iaddr.getAddress()))
        {
        }
      }
    }
  }
}
