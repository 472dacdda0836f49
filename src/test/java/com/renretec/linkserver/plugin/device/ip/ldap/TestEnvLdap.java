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
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;

/**
 * These tests run against a directory started on loopback, with one user and authentication
 * required for searches.
 */
public class TestEnvLdap
{

	public static final String USER = "cn=test,dc=corp,dc=example";

	private static InMemoryDirectoryServer directory;

	private LdapServer server;

	/**
	 * A directory on an ephemeral port of 127.0.0.1 with USER and exactly one entry under
	 * ou=Domain Controllers,dc=corp,dc=example.
	 */
	public static InMemoryDirectoryServer startDirectory() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=corp,dc=example");
		config.addAdditionalBindCredentials(USER, "<password>");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		config.setAuthenticationRequiredOperationTypes(OperationType.SEARCH, OperationType.COMPARE);
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
		ds.add("dn: dc=corp,dc=example", "objectClass: domain", "dc: corp");
		ds.add("dn: ou=Domain Controllers,dc=corp,dc=example", "objectClass: organizationalUnit", "ou: Domain Controllers");
		ds.add("dn: cn=dc1,ou=Domain Controllers,dc=corp,dc=example", "objectClass: device", "cn: dc1");
		ds.startListening();
		return ds;
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		directory = startDirectory();
	}

	@AfterClass
	public static void stopServer()
	{
		directory.shutDown(true);
	}

	@Before
	public void setUp() throws NamingException
	{
		server = new LdapServer("127.0.0.1", directory.getListenPort(), USER, "<password>", 1000);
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
		// The message must read "LDAP response read timed out, timeout used: 1 ms."
		long timeout = 1L;
		Exception exception = null;

		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			LdapServer tooSlowServer = new LdapServer("127.0.0.1", silent.getLocalPort(), USER, "<password>", timeout);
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
