/*
 * Manual driver that connects once, then loops: requests root classes, each default asset class
 * and all services and printers, then pauses and resumes the printer named test, sleeping 10 ms
 * per round.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.linkserver.plugin.device.wmi.WmiService;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemMethod;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

public class WmiSandbox {

  public static void main(String... args) throws Exception {
    WmiProxy proxy = new WmiProxy("192.168.1.100", "", "dcom", "<password>", "ROOT\\CIMV2", 500000);
    proxy.connect();

    // Never exits on its own; an exception from any request ends main, since main declares throws
    // Exception.
    while (true) {
      proxy.requestRootClasses();

      for (String each : WmiService.ENABLED_BY_DEFAULT_ASSETS) {
        proxy.requestClass(each);
      }

      proxy.requestAllInstancesOf("Win32_Service");
      proxy.requestAllInstancesOf("Win32_Printer");

      WmiObject testPrinter = proxy.requestFirstInstanceOfWhere("Win32_Printer", "Name = \"test\"");

      SWbemMethod methodPause = testPrinter.getMethod("Pause");
      // The in-parameters come from the method metadata read off the instance, and its path
      // selects the object that receives the call.
      proxy.executeMethod(testPrinter.getPath(), "Pause", methodPause.getInParameters(), null);

      SWbemMethod methodResume = testPrinter.getMethod("Resume");
      proxy.executeMethod(testPrinter.getPath(), "Resume", methodResume.getInParameters(), null);

      Thread.sleep(10);
    }
  }
}
