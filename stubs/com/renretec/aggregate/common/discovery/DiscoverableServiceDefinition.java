// Stand-in for the host discovery plug-in's service definition: what to probe, with which options, timeout and tries.
package com.renretec.aggregate.common.discovery;

import com.renretec.aggregate.common.datatable.DataTable;

public abstract class DiscoverableServiceDefinition {
  private final DiscoveryProvider provider;
  private final String id;
  private final String description;
  private final DataTable connectionOptions;
  private final int timeout;
  private final int tries;
  private final boolean enabledByDefault;

  public DiscoverableServiceDefinition(DiscoveryProvider provider, String id, String description, DataTable connectionOptions, int timeout, int tries, boolean enabledByDefault) {
    this.provider = provider;
    this.id = id;
    this.description = description;
    this.connectionOptions = connectionOptions;
    this.timeout = timeout;
    this.tries = tries;
    this.enabledByDefault = enabledByDefault;
  }

  public abstract DiscoverableService createServiceInstance();

  public String getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public DataTable getConnectionOptions() {
    return connectionOptions;
  }

  public int getTimeout() {
    return timeout;
  }

  public int getTries() {
    return tries;
  }
}
