/*
 * Runs the inherited connect-then-read test with isAlone true, under the "connectionProperties"
 * settings name, and requires it to fail.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.device.DeviceException;

import org.junit.Test;

public class TestEnvHttpServiceFailureInHttpDriver extends HttpServiceFailureTestCase {

  static final String SETTINGS_VARIABLE_NAME_IN_HTTP = "connectionProperties";
  
  public TestEnvHttpServiceFailureInHttpDriver() throws Exception {
  }
  
  @Override
  public HttpServiceDefinition createServiceDefinition() {
    return new HttpServiceDefinition(SETTINGS_VARIABLE_NAME_IN_HTTP, true);
  }
  
  @Override
  @Test
  public void testConnectThenReadResult() throws Exception {
    // Passes only if the inherited test throws DeviceException and the service is then not
    // connected; any other exception propagates and fails the test.
    boolean exceptionRaised = false;
    try {
      super.testConnectThenReadResult();
    } catch (DeviceException ex) {
      exceptionRaised = true;
    }
    assertTrue("DeviceException was not thrown", exceptionRaised);
    assertFalse("Service is connected", service.isConnected());
  }
  
}
