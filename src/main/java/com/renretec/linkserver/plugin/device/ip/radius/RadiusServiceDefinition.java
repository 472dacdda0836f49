/*
 * Describes the RADIUS check for IP host devices and builds its settings formats once, in the
 * static initializer, before any instance method reads them. A short format (port, user name,
 * password, shared secret) serves as the discovery settings format. A full format copies it and
 * adds a timeout and a leading enabled flag, and serves as the per-device settings variable. The
 * instance methods hand these formats to the framework, together with default synchronization
 * periods, a RadiusService bound to this definition and the discoverable-service definition.
 */
package com.renretec.linkserver.plugin.device.ip.radius;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.Map;

public class RadiusServiceDefinition extends AbstractServiceDefinition {
    
    public static final String SERVICE_ID = "radius";
    public static final String SERVICE_DESCRIPTION = Lres.get().getString("radius");
    
    /**
     * At least one record and no upper limit; only the full format derived from it is narrowed to
     * one record.
     */
    public static TableFormat VFT_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
    public static TableFormat VFT_SETTINGS;
    
    public static final String V_RADIUS = "radius";
    public static final String V_SETTINGS = "radiusSettings";
    
    public static final String VF_SETTINGS_SECRET = "radiusSecret";
    public static final String VF_SETTINGS_AUTHENTICATION_PORT = "authenticationPort";
    
    /**
     * The well-known RADIUS authentication port.
     */
    private static final int DEFAULT_AUTHENTICATION_PORT = 1812;
    
    static {
        VFT_SETTINGS_SHORT.addField(CommonFieldFormat.port(VF_SETTINGS_AUTHENTICATION_PORT, Lres.get().getString("authenticationPort"), DEFAULT_AUTHENTICATION_PORT));
        VFT_SETTINGS_SHORT.addField(CommonFieldFormat.userName("userName", Cres.get().getString("username")));
        VFT_SETTINGS_SHORT.addField(CommonFieldFormat.password("password", Cres.get().getString("password")));
        VFT_SETTINGS_SHORT.addField(FieldFormat.create(VF_SETTINGS_SECRET, 'S', Lres.get().getString("radiusSecret"), ""));
        
        // The clone is taken after the four shared fields are added and before the timeout,
        // enabled field, record limit and binding, which are applied only to the clone.
        VFT_SETTINGS = VFT_SETTINGS_SHORT.clone();
        VFT_SETTINGS.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));
        
        VFT_SETTINGS.setMaxRecords(1);
        // Inserted at index 0 so enabled comes before the shared fields; it defaults to false.
        VFT_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
        // Binds the port field's property addressed as authenticationPort#enabled to the
        // expression {enabled}, which reads the enabled field.
        VFT_SETTINGS.addBinding(VF_SETTINGS_AUTHENTICATION_PORT + "#" + "enabled", "{" + "enabled" + "}");
    }

    public RadiusServiceDefinition() {
        super(SERVICE_ID, SERVICE_DESCRIPTION);
    }
    
    @Override
    public VariableDefinition createSettingsVariableDefinition() {
        VariableDefinition vd = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, true, Lres.get().getString("radiusSettings"), "access");
        vd.setHelpId("ls_drivers_ip_host_radius_settings");
        // Only holders of manager permissions may change these settings.
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        return vd;
    }
    
    @Override
    public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions() {
        // The long suffix on 365 makes the whole product long: 365*24*3600*1000 = 31,536,000,000
        // ms, which would overflow int. The second period is 600,000 ms.
        return Collections.singletonMap(
          SERVICE_ID, new SettingSynchronizationOptions(365l * 24 * 3600 * 1000, // 1 year
                                        10 * 60 * 1000l, // 10 min
                                        true));
    }

    @Override
    public Service createService(DeviceContext deviceContext) {
        return new RadiusService(deviceContext, this);
    }

    @Override
    public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider) {
        // The discovery settings table comes from the base class helper, and the wait time is the
        // IP host driver's default discovery timeout.
        return RadiusDiscoverableService.getDiscoverableServiceDefinition(aDiscoveryProvider, getOrCreateDefaultDiscoverySetttingsTable(aDiscoveryProvider), IpHostDeviceDriver.DEFAULT_DISCOVERY_TIMEOUT);
    }

    @Override
    public String getSettingsVariableName() {
        return V_SETTINGS;
    }

    /**
     * One record in the short format, without the enabled flag or timeout.
     */
    public DataTable createDefaultDiscoverySettingsTable() {
        return new DataTable(VFT_SETTINGS_SHORT, 1);
    }

    public String getDefaultDiscoverySettingsVariableDescription() {
        return Lres.get().getString("radiusSettings");
    }

    public TableFormat getDefaultDiscoverySettingsVariableFormat() {
        return VFT_SETTINGS_SHORT;
    }

    public String getDefaultDiscoverySettingsVariableName() {
        // Kept distinct from radiusSettings so discovery settings and per-device settings are
        // separate variables.
        return "radiusDiscoverySettings";
    }

    /**
     * Same string as SERVICE_ID.
     */
    public String getResultVariableName() {
        return V_RADIUS;
    }
    
}
