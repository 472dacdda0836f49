/*
 * Describes the LDAP service for IP devices: its id, the settings it keeps, how it is created and
 * how it is discovered. The static block builds a short settings format of port, user name,
 * password and timeout, used for discovery. It also builds the full one-row settings format, which
 * adds an enabled flag plus the search context and filter that LdapService reads. createService
 * hands this definition to LdapService. The discovery definition builds an LdapDiscoverableService
 * for each instance.
 */
package com.renretec.linkserver.plugin.device.ip.ldap;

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

public class LdapServiceDefinition extends AbstractServiceDefinition
{
	public static final String SERVICE_ID = "ldap";

	public static final String SERVICE_DESCRIPTION = Lres.get().getString("ldap");

	public static final String V_LDAP = "ldap";

	public static final String V_SETTINGS = "ldapSettings";

	public LdapServiceDefinition()
	{
		super(SERVICE_ID, SERVICE_DESCRIPTION);
	}

	/**
	 * Allows one row up to any number of rows.
	 */
	public static TableFormat VFT_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);

	public static TableFormat VFT_SETTINGS;

	public static final String VF_SETTINGS_LDAP_CONTEXT = "ldapContext";

	public static final String VF_SETTINGS_LDAP_FILTER = "ldapFilter";

	/**
	 * 389 is the standard port for plain LDAP.
	 */
	private static final int DEFAULT_PORT = 389;

	static
	{
		VFT_SETTINGS_SHORT.addField(CommonFieldFormat.port("port", Cres.get().getString("port"), DEFAULT_PORT));
		VFT_SETTINGS_SHORT.addField(CommonFieldFormat.userName("userName", Cres.get().getString("username")));
		VFT_SETTINGS_SHORT.addField(CommonFieldFormat.password("password", Cres.get().getString("password")));
		// Default 1000 milliseconds, which LdapServer uses as both connect and read timeout.
		VFT_SETTINGS_SHORT.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), 1000, 1));

		// The full format starts from the short fields and is limited to a single settings row.
		VFT_SETTINGS = VFT_SETTINGS_SHORT.clone();
		VFT_SETTINGS.setMaxRecords(1);

		// Inserted as the first column with default false, so a new device does not run the check
		// until enabled.
		VFT_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
		// Ties the port field's enabled property to the enabled value, so the port can be edited
		// only while the service is on; the filter gets the same binding below.
		VFT_SETTINGS.addBinding("port" + "#" + "enabled", "{" + "enabled" + "}");

		// Base name LdapService searches under; the empty default searches the initial context
		// named by the URL.
		VFT_SETTINGS.addField(FieldFormat.create(VF_SETTINGS_LDAP_CONTEXT, 'S', Lres.get().getString("ldapContext"), ""));

		// The empty default makes LdapServer search without a filter.
		VFT_SETTINGS.addField(FieldFormat.create(VF_SETTINGS_LDAP_FILTER, 'S', Lres.get().getString("ldapFilter"), ""));
		VFT_SETTINGS.addBinding(VF_SETTINGS_LDAP_FILTER + "#" + "enabled", "{" + "enabled" + "}");
	}

	@Override
	public Service createService(DeviceContext deviceContext)
	{
		return new LdapService(deviceContext, this);
	}

	@Override
	public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
	{
		// The two periods are in milliseconds: 31536000000 is 365 days and 600000 is 10 minutes.
		return Collections.singletonMap("ldap", new SettingSynchronizationOptions(31536000000L, 600000L, true));
	}

	@Override
	public VariableDefinition createSettingsVariableDefinition()
	{
		// Readable and writable, in the "access" group; writing needs manager permissions.
		VariableDefinition vd = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, true, Lres.get().getString(V_SETTINGS), "access");

		vd.setHelpId("ls_drivers_ip_host_ldap_settings");
		vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
		return vd;
	}

	@Override
	public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider)
	{
		// Discovery uses the short settings format and the IP driver's default discovery timeout.
		return new DiscoverableIpServiceDefinition(discoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySetttingsTable(discoveryProvider),
				IpHostDeviceDriver.DEFAULT_DISCOVERY_TIMEOUT, 1)
		{
			public DiscoverableService createServiceInstance()
			{
				// Each discovered instance gets the connection options of the discovery settings.
				return new LdapDiscoverableService(getConnectionOptions());
			}
		};
	}

	@Override
	public String getSettingsVariableName()
	{
		return V_SETTINGS;
	}

	public DataTable createDefaultDiscoverySettingsTable()
	{
		// One row of the short format, filled with field defaults such as port 389 and a 1000 ms
		// timeout.
		return new DataTable(VFT_SETTINGS_SHORT, 1);
	}

	public String getDefaultDiscoverySettingsVariableDescription()
	{
		return Lres.get().getString(V_SETTINGS);
	}

	public TableFormat getDefaultDiscoverySettingsVariableFormat()
	{
		return VFT_SETTINGS_SHORT;
	}

	public String getDefaultDiscoverySettingsVariableName()
	{
		return "ldapDiscoverySettings";
	}

	public String getResultVariableName()
	{
		// The variable that LdapService fills with the check result.
		return V_LDAP;
	}
}
