/*
 * Checks a WMI query for the computer name two ways: testBasicAndLong drives the j-Interop DCOM
 * calls by hand (locator, ConnectServer, ExecQuery, enumerator, property read), while the other
 * tests run the same query through WmiProxy. Each expects exactly one Win32_ComputerSystem result
 * with a fixed host name, so all of them depend on reachable hosts and valid credentials.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;

import java.net.UnknownHostException;
import java.util.List;
import java.util.logging.Level;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIClsid;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class WmiStartingTests {
  /**
   * Used both as the DCOM target host and as the server argument of ConnectServer.
   */
  private static final String ADDRESS = "192.168.1.124";

  /**
   * Runs before each test: lowers j-Interop logging to warnings and turns on its automatic
   * registration.
   */
  @Before
  public void setUp() {
    JISystem.getLogger().setLevel(Level.WARNING);
    JISystem.setAutoRegisteration(true);
  }

  @Test
  public void testBasicAndLong() throws UnknownHostException, JIException {
    JISession session = JISession.createSession("", "User", "<password3>");
    try {
      JISystem.getLogger().setLevel(Level.WARNING);
      JISystem.setAutoRegisteration(true);

      JIComServer comServer = new JIComServer(JIClsid.valueOf("76A64158-CB41-11D1-8B02-00600806D9B6"), ADDRESS, session);
      // Creates the instance at ADDRESS, then queries its dispatch interface and narrows it to
      // IJIDispatch so methods can be called by name.
      IJIDispatch wbemLocator = (IJIDispatch) JIObjectFactory.narrowObject(comServer.createInstance().queryInterface("00020400-0000-0000-c000-000000000046"));

      // Server and namespace come first; OPTIONAL_PARAM placeholders leave the other arguments at
      // their defaults, and the Integer 0 fills the seventh slot.
      Object[] params = new Object[] { new JIString(ADDRESS), new JIString("ROOT\\CIMV2"), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
          JIVariant.OPTIONAL_PARAM(), new Integer(0), JIVariant.OPTIONAL_PARAM() };
      // callMethodA returns a JIVariant array whose first element wraps the returned services
      // object.
      IJIDispatch wbemServices = (IJIDispatch) JIObjectFactory.narrowObject(wbemLocator.callMethodA("ConnectServer", params)[0].getObjectAsComObject());

      int RETURN_IMMEDIATE = 0x00000010;
      int FORWARD_ONLY = 0x00000020;

      // The combined flags are 0x10 | 0x20 = 0x30 (48), passed as the third argument after an
      // optional placeholder.
      params = new Object[] { new JIString("select Name from Win32_ComputerSystem"), JIVariant.OPTIONAL_PARAM(), new JIVariant(FORWARD_ONLY | RETURN_IMMEDIATE) };

      JIVariant[] servicesSet = wbemServices.callMethodA("ExecQuery", params);

      // The call returns one variant holding the whole result set, not one variant per row.
      Assert.assertEquals("Incorrect number of services", 1, servicesSet.length);

      IJIDispatch wbemObjectSet = (IJIDispatch) JIObjectFactory.narrowObject(servicesSet[0].getObjectAsComObject());
      // The object set is not indexed directly; its _NewEnum property yields an enumerator that is
      // queried for IEnumVARIANT and narrowed to IJIEnumVariant.
      JIVariant newEnumvariant = wbemObjectSet.get("_NewEnum");
      IJIComObject enumComObject = newEnumvariant.getObjectAsComObject();
      IJIEnumVariant enumVariant = (IJIEnumVariant) JIObjectFactory.narrowObject(enumComObject.queryInterface("00020404-0000-0000-C000-000000000046"));

      // next(1) fetches at most one element; its first slot is a JIArray whose JIVariant array
      // must hold exactly that one object.
      Object[] elements = enumVariant.next(1);
      JIArray aJIArray = (JIArray) elements[0];
      JIVariant[] array = (JIVariant[]) aJIArray.getArrayInstance();
      Assert.assertEquals("Incorrect number of requested objects", 1, array.length);
    
      JIVariant variant = array[0];
      IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(variant.getObjectAsComObject());
      // Reads the Name property with an Integer 0 argument; the value is unwrapped through
      // getObjectAsString().getString() before comparison.
      JIVariant[] names = wbemObjectDispatch.get("Name", new Object[] { new Integer(0) });
    
      Assert.assertEquals("Incorrect number of object names", 1, names.length);
      Assert.assertEquals("Incorrect name", "host-a.example", names[0].getObjectAsString().getString());
    } finally {
      // Destroys the DCOM session and its connections whether the test passes or fails.
      JISession.destroySession(session);
    }
  }

  @Test
  public void testShorter() throws Exception {
    // Same query through WmiProxy, which hides the session, locator and enumeration steps; here a
    // domain is passed.
    WmiProxy wmiProxy = new WmiProxy(ADDRESS, "domain-a.example", "User", "<password3>", "ROOT\\CIMV2", 500000);
    
    wmiProxy.connect();
    Assert.assertTrue("Locator must be connected", wmiProxy.isConnected());
    
    List<SWbemObject> results = wmiProxy.executeQuery("select Name from Win32_ComputerSystem");
    Assert.assertEquals("Incorrect number of results", 1, results.size());
    SWbemObject sWbemObject = results.get(0);
    Assert.assertEquals("Incorrect name", "host-a.example", sWbemObject.getName());
  }

  @Test
  public void testShorterAtChaetal() throws Exception {
    WmiProxy wmiProxy = new WmiProxy("192.168.1.100", "", "dcom", "<password>", "ROOT\\CIMV2", 500000);
    
    wmiProxy.connect();
    Assert.assertTrue("Locator must be connected", wmiProxy.isConnected());
    
    List<SWbemObject> results = wmiProxy.executeQuery("select Name from Win32_ComputerSystem");
    Assert.assertEquals("Incorrect number of results", 1, results.size());
    SWbemObject sWbemObject = results.get(0);
    Assert.assertEquals("Incorrect name", "host-b.example", sWbemObject.getName());
  }

}
