/*
 * Integration tests for WmiProxy connections to fixed hosts: each test builds a proxy, calls
 * connect and checks isConnected, and the last one expects a WmiException for a wrong password and
 * a proxy left disconnected.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import jcifs.Config;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class SWbemLocatorConnectionTests extends JInteropTestCase {

  @Test
  public void testSuccefullToRedLaptop() throws Exception {
    WmiProxy locator = new WmiProxy("192.168.1.124", "", "User", "<password3>", "ROOT\\CIMV2", 500000);
    locator.connect();
    Assert.assertTrue(locator.isConnected());
  }
  
  @Test
  public void testSuccefullToChaetal() throws Exception {
    // jcifs Config properties are static and process-wide, so these two settings stay in effect
    // for any test that runs after this one in the same JVM.
    Config.setProperty("jcifs.smb.client.useExtendedSecurity", "false");
    Config.setProperty("jcifs.smb.lmCompatibility", "0");
    WmiProxy locator = new WmiProxy("192.168.1.100", "", "dcom", "<password>", "ROOT\\CIMV2", 500000);
    locator.connect();
    Assert.assertTrue(locator.isConnected());
  }

  @Ignore
  @Test
  public void testSuccefullToWindows2008() throws Exception {
    Config.setProperty("jcifs.smb.client.useExtendedSecurity", "false");
    Config.setProperty("jcifs.smb.lmCompatibility", "0");
    WmiProxy locator = new WmiProxy("192.168.1.69", "domain-b.example", "testuser", "<password2>", "ROOT\\CIMV2", 500000);
    locator.connect();
    Assert.assertTrue(locator.isConnected());
  }

  @Test
  public void testUnsuccefullByIncorrectPassword() throws Exception {
    // Set only when connect throws WmiException; any other exception propagates and fails the test
    // instead.
    boolean expectedExceptionOccured = false;
    WmiProxy locator = new WmiProxy("192.168.1.124", "", "User", "admin1", "ROOT\\CIMV2", 500000);
    try {
      locator.connect();
    } catch (WmiException ex) {
      expectedExceptionOccured = true;
    }
    Assert.assertTrue("JIException expected", expectedExceptionOccured);
    Assert.assertFalse(locator.isConnected());
  }
}
