/*
 * Describes the IMAP check offered by an IP host device: the table formats of its settings, the
 * settings variable and its permissions, default synchronization periods, and factories for the
 * runtime service and a discovery definition. Two formats are built in static blocks that run in
 * textual order. The short one holds only the port and serves as discovery settings. The full
 * single-record one is cloned from it and adds an enabled flag, credentials, folder, recent flag
 * and timeout, so the short format must be complete before the clone is taken.
 */
package com.renretec.linkserver.plugin.device.ip.email.imap;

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

public class ImapServiceDefinition extends AbstractServiceDefinition
{
    public static final String SERVICE_ID = "imap";
    public static final String SERVICE_DESCRIPTION = Lres.get().getString("imap");
    
    public static final String V_IMAP = "imap";
    public static final String V_IMAP_SETTINGS = "imapSettings";
    
    public static final String VF_IMAP_SETTINGS_FOLDER = "folder";
    public static final String VF_IMAP_SETTINGS_RECENT = "recent";
    
    public ImapServiceDefinition()
    {
        super(SERVICE_ID, SERVICE_DESCRIPTION);
    }    
    
    public static final int IMAP_PORT = 143;
    
    /**
     * Accepts one or more records with no upper bound, so discovery can be given several ports to
     * try. The port field gets 143 both through the port helper and through the explicit default
     * set below.
     */
    public static TableFormat VFT_IMAP_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
    static
    {
        VFT_IMAP_SETTINGS_SHORT.addField(CommonFieldFormat.port("port", Cres.get().getString("port"), IMAP_PORT));
        VFT_IMAP_SETTINGS_SHORT.getField("port").setDefault(IMAP_PORT);
    }
    
    public static TableFormat VFT_IMAP_SETTINGS;
    static
    {
        // The folder and recent fields are built from format strings that splice in the field name
        // and a localized description; recent also carries the literal true.
        FieldFormat folderF = FieldFormat.create("<" + VF_IMAP_SETTINGS_FOLDER + ">" +
            "<S>" +
            "<F=N>" +
            "<D=" + Lres.get().getString("folder") + ">");
        
        FieldFormat recentF = FieldFormat.create("<" + VF_IMAP_SETTINGS_RECENT + ">" +
            "<B>" +
            "<D=" + Lres.get().getString("checkRecent") + ">" +
            "<A=" + true + ">");
        
        // Cloning leaves the short format untouched, since discovery still returns it; the clone
        // is then capped at one record of IMAP settings.
        VFT_IMAP_SETTINGS = VFT_IMAP_SETTINGS_SHORT.clone();
        VFT_IMAP_SETTINGS.setMaxRecords(1);
        VFT_IMAP_SETTINGS.addField(CommonFieldFormat.userName("userName", Cres.get().getString("username")));
        VFT_IMAP_SETTINGS.addField(CommonFieldFormat.password("password", Cres.get().getString("password")));
        // Index 0 puts the enabled flag in the first column, ahead of the cloned port field.
        VFT_IMAP_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
        // Each binding ties a field's enabled property to the value of the enabled flag, so the
        // other settings become editable only once the check is switched on.
        VFT_IMAP_SETTINGS.addBinding("port#enabled", "{enabled}");
        VFT_IMAP_SETTINGS.addBinding("timeout#enabled", "{enabled}");
        VFT_IMAP_SETTINGS.addBinding("userName#enabled", "{enabled}");
        VFT_IMAP_SETTINGS.addBinding("password#enabled", "{enabled}");
        VFT_IMAP_SETTINGS.addField(folderF);
        VFT_IMAP_SETTINGS.addField(recentF);
        VFT_IMAP_SETTINGS.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), EmailHelper.DEFAULT_MAIL_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));
        VFT_IMAP_SETTINGS.addBinding("recent#enabled", "{enabled}");
        VFT_IMAP_SETTINGS.addBinding("folder#enabled", "{enabled}");
    }
    
    @Override
    public VariableDefinition createSettingsVariableDefinition()
    {
        VariableDefinition vd = new VariableDefinition(V_IMAP_SETTINGS, VFT_IMAP_SETTINGS, true, true, Lres.get().getString("imapServerSettings"), "access");
        vd.setHelpId("ls_drivers_ip_host_imap_settings");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        return vd;
    }
    
    @Override
    public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
    {
        // Both periods are in milliseconds and are cast to long before multiplying:
        // 365*24*60*60*1000 is 31,536,000,000, which would overflow an int, and 10*60*1000 is
        // 600,000, or ten minutes.
        return Collections.singletonMap(SERVICE_ID, new SettingSynchronizationOptions((long) 365 * 24 * 60 * 60 * 1000, (long) 10 * 60 * 1000, true));
    }
    
    @Override
    public Service createService(DeviceContext deviceContext)
    {
        return new ImapService(deviceContext, this);
    }
    
    @Override
    public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider)
    {
        // Each service instance created by this discovery definition gets the definition's current
        // connection options, so a probe uses the ports configured at that moment.
        return new DiscoverableIpServiceDefinition(aDiscoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySetttingsTable(aDiscoveryProvider), IpHostDeviceDriver.DEFAULT_DISCOVERY_TIMEOUT, 1)
        {
            public DiscoverableService createServiceInstance()
            {
                return new ImapDiscoverableService(getConnectionOptions());
            }
        };
    }
    
    @Override
    public String getSettingsVariableName()
    {
        return V_IMAP_SETTINGS;
    }
    
    public DataTable createDefaultDiscoverySettingsTable()
    {
        // One record of the short format, so a fresh discovery setup tries only port 143.
        return new DataTable(VFT_IMAP_SETTINGS_SHORT, 1);
    }
    
    public String getDefaultDiscoverySettingsVariableDescription()
    {
        return Lres.get().getString("imapServerSettings");
    }
    
    public TableFormat getDefaultDiscoverySettingsVariableFormat()
    {
        return VFT_IMAP_SETTINGS_SHORT;
    }
    
    public String getDefaultDiscoverySettingsVariableName()
    {
        return "imapDiscoverySettings";
    }
    
    /**
     * Name of the variable holding IMAP check results, distinct from imapSettings, which holds the
     * configuration.
     */
    public String getResultVariableName()
    {
        return V_IMAP;
    }
}
