package com.renretec.linkserver.plugin.device.ip.ldap;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;

/**
 * A directory for tests on an ephemeral port of 127.0.0.1: USER with PASSWORD, authentication
 * required for searches, and exactly one entry under ou=Domain Controllers,dc=corp,dc=example.
 */
public class LdapDirectory
{
	public static final String USER = "cn=test,dc=corp,dc=example";

	public static final String PASSWORD = "<password>";

	public static InMemoryDirectoryServer start() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=corp,dc=example");
		// USER becomes a bindable DN with PASSWORD, in addition to the server's own credentials.
		config.addAdditionalBindCredentials(USER, PASSWORD);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		// Searches and compares need a successful bind, so a failed bind can never list entries.
		config.setAuthenticationRequiredOperationTypes(OperationType.SEARCH, OperationType.COMPARE);
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
		// Entries are added parent first, because LDAP rejects an entry whose parent does not
		// exist yet.
		ds.add("dn: dc=corp,dc=example", "objectClass: domain", "dc: corp");
		ds.add("dn: ou=Domain Controllers,dc=corp,dc=example", "objectClass: organizationalUnit", "ou: Domain Controllers");
		// dc1 has no ou attribute, so a filter of (ou=*) matches only the organizational unit
		// above it.
		ds.add("dn: cn=dc1,ou=Domain Controllers,dc=corp,dc=example", "objectClass: device", "cn: dc1");
		ds.startListening();
		return ds;
	}
}
