// Stand-in for the host server's server-side context, which also takes definitions and actions.
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.linkserver.action.ServerActionDefinition;

import java.util.List;

public interface ServerContext extends Context {
  void addEventDefinition(EventDefinition def);

  void addFunctionDefinition(FunctionDefinition def);

  void addActionDefinition(ServerActionDefinition def);

  ServerActionDefinition getActionDefinition(String name);

  List<ServerActionDefinition> getActionDefinitions();
}
