package com.renretec.linkserver.plugin.device.ip.ldap;

import com.renretec.aggregate.common.datatable.DataRecord;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import org.apache.log4j.Logger;

public class LdapServer
{
	private String address;
	private Integer port;
	private String userName;
	private String password;
	private String ldapUrl;
	private InitialLdapContext ldapContext;
	private long timeout;
	
	/**
	 * Takes port, userName, password and timeout from the record fields of those names; the host
	 * comes separately, as LdapService passes it from connectionProperties.
	 */
	public LdapServer(String host, DataRecord connectionRecord)
	{
		this(host, connectionRecord.getInt("port"),
				connectionRecord.getString("userName"),
				connectionRecord.getString("password"), connectionRecord.getLong("timeout"));
	}

	public LdapServer(String address, int port, String userName, String password, long timeout)
	{
		this.address = address;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.timeout = timeout;
		this.ldapUrl = new StringBuilder("ldap://").append(this.address).append(":").append(this.port).toString();
	}

	public void connect() throws NamingException
	{
		// The bind happens here, so wrong credentials or an unreachable host surface as a
		// NamingException from this call; each call stores a new context in the field.
		ldapContext = new InitialLdapContext(buildEnvironment(), null);
	}

	public void disconnect()
	{
		// With no context this does nothing, and close failures are only logged, so callers can
		// use it in cleanup paths.
		if (ldapContext == null)
			return;

		try
		{
			ldapContext.close();
		}
		catch (Exception ex)
		{
			Logger.getLogger("ag.device.ip").debug(new StringBuilder("Error while closing LDAP context ").append(ldapUrl).toString(), ex);
		}
	}

	public boolean isConnected()
	{
		if (ldapContext == null)
			return false;

		try
		{
			// Reading the schema of the empty name goes through the live context; any
			// NamingException, for example from a failed or closed context, reports not connected.
			DirContext result = ldapContext.getSchema("");

			if (result != null)
			{
				// The schema context shares the connection, which stays open until both are closed.
				result.close();
				return true;
			}
			else
				return false;
		}
		catch (NamingException ex)
		{
			return false;
		}
	}

	NamingEnumeration<SearchResult> search(String name, String filter)
			throws NamingException
	{
		// Both branches list the direct children of name; with a null or empty filter, null
		// matching attributes match every child.
		if ((filter != null) && (!filter.equals("")))
			return ldapContext.search(name, filter, null);
		else
		{
			return ldapContext.search(name, null);
		}
	}

	private Hashtable buildEnvironment()
	{
		Hashtable environment = new Hashtable();
		// The JDK's LDAP provider with simple authentication, which sends the name and password as
		// given.
		environment.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put("java.naming.security.authentication", "simple");
		// With no user name the bind is anonymous
		if (userName != null)
			environment.put("java.naming.security.principal", userName);
		if (password != null)
			environment.put("java.naming.security.credentials", password);
		environment.put("java.naming.provider.url", ldapUrl);
		// Both timeouts are in milliseconds, so 1000 means one second.
		environment.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeout));
		// JDK 17 waits for the bind reply by the connect timeout, not the read timeout.
		environment.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeout));

		return environment;
	}
	
	public String getUrl()
	{
		return ldapUrl;
	}

}
