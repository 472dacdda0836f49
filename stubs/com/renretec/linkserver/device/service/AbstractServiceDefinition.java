// Stand-in for the host server's service definition base.
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

import java.util.Collections;
import java.util.Map;

public abstract class AbstractServiceDefinition<S extends Service> implements ServiceDefinition<S> {
  private final String name;
  private final String description;

  public AbstractServiceDefinition(String name, String description) {
    this.name = name;
    this.description = description;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public abstract S createService(DeviceContext deviceContext);

  @Override
  public abstract VariableDefinition createSettingsVariableDefinition();

  @Override
  public String getSettingsVariableName() {
    return name + "Settings";
  }

  @Override
  public String getResultVariableName() {
    return name;
  }

  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions() {
    return Collections.emptyMap();
  }

  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider) {
    return null;
  }

  public DataTable createDefaultDiscoverySettingsTable() {
    return null;
  }

  public String getDefaultDiscoverySettingsVariableName() {
    return null;
  }

  public String getDefaultDiscoverySettingsVariableDescription() {
    return description;
  }

  public TableFormat getDefaultDiscoverySettingsVariableFormat() {
    return null;
  }

  @Override
  public VariableDefinition getDefaultDiscoverySettingsVariable() {
    String variable = getDefaultDiscoverySettingsVariableName();
    if(variable == null) {
      return null;
    }
    return new VariableDefinition(variable, getDefaultDiscoverySettingsVariableFormat(), true, true, getDefaultDiscoverySettingsVariableDescription(), "discovery");
  }

  /**
   * The provider's current discovery settings for this service, or a default table.
   */
  public DataTable getOrCreateDefaultDiscoverySetttingsTable(DiscoveryProvider discoveryProvider) {
    DataTable settings = discoveryProvider != null && getDefaultDiscoverySettingsVariableName() != null ? discoveryProvider.getDiscoverySettings(getDefaultDiscoverySettingsVariableName()) : null;
    return settings != null ? settings : createDefaultDiscoverySettingsTable();
  }

  /**
   * Sets the enabled field of the settings variable and, when enabling, copies in the fields of
   * the discovered parameters that the settings also have.
   */
  @Override
  public void setEnabledInContext(boolean enabled, DeviceContext deviceContext, DataTable parameters, CallerController caller) throws ContextException {
    DataTable settings = deviceContext.getVariable(getSettingsVariableName(), caller);
    DataRecord rec = settings.rec();
    if(enabled && parameters != null && parameters.rec() != null) {
      DataTableReplication.copyRecord(parameters.rec(), rec);
    }
    rec.setValue("enabled", enabled);
    deviceContext.setVariable(getSettingsVariableName(), caller, settings);
  }
}
