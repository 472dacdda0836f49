/*
 * Runs an on-demand traceroute from the local host to the device address and publishes it as a
 * one-record result table. readVariableValue resolves the destination and the local source
 * address, builds TracerouteParameters from the stored settings table and runs the trace. Each
 * per-hop result array then becomes one TracerouteNode row in the nested details table. The
 * service is marked online only when the address of the last hop processed equals the destination;
 * every failure path instead records an error and starts an outage through the inherited
 * startOutage/finishOutage pair.
 */
package com.renretec.linkserver.plugin.device.ip.traceroute;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.util.ping.PingHelper;
import com.renretec.linkserver.util.ping.TracertRequestResult;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TracerouteService extends SimpleService {

	public static final String VF_RESULT_SUCCESSFUL = "successful";
	public static final String VF_RESULT_ERROR = "commonError";
	public static final String VF_RESULT_DETAILS = "tracerouteDetails";
	public static final String VF_RESULT_DETAILS_IP = "ip";
	public static final String VF_RESULT_DETAILS_HOST = "host";
	public static final String VF_RESULT_TIME = "time";

	/**
	 * Result layout: exactly one record holding the success flag, an error text and the nested hop
	 * table.
	 */
	public static TableFormat VFT_TRACEROUTE_RESULT = new TableFormat(1, 1);
	static {
		VFT_TRACEROUTE_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
		VFT_TRACEROUTE_RESULT.addField(CommonFieldFormat.error(VF_RESULT_ERROR, Lres.get().getString("error")));

		// Hop table: at least one record and no practical upper bound; ip and host are nullable
		// strings and time may be null for a hop that did not answer.
		TableFormat resultDetailsFormat = new TableFormat(1, Integer.MAX_VALUE);
		resultDetailsFormat.addField(FieldFormat.create("<" + VF_RESULT_DETAILS_IP + "><S><D=" + Lres.get().getString("ipAddress") + "><F=N>"));
		resultDetailsFormat.addField(FieldFormat.create("<" + VF_RESULT_DETAILS_HOST + "><S><D=" + Lres.get().getString("hostName") + "><F=N>"));
		resultDetailsFormat.addField(CommonFieldFormat.time(VF_RESULT_TIME, Lres.get().getString("responseTime")).setNullable(true));
		resultDetailsFormat.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
		// The table is named by its row count, so a five-hop trace is shown as "5 hops".
		resultDetailsFormat.setNamingExpression(new Expression("{#records}+' hops'"));

		VFT_TRACEROUTE_RESULT.addField(FieldFormat.create(VF_RESULT_DETAILS, 'T', Lres.get().getString("tracerouteDetails"), new DataTable(resultDetailsFormat)));
	}

	/**
	 * Taken once per service instance from PingHelper and handed to every TracerouteParameters
	 * built by this instance.
	 */
	private int tracerouteIdentifier = PingHelper.getNewProcessID();

	public TracerouteService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition) {
		super(aDeviceContext, aServiceDefinition);
	}

	public String getEnabledFieldName() {
		// Must match the enabled field name in the settings format that
		// TracerouteServiceDefinition builds.
		return "enabled";
	}

	public String getServiceVariableName() {
		return TracerouteServiceDefinition.V_TRACEROUTE_SETTINGS;
	}

	@Override
	public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException {
		// A disabled service exposes no result variable, so nothing is synchronized.
		if (!isEnabled())
			return Collections.emptyList();

		VariableDefinition vd = new VariableDefinition(getResultVariableName(), VFT_TRACEROUTE_RESULT, true, false, Lres.get().getString(TracerouteServiceDefinition.V_TRACEROUTE), "remote");
		vd.setHelpId("ls_drivers_ip_host_traceroute_results");

		return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
	}

	@Override
	public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException {
		// Only the traceroute variable is served; any other name yields null rather than a table.
		if (!vd.getName().equals(TracerouteServiceDefinition.V_TRACEROUTE))
			return null;

		// The table is created with its record, so resultRecord exists even when the first step
		// fails.
		DataTable resultDataTable = new DataTable(VFT_TRACEROUTE_RESULT, true);
		DataRecord resultRecord = resultDataTable.rec();

		InetAddress destination = null;
		try {
			destination = InetAddress.getByName(getAddress());
		} catch (UnknownHostException ex) {
			// Each setup failure fills the error fields, opens an outage and returns the table
			// without running a trace.
			goOffline(resultRecord, "Unknown host: " + Cres.get().getString("unknownHost") + getAddress());
			return resultDataTable;
		}

		InetAddress source = null;
		try {
			source = PingHelper.getLocalHostAddress();
		} catch (UnknownHostException ex) {
			goOffline(resultRecord, "Unable to get local host address");
			return resultDataTable;
		}

		TracerouteParameters params = null;
		try {
			// Settings come from the device context at call time, so edits apply to the next run;
			// any failure reading or parsing them is treated as offline.
			DataTable settingsDataTable = getDeviceContext().getVariable(TracerouteServiceDefinition.V_TRACEROUTE_SETTINGS, LinkServer.getCallerController());
			params = new TracerouteParameters(settingsDataTable, destination, source, tracerouteIdentifier);
		} catch (Exception ex) {
			goOffline(resultRecord, "Unable to get traceroute settings");
			return resultDataTable;
		}

		try {
			// Map key to hop results; one entry becomes one details row.
			Map<Integer, TracertRequestResult[]> results = params.traceRoute();
			DataTable resultDetails = getDetailsDataTable(resultRecord, destination, params.getResolveHosts(), results);
			resultRecord.setValue(VF_RESULT_DETAILS, resultDetails);
		} catch (Exception ex) {
			// A failure here can leave rows already added to the nested table, alongside the
			// error.
			goOffline(resultRecord, "Error while tracing route: " + ex.getMessage());
		}

		return resultDataTable;
	}

	public DataTable getDetailsDataTable(DataRecord resultRecord, InetAddress destination, Boolean resolveHosts, Map<Integer, TracertRequestResult[]> results) {
		// Appends to the nested table already in the record, which starts as the empty default
		// from the format.
		DataTable resultDetails = resultRecord.getDataTable(VF_RESULT_DETAILS);
		try {
			InetAddress lastAddress = processResultsAndGetLastAddress(results, resolveHosts, resultDetails);
			goOnlineIfDestinationAddressWasReachedOrGoOfflineOtherwise(destination, lastAddress, resultRecord);
		} catch (IOException ex) {
			goOffline(resultRecord, "Error while processing traceroute results: " + ex.getMessage());
		}
		return resultDetails;
	}

	/**
	 * Returns the address of the last entry in the map's iteration order, or null when the map is
	 * empty.
	 */
	public InetAddress processResultsAndGetLastAddress(Map<Integer, TracertRequestResult[]> results, Boolean resolveHosts, DataTable resultDetails) throws IOException {
		InetAddress currentAddress = null;
		for (TracertRequestResult[] result : results.values()) {
			currentAddress = processResultAndGetAddress(result, resolveHosts, resultDetails);
		}
		return currentAddress;
	}

	public InetAddress processResultAndGetAddress(TracertRequestResult[] result, Boolean resolveHosts, DataTable resultDetails) throws IOException {
		// TracerouteNode turns one hop's result array into a row, resolving host names only when
		// resolveHosts is set.
		TracerouteNode node = new TracerouteNode(result, resolveHosts);
		node.addAsRecordTo(resultDetails);
		return node.getAddress();
	}

	public void goOnlineIfDestinationAddressWasReachedOrGoOfflineOtherwise(InetAddress destinationInetAddress, InetAddress lastVisitedInetAddress, DataRecord resultDataRecord) {
		// Compares raw address bytes, so host-name differences do not matter; a null last address,
		// as from an empty trace, always counts as unreachable.
		if (lastVisitedInetAddress != null && Arrays.equals(destinationInetAddress.getAddress(), lastVisitedInetAddress.getAddress())) {
			goOnline(resultDataRecord);
		} else {
			goOffline(resultDataRecord, "Unable to reach the destination address " + destinationInetAddress);
		}
	}

	/**
	 * Records failure in the result and starts an outage carrying the same message.
	 */
	private void goOffline(DataRecord resultDataRecord, String messageString) {
		resultDataRecord.setValue(VF_RESULT_SUCCESSFUL, false);
		resultDataRecord.setValue(VF_RESULT_ERROR, messageString);
		startOutage(messageString);
	}

	/**
	 * Clears the failure state by marking success and finishing any open outage.
	 */
	public void goOnline(DataRecord resultDataRecord) {
		resultDataRecord.setValue(VF_RESULT_SUCCESSFUL, true);
		finishOutage();
	}
}
