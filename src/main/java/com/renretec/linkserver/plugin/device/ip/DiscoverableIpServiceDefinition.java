package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

/**
 * Discovery definition of an IP host service: the discovery settings table, the timeout and the
 * number of tries to probe it with. Any argument may be null or 0.
 */
public abstract class DiscoverableIpServiceDefinition extends DiscoverableServiceDefinition
{
  public DiscoverableIpServiceDefinition(DiscoveryProvider discoveryProvider, String id, String description, DataTable connectionOptions, int timeout, int tries)
  {
    super(discoveryProvider, id, description, connectionOptions, timeout, tries, true);
  }
}
