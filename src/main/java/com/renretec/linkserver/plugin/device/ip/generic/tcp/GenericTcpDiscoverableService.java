/*
 * Discovers which configured TCP ports accept a connection at an address. For each
 * connection-property record it opens a socket to that record's port and keeps a copy of the
 * record when connected. The socket is closed whether or not the attempt succeeds. The open ports
 * are wrapped as one nested table in a single discovery result.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.util.SocketHelper;
import com.renretec.linkserver.plugin.AbstractDiscoverableService;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GenericTcpDiscoverableService extends AbstractDiscoverableService
{
  /**
   * One table-typed field that carries the records of the open ports.
   */
  private static final TableFormat SERVICES_FORMAT = new TableFormat(FieldFormat.create("services", 'T', "Discovered Services"));
  /**
   * Maps each port to a reachable flag in insertion order; kept on the instance, so entries
   * persist across calls and a later check overwrites a port's previous result.
   */
  private Map<Integer, Boolean> results = new LinkedHashMap<Integer, Boolean>();
  
  public GenericTcpDiscoverableService(DataTable connectionProperties)
  {
    super(connectionProperties);
  }

  @Override
  public List<DiscoveryResultItem> check(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String address, long timeout, int triesCount)
  {
    DataTable resultProperties = new DataTable(getConnectionProperties().getFormat());
    for (DataRecord dr: getConnectionProperties().getRecords())
    {
      int port = dr.getInt("port");
      // Marked unreachable first, so any failure below leaves it false.
      results.put(port, false);
      Socket socket = null;

      try
      {
        Logger.getLogger("ag.device.ip").debug("Checking GenericTcp at " + address + " : " + port + " with timeout " + timeout);
        socket = createSocket(address, timeout, port);
        Logger.getLogger("ag.device.ip").debug("GenericTcp created socket at " + address + " : " + port + " with timeout " + timeout + "(success: )" + socket.isConnected());
        if (socket.isConnected())
        {
          results.put(port, true);
          // A clone is added so the result table holds its own record rather than the input one.
          resultProperties.addRecord(dr.clone());
        }
      }
      catch (Exception ex)
      {
        // Connection failures are expected during discovery, so they are logged at debug level and
        // the port is skipped.
        Logger.getLogger("ag.device.ip").debug("Exceptions while trying to use GenericTcp on " + address + " : " + port + " with timeout " + timeout, ex);
      }
      finally
      {
        if (socket != null)
        {
          try
          {
            socket.close();
          }
          catch (IOException ex)
          {
            Logger.getLogger("ag.device.ip").error("GenericTcp unable to close socket" + socket, ex);
          }
        }
      }
    }
    if (resultProperties.getRecordCount() > 0)
    {
      DataRecord rec = new DataRecord(SERVICES_FORMAT, new Object[]{resultProperties});
      return Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, rec));
    }
    // No open port yields null rather than an empty list.
    return null;
  }

  /**
   * Overridable hook for socket creation.
   */
  protected Socket createSocket(String address, long timeout, int port) throws IOException
  {
    return SocketHelper.createSocket(address, port, timeout);
  }
}
