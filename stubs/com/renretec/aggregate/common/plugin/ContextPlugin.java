// Stand-in for the host server's context plug-in interface.
package com.renretec.aggregate.common.plugin;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.server.ServerContext;

public interface ContextPlugin {
  String getId();

  String getDescription();

  void install(ContextManager cm) throws ContextException, PluginException;

  void install(ServerContext context) throws ContextException, PluginException;

  void deinstall(ContextManager cm) throws ContextException, PluginException;
}
