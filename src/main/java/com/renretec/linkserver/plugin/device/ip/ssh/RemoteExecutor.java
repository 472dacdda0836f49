package com.renretec.linkserver.plugin.device.ip.ssh;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.plugin.device.ip.Lres;

/**
 * Makes remote script execution over SSH available server-wide, as a function of the root
 * context: the input is one RemoteScript parameter record, the output its result.
 */
public class RemoteExecutor
{
  public static final String F_EXECUTE_REMOTE_SCRIPT = "executeRemoteScript";

  public static void install(ContextManager contextManager, CallerController callerController)
  {
    FunctionDefinition fd = new FunctionDefinition(F_EXECUTE_REMOTE_SCRIPT, RemoteScript.getInputFormat(), RemoteScript.getOutputFormat(), Lres.get().getString("executeRemoteScript"));
    fd.setImplementation((con, def, caller, request, parameters) -> new RemoteScript(parameters).execute());
    ((ServerContext) contextManager.getRoot()).addFunctionDefinition(fd);
  }
}
