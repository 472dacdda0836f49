// Stand-in for the host discovery plug-in's finding: the service definition and the parameters it was found with.
package com.renretec.aggregate.common.discovery;

import com.renretec.aggregate.common.datatable.DataRecord;

public class DiscoveryResultItem {
  private final DiscoverableServiceDefinition definition;
  private final DataRecord parameters;

  public DiscoveryResultItem(DiscoverableServiceDefinition definition, DataRecord parameters) {
    this.definition = definition;
    this.parameters = parameters;
  }

  public DiscoverableServiceDefinition getDefinition() {
    return definition;
  }

  public DataRecord getParameters() {
    return parameters;
  }
}
