/*
 * Declares the SMTP service of an IP host: its identifiers, the settings and discovery formats,
 * default synchronization of the result variable, and the factories for the runtime and discovery
 * services. createService yields an SmtpService, which reads the smtpSettings variable declared
 * here. The discoverable definition yields SmtpDiscoverableService instances built from its
 * connection options. Both formats share the port field, whose default is 25.
 */
package com.renretec.linkserver.plugin.device.ip.email.smtp;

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
import com.renretec.linkserver.plugin.device.ip.email.EmailHelper;

import java.util.Collections;
import java.util.Map;

public class SmtpServiceDefinition extends AbstractServiceDefinition
{
  public static final String SERVICE_ID = "smtp";
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("smtp");
  public static final String V_SMTP = "smtp";
  public static final String V_SMTP_SETTINGS = "smtpSettings";

  /**
   * Holds only the port, with no upper record limit, and serves as the default discovery settings
   * format.
   */
  public static TableFormat VFT_SMTP_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
  public static TableFormat VFT_SMTP_SETTINGS;

  public static final int SMTP_PORT = 25;

  static
  {
    FieldFormat smtpPortF = CommonFieldFormat.port("port", Cres.get().getString("port"), SMTP_PORT);
    
    VFT_SMTP_SETTINGS_SHORT.addField(smtpPortF);

    // The clone is taken after the port is added and before the other fields, so the full format
    // starts from the port alone and adds its own fields.
    VFT_SMTP_SETTINGS = VFT_SMTP_SETTINGS_SHORT.clone();
    // The full format allows a single record, and enabled is inserted at index 0 so that it comes
    // before the port.
    VFT_SMTP_SETTINGS.setMaxRecords(1);
    VFT_SMTP_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
    VFT_SMTP_SETTINGS.addField(CommonFieldFormat.userName("userName", Cres.get().getString("username")));
    VFT_SMTP_SETTINGS.addField(CommonFieldFormat.password("password", Cres.get().getString("password")));
    VFT_SMTP_SETTINGS.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), EmailHelper.DEFAULT_MAIL_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));
    
    // Each binding ties a field's enabled property to the enabled field, so port, timeout and
    // credentials can be edited only while the service is enabled.
    VFT_SMTP_SETTINGS.addBinding("port#enabled", "{enabled}");
    VFT_SMTP_SETTINGS.addBinding("timeout#enabled", "{enabled}");
    VFT_SMTP_SETTINGS.addBinding("userName#enabled", "{enabled}");
    VFT_SMTP_SETTINGS.addBinding("password#enabled", "{enabled}");
  }

  public SmtpServiceDefinition()
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }

  @Override
  public Service createService(DeviceContext deviceContext)
  {
    return new SmtpService(deviceContext, this);
  }

  /**
   * Defaults are given only for the smtp result variable and not for the settings variable.
   */
  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // One year and ten minutes, in milliseconds
    return Collections.singletonMap(V_SMTP, new SettingSynchronizationOptions(31536000000L, 600000L, true));
  }

  @Override
  public VariableDefinition createSettingsVariableDefinition()
  {
    VariableDefinition vd = new VariableDefinition(V_SMTP_SETTINGS, VFT_SMTP_SETTINGS, true, true,
        Lres.get().getString("smtpServerSettings"), "access");
    vd.setHelpId("ls_drivers_ip_host_smtp_settings");
    // Only holders of manager permissions may change these settings.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }

  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider)
  {
    // Discovery uses the IP host driver's default discovery timeout, and the anonymous subclass
    // supplies the SMTP probe.
    return new DiscoverableIpServiceDefinition(aDiscoveryProvider, SERVICE_ID,
        SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySetttingsTable(aDiscoveryProvider), IpHostDeviceDriver.DEFAULT_DISCOVERY_TIMEOUT, 1)
    {
      public DiscoverableService createServiceInstance()
      {
        // SmtpDiscoverableService reads a timeout from these options only when the discovery
        // timeout it is given is not positive.
        return new SmtpDiscoverableService(getConnectionOptions());
      }
    };
  }

  @Override
  public String getSettingsVariableName()
  {
    return V_SMTP_SETTINGS;
  }

  public DataTable createDefaultDiscoverySettingsTable()
  {
    // The table is built on the port-only short format.
    return new DataTable(getDefaultDiscoverySettingsVariableFormat(), 1);
  }

  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return Lres.get().getString("smtpServerSettings");
  }

  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return VFT_SMTP_SETTINGS_SHORT;
  }

  public String getDefaultDiscoverySettingsVariableName()
  {
    // This name is kept separate from smtpSettings, so discovery defaults and device settings stay
    // apart.
    return "smtpDiscoverySettings";
  }

  public String getResultVariableName()
  {
    return V_SMTP;
  }

}
