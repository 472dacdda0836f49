package com.renretec.linkserver.plugin.device.ip.ldap;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.startsWith;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.device.ip.OpenConnections;
import com.renretec.linkserver.tests.DriverTestCase;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * The LDAP check of an IP host device at 127.0.0.1, read by a synchronization against a loopback
 * directory.
 */
public class TestLdapInDriver extends DriverTestCase
{
  private InMemoryDirectoryServer directory;
  private DefaultDeviceContext device;

  @Override
  public void setUp() throws Exception
  {
    super.setUp();
    directory = LdapDirectory.start();
    device = setUpDriver("com.renretec.linkserver.plugin.device.ip");
    device.setVariable("connectionProperties", getCaller(), DataTable.parse(device.getVariableDefinition("connectionProperties").getFormat(), "[address=127.0.0.1]"));
  }

  @Override
  public void tearDown() throws Exception
  {
    super.tearDown();
    directory.shutDown(true);
  }

  private DataRecord read(String password, String filter) throws Exception
  {
    // The commas inside the DNs are escaped so that the settings parser does not split them as
    // field separators.
    String settings = "[enabled=true, port=" + directory.getListenPort() + ", userName=cn=test\\,dc=corp\\,dc=example, password=" + password
        + ", timeout=2000, ldapContext=dc=corp\\,dc=example, ldapFilter=" + filter + "]";
    device.setVariable("ldapSettings", getCaller(), DataTable.parse(device.getVariableDefinition("ldapSettings").getFormat(), settings));
    device.synchronize(SynchronizationParameters.full());
    return device.getVariable("ldap", getCaller()).rec();
  }

  public void testOneRowPerEntryFound() throws Exception
  {
    // With base dc=corp,dc=example, (ou=*) matches only the Domain Controllers entry, so exactly
    // one row is expected.
    DataRecord ldap = read(LdapDirectory.PASSWORD, "(ou=*)");

    assertTrue(ldap.getBoolean("successful"));
    assertNull(ldap.getString("error"));
    DataTable result = ldap.getDataTable("ldapResult");
    assertEquals(1, result.getRecordCount());
    // The row holds the relative name ou=Domain Controllers, not the full DN.
    assertEquals("ou=Domain Controllers", result.rec().getString("ldapQueryResultString"));
    assertTrue(device.isOnline());
  }

  public void testBadPasswordFailsAtConnecting() throws Exception
  {
    // The bind fails before any search runs, so the stage is connecting; LDAP result code 49 is
    // invalid credentials, and the filter is never used.
    DataRecord ldap = read("wrong", "");

    assertFalse(ldap.getBoolean("successful"));
    assertThat(ldap.getString("error"), startsWith("LDAP check failed at stage connecting: [LDAP: error code 49"));
    assertEquals(0, ldap.getDataTable("ldapResult").getRecordCount());
    assertFalse(device.isOnline());
  }

  /**
   * A good read and a read whose search fails leave no connection open.
   */
  public void testReadsLeaveNoConnectionOpen() throws Exception
  {
    assertTrue(read(LdapDirectory.PASSWORD, "(ou=*)").getBoolean("successful"));
    assertEquals(0, OpenConnections.to(directory.getListenPort()));

    // An unbalanced filter gets past the bind and fails at the searching stage, and even then the
    // connection must be closed.
    DataRecord ldap = read(LdapDirectory.PASSWORD, "(ou");

    assertThat(ldap.getString("error"), startsWith("LDAP check failed at stage searching: "));
    assertEquals(0, OpenConnections.to(directory.getListenPort()));
  }
}
