package com.renretec.linkserver.plugin.device.ip.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

/**
 * These tests need a reachable LDAP server at the fixed address and working credentials. Without
 * that environment they fail.
 */
public class TestEnvLdap
{

	private LdapServer server;

	@Before
	public void setUp() throws NamingException
	{
		server = new LdapServer("192.168.1.69", 389, "test@corp.example", "<password>", 1000);
		server.connect();
	}

	@Test
	public void connectionTest() throws Exception
	{
		// Reconnects once if the connection made in setUp is no longer answering.
		if (!server.isConnected())
		{
			server.connect();
		}
		MatcherAssert.assertThat(new StringBuilder("Unable to connect to ").append(server.getUrl()).toString(), Boolean.valueOf(server.isConnected()),
				Matchers.is(Boolean.valueOf(true)));
	}

	@Test
	public void testUnableToConnectIfNoUserNameSpecified() throws Exception
	{
		// With empty credentials, connect() must not throw, but the schema probe must fail, so
		// isConnected() is false.
		server = new LdapServer("192.168.1.69", 389, "", "", 1000);
		server.connect();

		MatcherAssert.assertThat(Boolean.valueOf(server.isConnected()), Matchers.is(Boolean.valueOf(false)));
	}

	@Test
	public void searchTest() throws NamingException
	{
		// This context is expected to hold exactly one entry.
		NamingEnumeration<SearchResult> result = server.search("ou=Domain Controllers,dc=corp,dc=example", null);

		MatcherAssert.assertThat(Boolean.valueOf(result.hasMore()), Matchers.is(Boolean.valueOf(true)));

		SearchResult element = result.next();

		MatcherAssert.assertThat(element, Matchers.notNullValue());

		MatcherAssert.assertThat(Boolean.valueOf(result.hasMore()), Matchers.is(Boolean.valueOf(false)));
	}

	@Test
	public void testTimeout()
	{
		// 1 ms is too short for the bind, so connect() must throw. The message must read "LDAP
		// response read timed out, timeout used:1ms."
		long timeout = 1L;
		LdapServer tooSlowServer = new LdapServer("192.168.1.69", 389, "test@corp.example", "<password>", timeout);
		Exception exception = null;

		try
		{
			tooSlowServer.connect();
		}
		catch (NamingException ex)
		{
			exception = ex;
		}
		MatcherAssert.assertThat("Exception expected", exception, Matchers.is(Matchers.notNullValue()));

		MatcherAssert.assertThat(exception.getMessage(),
				Matchers.is(Matchers.equalTo(new StringBuilder("LDAP response read timed out, timeout used:").append(timeout).append("ms.").toString())));
	}
}
