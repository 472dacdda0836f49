/*
 * Describes the SSH service for IP host devices: its identifiers, the settings table format, and
 * factories for the per-device SshService, the settings variable and a discoverable service
 * definition. The full settings hold the enabled flag, port, user name, password, script and
 * timeout, with each field's enabled state bound to the flag. Discovery uses a short format that
 * holds only the port.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.DataFieldFormat;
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

public class SshServiceDefinition extends AbstractServiceDefinition {
    
    public static final String SERVICE_ID = "ssh";
    public static final String SERVICE_DESCRIPTION = Lres.get().getString("ssh");
    /**
     * Name of the result variable that SshService reads; it matches SERVICE_ID.
     */
    public static final String V_SSH = "ssh";
    /**
     * Holds the settings; it also serves as the service variable name and the discovery settings
     * variable name.
     */
    public static final String V_SSH_SETTINGS = "sshSettings";
    /**
     * The short format used for discovery allows many records, while the full format copied from
     * it is then limited to one.
     */
    public static TableFormat VFT_SSH_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
    public static TableFormat VFT_SSH_SETTINGS;
    public static final String VF_SSH_SETTINGS_SCRIPT = "script";
    
    private static final String VF_SERVICE_ENABLED = "enabled";
    
    public static final int SSH_PORT = 22;    
    
    static {
        VFT_SSH_SETTINGS_SHORT.addField(CommonFieldFormat.port("port", Cres.get().getString("port"), SSH_PORT));
        // The copy is taken after the port is added but before the other fields, so the short
        // format keeps only the port. A field added to the short format after this line would not
        // appear in the full format.
        VFT_SSH_SETTINGS = VFT_SSH_SETTINGS_SHORT.clone();
        VFT_SSH_SETTINGS.setMaxRecords(1);
        VFT_SSH_SETTINGS.addField(CommonFieldFormat.userName("userName", Cres.get().getString("username")));
        VFT_SSH_SETTINGS.addField(CommonFieldFormat.password("password", Cres.get().getString("password")));
        // The script field is read back by SshService with getData and edited with shell script
        // text options.
        FieldFormat scriptF = FieldFormat.create("<" + VF_SSH_SETTINGS_SCRIPT + ">" + "<A><D=" + Lres.get().getString("scriptFile") + "><E=" + "dtext" + ">");
        scriptF.setEditorOptions(DataFieldFormat.encodeTextEditorOptions("shellscript"));
        VFT_SSH_SETTINGS.addField(scriptF);
        // Inserted at index 0 so it becomes the first field. It defaults to false, so no script
        // runs until the service is switched on.
        VFT_SSH_SETTINGS.addField(CommonFieldFormat.enabled(VF_SERVICE_ENABLED, Cres.get().getString("enabled"), false), 0);
        // SSHHelper uses this value, cast to int, for both the connect and the key exchange
        // timeout.
        VFT_SSH_SETTINGS.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));

        // Binds each field's enabled property to the flag's value, so the fields can only be
        // edited while the service is on.
        VFT_SSH_SETTINGS.addBinding("port#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "}");
        VFT_SSH_SETTINGS.addBinding("userName#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "}");
        VFT_SSH_SETTINGS.addBinding("password#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "}");
        VFT_SSH_SETTINGS.addBinding(SshServiceDefinition.VF_SSH_SETTINGS_SCRIPT + "#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "}");
        VFT_SSH_SETTINGS.addBinding("timeout#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "}");
    }
    
    public SshServiceDefinition() {
        super(SERVICE_ID, SERVICE_DESCRIPTION);
    }

    @Override
    public Service createService(DeviceContext deviceContext) {
        return new SshService(deviceContext, this);
    }


    @Override
    public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions() {
        // Keyed by SERVICE_ID, which equals the ssh result variable's name, so these options apply
        // to that variable.
        return Collections.singletonMap(SERVICE_ID, new SettingSynchronizationOptions(31536000000L, 600000L, true));
    }


    @Override
    public VariableDefinition createSettingsVariableDefinition() {
        // Only holders of manager permissions may write the settings, which include the password
        // and the script that runs on the host.
        VariableDefinition vd = new VariableDefinition(V_SSH_SETTINGS, VFT_SSH_SETTINGS, true, true, Lres.get().getString("sshSettings"), "access");
        vd.setHelpId("ls_drivers_ip_host_ssh_settings");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        return vd;
    }
    

    @Override
    public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider) {
        // Each service found by discovery is an SshDiscoverableService built from the definition's
        // connection options.
        return new DiscoverableIpServiceDefinition(aDiscoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySetttingsTable(aDiscoveryProvider), IpHostDeviceDriver.DEFAULT_DISCOVERY_TIMEOUT, 1) {
            
            public DiscoverableService createServiceInstance() {
                return new SshDiscoverableService(getConnectionOptions());
            }
        };
    }
    
    @Override
    public String getSettingsVariableName() {
        return SshServiceDefinition.V_SSH_SETTINGS;
    }

    /**
     * Creates a one-record table in the short, port-only format.
     */
    public DataTable createDefaultDiscoverySettingsTable() {
        return new DataTable(getDefaultDiscoverySettingsVariableFormat(), 1);
    }

    public String getDefaultDiscoverySettingsVariableDescription() {
        return Lres.get().getString("sshSettings");
    }

    public TableFormat getDefaultDiscoverySettingsVariableFormat() {
        return SshServiceDefinition.VFT_SSH_SETTINGS_SHORT;
    }

    public String getDefaultDiscoverySettingsVariableName() {
        return SshServiceDefinition.V_SSH_SETTINGS;
    }
    
    public String getResultVariableName() {
        return SshServiceDefinition.V_SSH;
    }
}
