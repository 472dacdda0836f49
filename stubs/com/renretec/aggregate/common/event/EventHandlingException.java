// Stand-in for the host server's event handling exception.
package com.renretec.aggregate.common.event;

public class EventHandlingException extends Exception {
  public EventHandlingException(String message) {
    super(message);
  }

  public EventHandlingException(String message, Throwable cause) {
    super(message, cause);
  }
}
