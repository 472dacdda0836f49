/*
 * Declares the FTP service to the device framework. A static block builds two settings formats: a
 * short one holding only the port, used for discovery, and a full one that adds the enabled flag,
 * credentials, path and timeout. The definition creates one FtpService per device, the settings
 * variable with manager-only writes, default synchronization options for the result variable, and
 * a discovery definition whose instances are FtpDiscoverableService objects built from the
 * connection options.
 */
package com.renretec.linkserver.plugin.device.ip.ftp;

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
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.Map;

public class FtpServiceDefinition extends AbstractServiceDefinition
{
  public static final String SERVICE_ID = "ftp";
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("ftp");
  
  /**
   * The result variable shares the name "ftp" with SERVICE_ID.
   */
  public static final String V_FTP = "ftp";
  public static final String V_FTP_SETTINGS = "ftpSettings";
  
  public static TableFormat VFT_FTP_SETTINGS_SHORT;
  public static TableFormat VFT_FTP_SETTINGS;
  
  public static String VF_FTP_SETTINGS_FILE_PATH = "path";
  
  public static final int FTP_PORT = 21;
  
  static
  {
    // Allows any number of records, one per port to probe during discovery.
    VFT_FTP_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
    VFT_FTP_SETTINGS_SHORT.addField(CommonFieldFormat.port("port", Cres.get().getString("port"), FTP_PORT));
    
    // Full settings format extends the short (discovery) one
    VFT_FTP_SETTINGS = VFT_FTP_SETTINGS_SHORT.clone();
    // The full settings table holds exactly one record.
    VFT_FTP_SETTINGS.setMaxRecords(1);
    // Inserted at index 0 so the flag comes first; it defaults to false, which leaves a new
    // service disabled.
    VFT_FTP_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
    VFT_FTP_SETTINGS.addField(CommonFieldFormat.userName("userName", Cres.get().getString("username")));
    VFT_FTP_SETTINGS.addField(CommonFieldFormat.password("password", Cres.get().getString("password")));
    VFT_FTP_SETTINGS.addField(FieldFormat.create(VF_FTP_SETTINGS_FILE_PATH, 'S', Lres.get().getString("ftpPath")));
    VFT_FTP_SETTINGS.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));

    // Each binding ties the enabled state of one field to the enabled checkbox, so the other
    // settings can be edited only while the service is on.
    VFT_FTP_SETTINGS.addBinding("port" + "#" + "enabled", "{enabled}");
    VFT_FTP_SETTINGS.addBinding("userName" + "#" + "enabled", "{enabled}");
    VFT_FTP_SETTINGS.addBinding("password" + "#" + "enabled", "{enabled}");
    VFT_FTP_SETTINGS.addBinding("timeout" + "#" + "enabled", "{enabled}");
    VFT_FTP_SETTINGS.addBinding(VF_FTP_SETTINGS_FILE_PATH + "#" + "enabled", "{enabled}");
  }
  
  public FtpServiceDefinition()
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }
  
  @Override
  public Service createService(DeviceContext deviceContext)
  {
    return new FtpService(deviceContext, this);
  }
  
  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // Default synchronization options are given only for the result variable, not for the
    // settings.
    return Collections.singletonMap(V_FTP, new SettingSynchronizationOptions(31536000000L, 600000L, true));
  }
  
  @Override
  public VariableDefinition createSettingsVariableDefinition()
  {
    // Writes to the settings require manager permissions.
    VariableDefinition vd = new VariableDefinition(V_FTP_SETTINGS, VFT_FTP_SETTINGS, true, true, Lres.get().getString("ftpSettings"), "access");
    vd.setHelpId("ls_drivers_ip_host_ftp_settings");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

    return vd;
  }

  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider)
  {
    // Discovery uses the driver's default timeout and a single try per address.
    return new DiscoverableIpServiceDefinition(aDiscoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySetttingsTable(aDiscoveryProvider), IpHostDeviceDriver.DEFAULT_DISCOVERY_TIMEOUT, 1)
    {
      public DiscoverableService createServiceInstance()
      {
        // The connection options become the table whose first record check reads for port and
        // timeout.
        return new FtpDiscoverableService(getConnectionOptions());
      }
    };
  }
  
  @Override
  public String getSettingsVariableName()
  {
    return V_FTP_SETTINGS;
  }
  
  public DataTable createDefaultDiscoverySettingsTable()
  {
    // A single record whose port starts at the default 21.
    return new DataTable(VFT_FTP_SETTINGS_SHORT, 1);
  }
  
  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return Lres.get().getString("ftpSettings");
  }
  
  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return VFT_FTP_SETTINGS_SHORT;
  }

  public String getDefaultDiscoverySettingsVariableName()
  {
    // Kept apart from ftpSettings so discovery ports do not mix with the device's own settings.
    return "ftpDiscoverySettings";
  }
  
  public String getResultVariableName()
  {
    return V_FTP;
  }
}
