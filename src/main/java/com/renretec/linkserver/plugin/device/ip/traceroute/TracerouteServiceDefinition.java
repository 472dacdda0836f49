/*
 * Declares the traceroute service for IP devices: its settings table format, the settings variable
 * that holds it, a weekly synchronization schedule for the result variable, and a factory for
 * TracerouteService. The static block builds the settings format once per class, and the service
 * later reads these fields by name when it builds TracerouteParameters. The result variable is
 * named V_TRACEROUTE, which is the only name TracerouteService.readVariableValue answers.
 * Discovery is not supported: the discovery getters return null and building default discovery
 * settings throws.
 */
package com.renretec.linkserver.plugin.device.ip.traceroute;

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
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.internal.compiler.problem.ShouldNotImplement;

public class TracerouteServiceDefinition extends AbstractServiceDefinition {

	public static final String SERVICE_ID = "traceroute";
	public static final String SERVICE_DESCRIPTION = Lres.get().getString("traceroute");

	public static final String V_TRACEROUTE_SETTINGS = "tracerouteSettings";
	public static final String V_TRACEROUTE = "traceroute";

	/**
	 * Settings hold exactly one record; defaults are disabled, ICMP, 3 packets per hop, 32 hops, a
	 * 1000 ms timeout and host-name resolution on.
	 */
	public static TableFormat VFT_TRACEROUTE_SETTINGS = new TableFormat(1, 1);
	public static final String VF_TRACEROUTE_SETTINGS_MAX_HOPS = "maxHops";
	public static final String VF_TRACEROUTE_SETTINGS_RESOLVE_HOSTS = "resolveHosts";
	public static final String VF_TRACEROUTE_SETTINGS_PACKETS_PER_HOP = "packetsPerHop";
	static {
		// Added at index 0, so enabled comes first in the record whatever order the other fields
		// are added in.
		VFT_TRACEROUTE_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);

		// Protocol is a boolean whose true value means ICMP and false means UDP, as given by the
		// selection values.
		FieldFormat tracertProtocolF = FieldFormat.create("<protocol><B><D=" + Lres.get().getString("protocol") + "><A=" + true + ">");
		tracertProtocolF.setSelectionValues(getTracertProtocols());
		VFT_TRACEROUTE_SETTINGS.addField(tracertProtocolF);

		VFT_TRACEROUTE_SETTINGS.addField(FieldFormat.create("<" + VF_TRACEROUTE_SETTINGS_PACKETS_PER_HOP + "><I><D=" + Lres.get().getString(VF_TRACEROUTE_SETTINGS_PACKETS_PER_HOP) + "><A=3>"));

		FieldFormat maxHopsF = FieldFormat.create("<" + VF_TRACEROUTE_SETTINGS_MAX_HOPS + "><I><D=" + Lres.get().getString(VF_TRACEROUTE_SETTINGS_MAX_HOPS) + "><A=32>");
		VFT_TRACEROUTE_SETTINGS.addField(maxHopsF);

		// Default 1000 ms, limited below by CommonFieldFormat.MIN_TIMEOUT_MILLIS.
		FieldFormat tracertTimeoutF = CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), 1000, CommonFieldFormat.MIN_TIMEOUT_MILLIS);
		VFT_TRACEROUTE_SETTINGS.addField(tracertTimeoutF);

		FieldFormat resolveHostsF = FieldFormat.create("<" + VF_TRACEROUTE_SETTINGS_RESOLVE_HOSTS + "><B><D=" + Lres.get().getString("resolveHostNames") + "><A=1>");

		VFT_TRACEROUTE_SETTINGS.addField(resolveHostsF);

		// Each option's enabled state is bound to the enabled field, so the options can only be
		// edited while the service is switched on.
		VFT_TRACEROUTE_SETTINGS.addBinding(VF_TRACEROUTE_SETTINGS_PACKETS_PER_HOP + "#enabled", "{enabled}");
		VFT_TRACEROUTE_SETTINGS.addBinding("protocol#enabled", "{enabled}");
		VFT_TRACEROUTE_SETTINGS.addBinding(VF_TRACEROUTE_SETTINGS_MAX_HOPS + "#enabled", "{enabled}");
		VFT_TRACEROUTE_SETTINGS.addBinding("timeout#enabled", "{enabled}");
		VFT_TRACEROUTE_SETTINGS.addBinding(VF_TRACEROUTE_SETTINGS_RESOLVE_HOSTS + "#enabled", "{enabled}");
	}

	public TracerouteServiceDefinition() {
		super(SERVICE_ID, SERVICE_DESCRIPTION);
	}

	@Override
	public Service createService(DeviceContext deviceContext) {
		return new TracerouteService(deviceContext, this);
	}

	@Override
	public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions() {
		// Synchronize once a week, retry every 30 minutes
		return Collections.singletonMap(getResultVariableName(), new SettingSynchronizationOptions(604800000L, 1800000L, true));
	}

	public String getResultVariableName() {
		return V_TRACEROUTE;
	}

	@Override
	public VariableDefinition createSettingsVariableDefinition() {
		// Unlike the result variable, which the service creates as read-only, the settings are
		// readable and writable, and writes need manager permissions.
		VariableDefinition vd = new VariableDefinition(getSettingsVariableName(), VFT_TRACEROUTE_SETTINGS, true, true, Lres.get().getString(V_TRACEROUTE_SETTINGS), "access");
		vd.setHelpId("ls_drivers_ip_host_traceroute_settings");
		vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
		return vd;
	}

	@Override
	public String getSettingsVariableName() {
		return V_TRACEROUTE_SETTINGS;
	}

	/**
	 * Null format, name and description mean this service adds no discovery settings variable.
	 */
	public TableFormat getDefaultDiscoverySettingsVariableFormat() {
		return null;
	}

	public String getDefaultDiscoverySettingsVariableName() {
		return null;
	}

	public String getDefaultDiscoverySettingsVariableDescription() {
		return null;
	}

	public DataTable createDefaultDiscoverySettingsTable() {
		// Throws instead of returning a table, so callers must not ask this service for discovery
		// defaults.
		throw new ShouldNotImplement("Traceroute Service does not have Discovery Settings");
	}

	@Override
	public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider) {
		return null;
	}

	/**
	 * A LinkedHashMap keeps ICMP listed before UDP in the selection list.
	 */
	private static Map getTracertProtocols() {
		Map map = new LinkedHashMap();
		map.put(true, "ICMP");
		map.put(false, "UDP");
		return map;
	}
}
