/*
 * Publishes an IMAP folder check as one device variable, "imap", which exists only while the
 * service is enabled. Each read fetches the current imapSettings, builds an
 * ImapDiscoverableService from them and reads the device address. It then ends or starts an outage
 * according to the successful flag in the result.
 */
package com.renretec.linkserver.plugin.device.ip.email.imap;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.email.EmailHelper;

import java.util.Collections;
import java.util.List;

public class ImapService extends SimpleService
{
	public ImapService(DeviceContext aDeviceContext,
			ServiceDefinition aServiceDefinition)
	{
		super(aDeviceContext, aServiceDefinition);
	}

	public String getEnabledFieldName()
	{
		return "enabled";
	}

	public String getServiceVariableName()
	{
		return "imapSettings";
	}

	@Override
	public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers()
			throws ContextException, DeviceException
	{
		// A disabled service contributes no variable definitions at all.
		if (!isEnabled())
			return Collections.emptyList();

		VariableDefinition vd = new VariableDefinition("imap",
				EmailHelper.VFT_MAIL_FOLDER_INFO, true, false,
				Lres.get().getString("imapServer"), "remote");

		vd.setHelpId("ls_drivers_ip_host_imap_results");
		
		return Collections
				.singletonList(new VariableDefinitionWithSynchronizationHandler(
						vd, createSynchronizationHandler()));
	}

	@Override
	public DataTable readVariableValue(VariableDefinition vd, boolean fallback)
			throws ContextException, DeviceException, DisconnectionException
	{
		// Any other variable name is not handled here and yields null.
		if (!vd.getName().equals("imap"))
		{
			return null;
		}
		
		// The settings are fetched fresh on every read, so edited settings apply at the next read
		// without recreating the service.
		DataTable settings = getDeviceContext().getVariable("imapSettings",
				LinkServer.getCallerController());

		ImapDiscoverableService service = new ImapDiscoverableService(settings);

		DataTable dt = service.readImapVariableValue(getAddress());
		
		// Outage state follows each read: a success ends a running outage, and a failure starts
		// one with the error text as its reason.
		if (dt.rec().getBoolean("successful"))
			finishOutage();
		else
			startOutage(dt.rec().getString("error"));
		
		return dt;
	}

}
