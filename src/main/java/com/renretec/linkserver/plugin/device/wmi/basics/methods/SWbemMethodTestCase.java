/*
 * Runs the inherited SWbemObjectTestCase tests from the methods package against one fixed host
 * supplied by the createProxy override.
 */
package com.renretec.linkserver.plugin.device.wmi.basics.methods;

import com.renretec.linkserver.plugin.device.wmi.basics.SWbemObjectTestCase;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

public class SWbemMethodTestCase extends SWbemObjectTestCase {

  public SWbemMethodTestCase() throws Exception {
    super();
  }

  @Override
  protected WmiProxy createProxy() {
    return new WmiProxy("192.168.1.100", "", "dcom", "<password>", "ROOT\\CIMV2", 500000);
  }
  
}
