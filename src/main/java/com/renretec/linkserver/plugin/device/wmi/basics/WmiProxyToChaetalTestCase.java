/*
 * Runs the inherited WmiProxyTestCase tests against one fixed host; the constructor fills the
 * inherited proxy field through createProxy.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

public class WmiProxyToChaetalTestCase extends WmiProxyTestCase {

  public WmiProxyToChaetalTestCase() {
    super();
    proxy = createProxy();
  }

  @Override
  protected WmiProxy createProxy() {
    return new WmiProxy("192.168.1.100", "", "dcom", "<password>", "ROOT\\CIMV2", 500000);
  }

}
