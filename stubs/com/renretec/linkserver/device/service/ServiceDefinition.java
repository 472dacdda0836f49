// Stand-in for the host server's service definition: creates a service per device and describes its settings.
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

import java.util.Map;

public interface ServiceDefinition<S extends Service> {
  String getName();

  String getDescription();

  S createService(DeviceContext deviceContext);

  VariableDefinition createSettingsVariableDefinition();

  String getSettingsVariableName();

  String getResultVariableName();

  /**
   * Keyed by variable name.
   */
  Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions();

  /**
   * Null when the service is not discoverable.
   */
  DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider);

  /**
   * Null when the service has no discovery settings.
   */
  VariableDefinition getDefaultDiscoverySettingsVariable();

  void setEnabledInContext(boolean enabled, DeviceContext deviceContext, DataTable parameters, CallerController caller) throws ContextException;
}
