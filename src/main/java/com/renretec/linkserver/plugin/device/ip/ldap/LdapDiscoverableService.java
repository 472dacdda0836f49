/*
 * Probes an address for an LDAP server with one settings row at a time, as the shared
 * multi-settings discovery calls it. Each probe builds a server from the address and the row,
 * connects, and reports the row as the discovery result only when the connection holds.
 */
package com.renretec.linkserver.plugin.device.ip.ldap;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;

import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Finds an LDAP server by binding with each settings row.
 */
public class LdapDiscoverableService extends MultiSettingsDiscoverableService
{
	public LdapDiscoverableService(DataTable connectionProperties)
	{
		super(connectionProperties);
	}

	@Override
	public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String address, long timeout, int triesCount, DataRecord connectionProperties)
	{
		LdapServer server = new LdapServer(address, connectionProperties);
		try
		{
			server.connect();
			// Returns null, not an empty list, to tell the caller this row failed.
			return server.isConnected() ? Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, connectionProperties)) : null;
		}
		catch (NamingException ex)
		{
			// A bind failure counts as no server at this address for this row; it is logged only
			// at debug, and the next row may still succeed.
			Logger.getLogger("ag.device.ip").debug("No LDAP server at " + address + ": " + ex.getMessage(), ex);
			return null;
		}
		finally
		{
			// Runs after the return value is built, so even a successful probe leaves no open
			// connection.
			server.disconnect();
		}
	}
}
