// Stand-in for the host server's event listener.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;

public interface ContextEventListener {
  void handle(Event event) throws EventHandlingException;
}
