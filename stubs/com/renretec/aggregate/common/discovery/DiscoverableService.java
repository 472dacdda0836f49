// Stand-in for the host discovery plug-in's probe of one service on one address.
package com.renretec.aggregate.common.discovery;

import java.util.List;

public interface DiscoverableService {
  /**
   * The items found on the address, or null when the service is not there.
   */
  List<DiscoveryResultItem> check(DiscoverableServiceDefinition definition, String address, long timeout, int tries);
}
