// Stand-in for the host server's lost-connection failure, a checked exception unrelated to DeviceException and ContextException.
package com.renretec.aggregate.common.device;

public class DisconnectionException extends Exception {
  public DisconnectionException(String message) {
    super(message);
  }

  public DisconnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
