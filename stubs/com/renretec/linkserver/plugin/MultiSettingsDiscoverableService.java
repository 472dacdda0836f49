// Stand-in for the host discovery plug-in's probe that tries each row of its settings in turn.
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;

import java.io.Closeable;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class MultiSettingsDiscoverableService extends AbstractDiscoverableService {
  public MultiSettingsDiscoverableService(DataTable connectionProperties) {
    super(connectionProperties);
  }

  /**
   * The items found with one row of the settings, or null.
   */
  public abstract List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition definition, String address, long timeout, int tries, DataRecord connectionProperties);

  /**
   * The items found with all rows, or null when none was found.
   */
  @Override
  public List<DiscoveryResultItem> check(DiscoverableServiceDefinition definition, String address, long timeout, int tries) {
    List<DiscoveryResultItem> found = new LinkedList<DiscoveryResultItem>();
    for(DataRecord rec : getConnectionProperties()) {
      List<DiscoveryResultItem> items = checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(definition, address, timeout, tries, rec);
      if(items != null) {
        found.addAll(items);
      }
    }
    return found.isEmpty() ? null : found;
  }

  public void disconnectSocket(Socket socket, String address, int port, String protocol) {
    disconnectCloseable(socket, address, port, protocol);
  }

  public void disconnectCloseable(Closeable closeable, String address, int port, String protocol) {
    if(closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch(Exception ex) {
      Logger.getLogger("ag.discovery").debug("Error closing " + protocol + " connection to " + address + ":" + port, ex);
    }
  }
}
