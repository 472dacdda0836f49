/*
 * Describes the ping service to the device framework: its id and localised description, the
 * pingSettings variable, default synchronisation options, and factories for the per-device
 * PingService and the discovery-time PingDiscoverableService. Writing pingSettings requires
 * manager permissions. Discovery uses a separate settings variable named pingDiscoverySettings in
 * the short ping settings format, with default content from
 * PingDiscoverableService.defaultDataTable. The discoverable definition is an anonymous subclass,
 * so each discovery instance it creates receives the connection options the definition holds at
 * that moment.
 */
package com.renretec.linkserver.plugin.device.ip.ping;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.util.ping.PingHelper;

import java.util.Collections;
import java.util.Map;

public class PingServiceDefinition extends AbstractServiceDefinition
{
  public static final String SERVICE_ID = "ping";
  /**
   * Looked up once when the class is initialised, and reused by every definition instance.
   */
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("ping");
  public static final String V_PING_SETTINGS = "pingSettings";

  public PingServiceDefinition()
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }

  public VariableDefinition createSettingsVariableDefinition()
  {
    // Uses the full ping settings format, whereas discovery settings use the short one. Grouped
    // under "access".
    VariableDefinition vd = new VariableDefinition(V_PING_SETTINGS, PingHelper.VFT_PING_SETTINGS, true, true, Lres.get().getString("pingSettings"), "access");
    vd.setHelpId("ls_drivers_ip_host_ping_settings");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }

  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // Keyed by the service id "ping", the same name as the result variable. The long literals
    // avoid int overflow: 365*24*60*60*1000 = 31,536,000,000 ms, one year, and 180000 ms is three
    // minutes.
    return Collections.singletonMap(SERVICE_ID, new SettingSynchronizationOptions(365l * 24 * 60 * 60 * 1000, 180000l, true));
  }

  public Service createService(DeviceContext deviceContext)
  {
    return new PingService(deviceContext, this);
  }

  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider)
  {
    // The provider may be null, as when PingDiscoverableService.createDefinition calls this.
    // Passes the 500 ms default timeout and 2 retries.
    return new DiscoverableIpServiceDefinition(discoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySetttingsTable(discoveryProvider),
        PingDiscoverableService.DEFAULT_TIMEOUT,
        PingDiscoverableService.DEFAULT_RETRIES)
    {
      @Override
      public DiscoverableService createServiceInstance()
      {
        // Each instance wraps this definition's current connection options rather than the default
        // table.
        return new PingDiscoverableService(getConnectionOptions());
      }
    };
  }

  @Override
  public String getSettingsVariableName()
  {
    return V_PING_SETTINGS;
  }

  @Override
  public DataTable createDefaultDiscoverySettingsTable()
  {
    return PingDiscoverableService.defaultDataTable();
  }

  @Override
  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return Lres.get().getString("pingSettings");
  }

  @Override
  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return PingHelper.VFT_PING_SETTINGS_SHORT;
  }

  @Override
  public String getDefaultDiscoverySettingsVariableName()
  {
    return "pingDiscoverySettings";
  }

  @Override
  public String getResultVariableName()
  {
    // Must match the variable name PingService publishes and reads.
    return "ping";
  }
}
