// Stand-in for the host discovery plug-in's per-driver provider.
package com.renretec.aggregate.common.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;

import java.util.Collection;
import java.util.List;

public interface DiscoveryProvider {
  List<DiscoverableServiceDefinition> getAvailableServices();

  Collection<VariableDefinition> getDiscoverySettingsVariableDefinitions();

  void configureService(String serviceName, boolean enable, DeviceContext deviceContext, DataTable parameters, CallerController callerController) throws ContextException;

  /**
   * The current value of a discovery settings variable, or null when none was set.
   */
  DataTable getDiscoverySettings(String variable);
}
