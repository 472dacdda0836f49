package com.renretec.linkserver.plugin.device.ip.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * These tests run against a directory started on loopback, with one user and authentication
 * required for searches.
 */
public class TestEnvLdap
{

	private static InMemoryDirectoryServer directory;

	private LdapServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		directory = LdapDirectory.start();
	}

	@AfterClass
	public static void stopServer()
	{
		directory.shutDown(true);
	}

	@Before
	public void setUp() throws NamingException
	{
		server = new LdapServer("127.0.0.1", directory.getListenPort(), LdapDirectory.USER, LdapDirectory.PASSWORD, 1000);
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
		server = new LdapServer("127.0.0.1", directory.getListenPort(), "", "", 1000);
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
	public void testTimeout() throws IOException
	{
		// A server that accepts and never answers, so the bind times out and connect() must throw.
		// The message must read "LDAP response read timed out, timeout used: 200 ms." A shorter timeout can
		// expire during the loopback connect itself, which reports only the address.
		long timeout = 200L;
		Exception exception = null;

		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			LdapServer tooSlowServer = new LdapServer("127.0.0.1", silent.getLocalPort(), LdapDirectory.USER, LdapDirectory.PASSWORD, timeout);
			tooSlowServer.connect();
		}
		catch (NamingException ex)
		{
			exception = ex;
		}
		MatcherAssert.assertThat("Exception expected", exception, Matchers.is(Matchers.notNullValue()));

		MatcherAssert.assertThat(exception.getMessage(),
				Matchers.is(Matchers.equalTo(new StringBuilder("LDAP response read timed out, timeout used: ").append(timeout).append(" ms.").toString())));
	}
}
