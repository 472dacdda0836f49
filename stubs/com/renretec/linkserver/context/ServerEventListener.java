// Stand-in for the host server's event listener base.
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;

public abstract class ServerEventListener implements ContextEventListener {
  @Override
  public abstract void handle(Event event) throws EventHandlingException;
}
