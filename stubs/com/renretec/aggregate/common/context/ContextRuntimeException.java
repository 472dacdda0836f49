// Stand-in for the host server's unchecked context exception.
package com.renretec.aggregate.common.context;

public class ContextRuntimeException extends RuntimeException {
  public ContextRuntimeException(String message) {
    super(message);
  }

  public ContextRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  public ContextRuntimeException(Throwable cause) {
    super(cause);
  }
}
