/*
 * Declares the DHCP service: its id, its variable names, its settings formats, its default
 * synchronization, and how to build the service for a device or for discovery. Settings come in
 * two formats. The short one holds only the MAC address and serves as the discovery settings. The
 * full one adds enabled and timeout fields, holds one record, and serves as the device settings
 * variable. createService returns a DhcpService, and the discovery definition builds a
 * DhcpDiscoverableService from the discovery connection options.
 */
package com.renretec.linkserver.plugin.device.ip.dhcp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.Map;

public class DhcpServiceDefinition extends AbstractServiceDefinition<DhcpService>
{
  public static final String SERVICE_ID = "dhcp";
  public static final String SERVICE_DESCRIPTION = Lres.get().getString(SERVICE_ID);    
  public static final String V_DHCP = SERVICE_ID;
  /**
   * Gives "dhcpSettings", the literal name DhcpDiscoverableService.execute uses to read the device
   * settings.
   */
  public static final String V_SETTINGS = SERVICE_ID + "Settings";
  
  public DhcpServiceDefinition()
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }

  @Override
  public DhcpService createService(DeviceContext deviceContext)
  {
    return new DhcpService(deviceContext, this);
  }
  
  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // 365 days, 5 minutes
    return Collections.singletonMap(V_DHCP, new SettingSynchronizationOptions(31536000000L, 300000L, true));
  }
  
  @Override
  public VariableDefinition createSettingsVariableDefinition()
  {
    VariableDefinition vd = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, true, Lres.get().getString(V_SETTINGS), "access");
    vd.setHelpId("ls_drivers_ip_host_dhcp_settings");
    // Only manager permissions may change the settings.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }

  public static final String VF_SETTINGS_MAC_ADDRESS = "macAddress";

  public static TableFormat VFT_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
  
  static
  {
    // This all-zero address is sent as chaddr unless the user enters a real one.
    VFT_SETTINGS_SHORT.addField(FieldFormat.create(VF_SETTINGS_MAC_ADDRESS, 'S', Lres.get().getString(VF_SETTINGS_MAC_ADDRESS), "00:00:00:00:00:00"));
  }
  
  /**
   * Static initializers run in textual order, so the clone already holds the macAddress field;
   * moving this declaration above the first static block would clone a format without it.
   */
  public static TableFormat VFT_SETTINGS = VFT_SETTINGS_SHORT.clone();
  
  static
  { 
    VFT_SETTINGS.setMaxRecords(1);  
    // Inserted at position 0, so the field order becomes enabled, macAddress, timeout.
    VFT_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
    VFT_SETTINGS.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));

    // Makes the enabled property of the macAddress field follow the value of the enabled field;
    // field 0 of the short format is macAddress.
    VFT_SETTINGS.addBinding(VFT_SETTINGS_SHORT.getField(0).getName() + "#" + "enabled", "{enabled}");
    VFT_SETTINGS.addBinding(VF_SETTINGS_MAC_ADDRESS + "#" + "enabled", "{enabled}");
  }

  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider)
  {
    return new DiscoverableIpServiceDefinition(aDiscoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySetttingsTable(aDiscoveryProvider), IpHostDeviceDriver.DEFAULT_DISCOVERY_TIMEOUT, 1)
    {
      @Override
      public DiscoverableService createServiceInstance()
      {
        // Discovery records use the short format and carry only the MAC address, so the timeout
        // reaches the check as an argument and not from the record.
        return new DhcpDiscoverableService(getConnectionOptions());
      }
    };
  }

  @Override
  public String getSettingsVariableName()
  {
    return V_SETTINGS;
  }

  @Override
  public DataTable createDefaultDiscoverySettingsTable()
  {
    // One record, holding the short format's default MAC address.
    return new DataTable(VFT_SETTINGS_SHORT, 1);
  }

  @Override
  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return Lres.get().getString(V_SETTINGS);
  }

  @Override
  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return VFT_SETTINGS_SHORT;
  }

  @Override
  public String getDefaultDiscoverySettingsVariableName()
  {
    return "dhcpDiscoverySettings";
  }

  public String getResultVariableName()
  {
    return V_DHCP;
  }
}
