// Stand-in for the host discovery plug-in's probe base: a probe over the rows of a connection-properties table.
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableService;

public abstract class AbstractDiscoverableService implements DiscoverableService {
  private final DataTable connectionProperties;

  public AbstractDiscoverableService(DataTable connectionProperties) {
    this.connectionProperties = connectionProperties;
  }

  public DataTable getConnectionProperties() {
    return connectionProperties;
  }
}
