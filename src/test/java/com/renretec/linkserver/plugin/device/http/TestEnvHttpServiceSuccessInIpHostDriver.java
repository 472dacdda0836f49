/*
 * Runs the inherited success tests with isAlone false, keeping the settings in a separate
 * "httpSettings" variable instead of "connectionProperties".
 */
package com.renretec.linkserver.plugin.device.http;

import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestEnvHttpServiceSuccessInIpHostDriver extends HttpServiceSuccessTestCase {

  static final String SETTINGS_VARIABLE_NAME_IN_IP_HOST = "httpSettings";

  public TestEnvHttpServiceSuccessInIpHostDriver() throws Exception {
  }
  
  @Override
  public HttpServiceDefinition createServiceDefinition() {
    return new HttpServiceDefinition(SETTINGS_VARIABLE_NAME_IN_IP_HOST, false);
  }
  
}
