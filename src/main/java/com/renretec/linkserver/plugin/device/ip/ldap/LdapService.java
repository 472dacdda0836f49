/*
 * Runs the LDAP check for a device and publishes it as the "ldap" variable. When the service is
 * enabled, readVariableDefinitionsWithHandlers offers that variable. readVariableValue calls
 * execute() for it and starts or ends an outage from the result. execute() reads the host address
 * from connectionProperties and port, credentials, timeout, search context and filter from
 * ldapSettings. It then connects through LdapServer, collects the names of the search results into
 * a nested table and always returns a one-row table. That row holds either the names or an error
 * message naming the last stage reached.
 */
package com.renretec.linkserver.plugin.device.ip.ldap;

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

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class LdapService extends SimpleService
{

	/**
	 * Row format of the nested result table: one string column per found entry name.
	 */
	public static TableFormat VFT_QUERY_RESULT = new TableFormat();

	public static final String VF_RESULT = "ldapResult";

	public static final String VF_QUERY_RESULT_STRING = "ldapQueryResultString";

	public static TableFormat VFT_RESULT;

	public static TableFormat VFT_RESULT_DETAILS;

	static
	{
		VFT_QUERY_RESULT.addField(FieldFormat.create(VF_QUERY_RESULT_STRING, FieldFormat.STRING_FIELD,
				Lres.get().getString("ldapResultString")));

		// The result table holds exactly one row: minimum and maximum are both 1.
		VFT_RESULT = new TableFormat(1, 1);
		VFT_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
		// The nested result field defaults to an empty table in VFT_QUERY_RESULT, which execute()
		// fills.
		VFT_RESULT.addField(FieldFormat.create(VF_RESULT, FieldFormat.TABLE_FIELD, Lres.get().getString("ldapResult"),
				new DataTable(VFT_QUERY_RESULT, false)));
		VFT_RESULT.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
		// A row names itself by the localized "ok" text while error is null, and by the error text
		// otherwise.
		VFT_RESULT.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{"
				+ "error" + "}"));
	}

	public LdapService(DeviceContext deviceContext, ServiceDefinition serviceDefinition)
	{
		super(deviceContext, serviceDefinition);
	}

	public String getEnabledFieldName()
	{
		return "enabled";
	}

	public String getServiceVariableName()
	{
		return LdapServiceDefinition.V_SETTINGS;
	}

	@Override
	public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
	{
		// A disabled service publishes no variable, so no ldap result is offered for the device.
		if (!isEnabled())
			return Collections.emptyList();

		// Readable but not writable, placed in the "remote" group.
		VariableDefinition vd = new VariableDefinition(LdapServiceDefinition.V_LDAP, VFT_RESULT, true, false, Lres.get().getString("ldap"), "remote");

		vd.setHelpId("ls_drivers_ip_host_ldap_results");

		return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
	}

	@Override
	public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
	{
		// Only the ldap variable is served here; any other name yields null.
		if (!vd.getName().equals(LdapServiceDefinition.V_LDAP))
			return null;

		DataTable dt = execute();

		// The successful flag decides the outage state, and on failure the error text is the
		// outage reason.
		if (dt.rec().getBoolean("successful"))
			finishOutage();
		else
			startOutage(dt.rec().getString("error"));
		return dt;
	}

	public DataTable execute()
	{
		DataTable dt = new DataTable(VFT_RESULT);
		DataRecord rec = dt.addRecord();

		// Starts as false, so every path that fails before the end leaves the check marked
		// unsuccessful.
		rec.setValue("successful", Boolean.valueOf(false));

		// Holds the localized name of the step in progress. For example, a failed bind gives
		// "<ldapStageError> <stageConnecting>: <exception message>".
		String stage = "";
		LdapServer server = null;
		try
		{
			stage = Lres.get().getString("stageGettingParameters");

			DataTable connectionProperties = getDeviceContext().getVariable("connectionProperties", LinkServer.getCallerController());

			String address = connectionProperties.rec().getString("address");

			DataTable settings = getDeviceContext().getVariable(LdapServiceDefinition.V_SETTINGS, LinkServer.getCallerController());

			String filter = settings.rec().getString(LdapServiceDefinition.VF_SETTINGS_LDAP_FILTER);

			String context = settings.rec().getString(LdapServiceDefinition.VF_SETTINGS_LDAP_CONTEXT);

			stage = Lres.get().getString("stageConnecting");

			Logger.getLogger("ag.device.ip").debug(new StringBuilder("LDAP connecting: ").append(address).toString());

			// Address from connectionProperties; port, user, password and timeout from the
			// settings row.
			server = new LdapServer(address, settings.rec());
			server.connect();
			// connect() already throws if the bind fails; this also rejects a context that fails
			// the schema probe.
			if (!server.isConnected())
			{
				throw new IOException(Lres.get().getString("unableToConnect"));
			}

			stage = Lres.get().getString("stageSearching");

			// Searches the configured context with the configured filter; an empty filter lists
			// every child.
			NamingEnumeration<SearchResult> results = server.search(context, filter);

			// Fills the nested table taken from the record, which starts as the field's empty
			// default.
			DataTable result = rec.getDataTable(VF_RESULT);

			while (results.hasMore())
			{
				// Each hit adds one row holding the name from its SearchResult.
				result.addRecord().addString(results.nextElement().getName());
			}

			rec.setValue(VF_RESULT, result);

			stage = Lres.get().getString("stageDisconnecting");

			server.disconnect();

			// Set only after every step, including disconnecting, has passed.
			rec.setValue("successful", Boolean.valueOf(true));

			Logger.getLogger("ag.device.ip").debug("Finished");
		}
		catch (Exception ex)
		{
			Logger.getLogger("ag.device.ip").debug("Exception while monitoring LDAP", ex);
			// Any exception, checked or not, turns into a failed result instead of propagating to
			// readVariableValue.
			rec.setValue("successful", Boolean.valueOf(false));
			rec.setValue("error",
					new StringBuilder().append(Lres.get().getString("ldapStageError")).append(" ").append(stage).append(": ").append(ex.getMessage()).toString());
		}
		finally
		{
			// A check that failed after connecting still holds the context open.
			if (server != null)
				server.disconnect();
		}

		return dt;
	}
}
