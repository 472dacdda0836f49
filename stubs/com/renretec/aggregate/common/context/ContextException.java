// Stand-in for the host server's context exception.
package com.renretec.aggregate.common.context;

public class ContextException extends Exception {
  public ContextException(String message) {
    super(message);
  }

  public ContextException(String message, Throwable cause) {
    super(message, cause);
  }

  public ContextException(Throwable cause) {
    super(cause);
  }
}
