// Stand-in for the host server's test helpers.
package com.renretec.aggregate.common.tests;

public class TestUtils {
  /**
   * Checks the condition every period milliseconds until it holds (true) or the timeout passes (false).
   */
  public static boolean wait(long timeout, long period, Condition condition) {
    long end = System.currentTimeMillis() + timeout;
    while(!condition.check()) {
      if(System.currentTimeMillis() >= end) {
        return false;
      }
      try {
        Thread.sleep(period);
      } catch(InterruptedException ex) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }
}
