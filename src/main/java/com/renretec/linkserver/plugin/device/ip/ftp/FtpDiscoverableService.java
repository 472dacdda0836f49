/*
 * Probes one address for an FTP server during discovery: check builds a fresh client, bounds the
 * connect and data phases with a timeout, connects to the configured port, and reports a single
 * result item that carries the connection properties, or null on any failure. The client lives in
 * a field so that disconnect, called from check's finally block, can close whatever check opened.
 * No login is attempted; a connection that is accepted is enough to count as found.
 */
package com.renretec.linkserver.plugin.device.ip.ftp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.AbstractDiscoverableService;

import java.util.Collections;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

public class FtpDiscoverableService extends AbstractDiscoverableService
{
  /**
   * Shared between check and disconnect; each check replaces it with a new instance.
   */
  private FTPClient client;
  
  public FtpDiscoverableService(DataTable aConnectionProperties)
  {
    super(aConnectionProperties);
  }
  
  @Override
  public List<DiscoveryResultItem> check(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String address, long aDiscoveryTimeout, int aTriesCount)
  {
    DataRecord connectionProperties = getConnectionProperties().rec();
    
    int port = connectionProperties.getInt("port");
    // A non-positive discovery timeout falls back to the stored "timeout" value, e.g. 0 uses the
    // stored value while 5000 is used as is; the long is cast to int for the client setters.
    long timeout = (aDiscoveryTimeout <= 0) ? connectionProperties.getLong("timeout") : aDiscoveryTimeout;
    
    try
    {
      client = new FTPClient();
      client.setConnectTimeout((int) timeout);
      client.setDataTimeout((int) timeout);
      
      Logger.getLogger("ag.device.ip").debug("Connecting over FTP to " + address + ":" + port);
      
      client.connect(address, port);
      
      Logger.getLogger("ag.device.ip").debug("Connected over FTP to " + address + ":" + port);
      
      // Reached only when connect returned without throwing.
      return Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, connectionProperties));
    } catch (Exception ex)
    {
      Logger.getLogger("ag.device.ip").debug("Unable to establish FTP connection to " + address + ":" + port, ex);
      // Failure is signalled by null, not by an empty list.
      return null;
    } finally
    {
      // Runs after the return value is computed, so both outcomes close the client.
      disconnect();
    }
  }

  public void disconnect()
  {
    try
    {
      client.disconnect();
    } catch (Exception ex)
    {
      // Close errors are logged and swallowed, so they never replace check's result.
      Logger.getLogger("ag.device.ip").error("Unable to close FTP connection to " + client.getRemoteAddress() + ":" + client.getRemotePort(), ex);
    }
  }
}
