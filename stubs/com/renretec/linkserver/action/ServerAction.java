// Stand-in for the host server's action: runs on a context for a caller, talking to the operator through a command processor.
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.ServerContext;

public abstract class ServerAction {
  private ServerActionDefinition actionDefinition;
  private ServerContext definingContext;
  private CallerController callerController;
  private ServerActionCommandProcessor processor;

  protected abstract ActionResult execute(ServerActionInput parameters) throws ContextException;

  public ActionResult run(ServerActionDefinition definition, ServerContext context, CallerController caller, ServerActionCommandProcessor commandProcessor) throws ContextException {
    return run(definition, context, caller, commandProcessor, new ServerActionInput());
  }

  public ActionResult run(ServerActionDefinition definition, ServerContext context, CallerController caller, ServerActionCommandProcessor commandProcessor, ServerActionInput input) throws ContextException {
    actionDefinition = definition;
    definingContext = context;
    callerController = caller;
    processor = commandProcessor;
    return execute(input);
  }

  public ServerActionDefinition getActionDefinition() {
    return actionDefinition;
  }

  public ServerContext getDefiningContext() {
    return definingContext;
  }

  public CallerController getCallerController() {
    return callerController;
  }

  public ServerActionCommandProcessor getProcessor() {
    return processor;
  }
}
