/*
 * Server action definition bound to an action class typed as CreateNetFlowView that also carries
 * the NetFlowContextPlugin instance. getPlugin returns that instance to code that holds the
 * definition.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.linkserver.action.ServerActionDefinition;

public class NetFlowedLinkServerActionDefinition extends ServerActionDefinition {

  private NetFlowContextPlugin plugin;

  public NetFlowedLinkServerActionDefinition(String nameString, Class<CreateNetFlowView> aClass, NetFlowContextPlugin aNetFlowContextPlugin) {
    super(nameString, aClass);
    plugin = aNetFlowContextPlugin;
  }

  public NetFlowContextPlugin getPlugin() {
    return plugin;
  }

}
