/*
 * Describes the POP3 check of an IP host device: settings table formats, the settings variable and
 * its permissions, default synchronization periods, and factories for the runtime service and a
 * discovery definition. The static blocks run in textual order. The short format, holding only the
 * port, is filled first, and the full single-record format is then cloned from it and given an
 * enabled flag, credentials and a timeout. Unlike the IMAP variant there is no folder or recent
 * field, because only INBOX is read.
 */
package com.renretec.linkserver.plugin.device.ip.email.pop3;

import com.renretec.aggregate.common.Cres;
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
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.email.EmailHelper;

import java.util.Collections;
import java.util.Map;

public class Pop3ServiceDefinition extends AbstractServiceDefinition
{    
    public static final String SERVICE_ID = "pop3";
    public static final String SERVICE_DESCRIPTION = Lres.get().getString("pop3");
    
    public static final String V_POP3 = "pop3";
    public static final String V_POP3_SETTINGS = "pop3Settings";
    
    public Pop3ServiceDefinition()
    {
        super(SERVICE_ID, SERVICE_DESCRIPTION);
    }
    
    public static final int POP3_PORT = 110;
    
    /**
     * One or more records with no upper bound, so discovery may list several ports to try; the
     * port field defaults to 110 through the port helper.
     */
    public static TableFormat VFT_POP3_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
    static
    {
        VFT_POP3_SETTINGS_SHORT.addField(CommonFieldFormat.port("port", Cres.get().getString("port"), POP3_PORT));
    }
    
    public static TableFormat VFT_POP3_SETTINGS;
    static
    {
        // Cloning leaves the short format intact for discovery; the copy is capped at one record
        // of POP3 settings.
        VFT_POP3_SETTINGS = VFT_POP3_SETTINGS_SHORT.clone();
        VFT_POP3_SETTINGS.setMaxRecords(1);
        VFT_POP3_SETTINGS.addField(CommonFieldFormat.userName("userName", Cres.get().getString("username")));
        VFT_POP3_SETTINGS.addField(CommonFieldFormat.password("password", Cres.get().getString("password")));
        // Index 0 makes the enabled flag the first column, ahead of the cloned port field.
        VFT_POP3_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
        VFT_POP3_SETTINGS.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), EmailHelper.DEFAULT_MAIL_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));
        // Each binding ties a field's enabled property to the enabled flag, so port, timeout and
        // credentials are editable only when the check is on.
        VFT_POP3_SETTINGS.addBinding("port#enabled", "{enabled}");
        VFT_POP3_SETTINGS.addBinding("timeout#enabled", "{enabled}");
        VFT_POP3_SETTINGS.addBinding("userName#enabled", "{enabled}");
        VFT_POP3_SETTINGS.addBinding("password#enabled", "{enabled}");
    }
    
    @Override
    public VariableDefinition createSettingsVariableDefinition()
    {
        // Settings sit in the access group, and only manager permissions allow writing them.
        VariableDefinition vd = new VariableDefinition(V_POP3_SETTINGS, VFT_POP3_SETTINGS, true, true, Lres.get().getString("pop3ServerSettings"), "access");
        vd.setHelpId("ls_drivers_ip_host_pop3_settings");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        return vd;
    }

    @Override
    public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
    {
        // Periods are in milliseconds, cast to long before multiplying, since 365 days is
        // 31,536,000,000 ms and would overflow an int; the second value, 600,000 ms, is ten
        // minutes.
        return Collections.singletonMap(SERVICE_ID, new SettingSynchronizationOptions((long) 365 * 24 * 60 * 60 * 1000, (long) 10 * 60 * 1000, true));
    }

    @Override
    public Service createService(DeviceContext deviceContext)
    {
        return new Pop3Service(deviceContext, this);
    }
    
    @Override
    public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider)
    {
        // Each service instance created by this discovery definition receives the definition's
        // current connection options, so a probe uses the ports configured at that time.
        return new DiscoverableIpServiceDefinition(aDiscoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySetttingsTable(aDiscoveryProvider), IpHostDeviceDriver.DEFAULT_DISCOVERY_TIMEOUT, 1)
        {
            public DiscoverableService createServiceInstance()
            {
                return new Pop3DiscoverableService(getConnectionOptions());
            }
        };
    }

    @Override
    public String getSettingsVariableName()
    {
        return V_POP3_SETTINGS;
    }

    public DataTable createDefaultDiscoverySettingsTable()
    {
        // A fresh discovery setup gets one record, so only port 110 is tried.
        return new DataTable(VFT_POP3_SETTINGS_SHORT, 1);
    }

    public String getDefaultDiscoverySettingsVariableDescription()
    {
        return Lres.get().getString("pop3ServerSettings");
    }

    public TableFormat getDefaultDiscoverySettingsVariableFormat()
    {
        return VFT_POP3_SETTINGS_SHORT;
    }

    public String getDefaultDiscoverySettingsVariableName()
    {
        return "pop3DiscoverySettings";
    }
    
    public String getResultVariableName()
    {
        // Result variable name, distinct from pop3Settings, which holds the configuration read by
        // Pop3Service.
        return V_POP3;
    }
}
