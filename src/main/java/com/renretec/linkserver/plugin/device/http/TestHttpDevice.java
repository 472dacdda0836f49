/*
 * Integration test of the HTTP driver against a fixed remote address. setUp loads the driver, sets
 * the address in "connectionProperties", connects and starts synchronization, and tearDown stops
 * it. One test reads the result variable, and another breaks the port and timeout to force a
 * failed connect.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.tests.DriverTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestHttpDevice extends DriverTestCase {
  
  private final static String DEVICE_ADDRESS = "www.vendor.example";
  
  private final static int BAD_PORT = 81;

  @Before
  @Override
  public void setUp() throws Exception {
    super.setUp();
    setUpDriver("com.renretec.linkserver.plugin.device.http");
    setProperties();
    getDriver().connect();
    startSync(true);
  }

  @After
  public void tearDown() throws DeviceException {
    stopSync();
  }

  @Test
  public void testIsConnected() {
    assertTrue(getDriver().isConnected());
  }
  
  @Test
  public void testDoesNotRaiseExceptionsWhenSucceeded() throws Exception {
    VariableDefinition vd = new VariableDefinition(HttpServiceDefinition.V_HTTP, HttpService.VFT_HTTP_RESULT, true, false, Lres.get().getString("httpServer"), "remote");
    DataTable result = getDriver().readVariableValue(vd);
    
    assertNotNull(result);
    assertTrue(result.rec().getBoolean("successful"));
    // Expects reply code 301 from the configured address, with successful still true.
    assertEquals(new Integer(301), result.rec().getInt("replyCode"));
  }
  
  @Test
  public void testRaisesDeviceExceptionInStartSynchronizationWhenUnableToConnect() throws Exception {
    // Stops the synchronization that setUp started before any setting is changed.
    stopSync();
    
    changeHttpSetting(HttpServiceDefinition.VF_HTTP_SETTINGS_PORT, BAD_PORT);
    // A timeout of 500, against the default of 10000, keeps the failing connect on port 81 short.
    changeHttpSetting(HttpServiceDefinition.VF_HTTP_SETTINGS_TIMEOUT, 500);
    // Tells the driver that the settings variable changed before synchronization is started again.
    getDriver().accessSettingUpdated("connectionProperties");
    
    boolean exceptionRaised = false;
    getDriver().startSynchronization();
    
    // Only connect is inside the try, so the flag reflects a DeviceException from connect; one
    // thrown by startSynchronization would fail the test instead.
    try{
      getDriver().connect();
    }catch (DeviceException ex){
      exceptionRaised = true;
    }
    
    assertTrue(exceptionRaised);
    assertFalse(getDriver().isConnected());
  }
  
  /**
   * Reads the variable, edits its first record and writes the whole table back with setVariable;
   * changeHttpSetting follows the same steps for any field.
   */
  public void setProperties() throws ContextException {
    DataTable connProps =
    getContext().getVariable("connectionProperties", getContext().getContextManager().getCallerController());
    connProps.rec().setValue("address", DEVICE_ADDRESS);
    getContext().setVariable("connectionProperties", getContext().getContextManager().getCallerController(), connProps);
  }
  
  public void changeHttpSetting(String settingName, Object settingValue) throws ContextException {
    DataTable settings =
        getContext().getVariable("connectionProperties", getContext().getContextManager().getCallerController());
      settings.rec().setValue(settingName, settingValue);
      getContext().setVariable("connectionProperties", getContext().getContextManager().getCallerController(), settings);
  }
  
}
