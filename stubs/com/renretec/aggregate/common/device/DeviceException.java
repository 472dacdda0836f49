// Stand-in for the host server's device failure, a checked exception unrelated to ContextException.
package com.renretec.aggregate.common.device;

public class DeviceException extends Exception {
  public DeviceException(String message) {
    super(message);
  }

  public DeviceException(Throwable cause) {
    super(cause);
  }

  public DeviceException(String message, Throwable cause) {
    super(message, cause);
  }
}
