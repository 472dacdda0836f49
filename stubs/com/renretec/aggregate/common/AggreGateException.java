// Stand-in for the host server's base checked exception.
package com.renretec.aggregate.common;

public class AggreGateException extends Exception {
  public AggreGateException(String message) {
    super(message);
  }

  public AggreGateException(String message, Throwable cause) {
    super(message, cause);
  }
}
