/*
 * Server action that builds the NetFlow widgets. It reaches the plugin through its action
 * definition, reads the plugin's configured views table and passes it to NetFlowView along with
 * the processor and the caller. Any failure is rethrown as a ContextException. On success the
 * action returns null.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.action.ServerAction;

public class CreateNetFlowView extends ServerAction {

  public static final String WIDGET = "netFlowChartView";

  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException {
    try {
      // The cast requires this action to be registered through a
      // NetFlowedLinkServerActionDefinition, as NetFlowContextPlugin.install does.
      NetFlowView.selectAndCreateViews((((NetFlowedLinkServerActionDefinition) getActionDefinition()).getPlugin()).getViews(), getProcessor(), getCallerController());
    } catch(Exception ex) {
      throw new ContextException("Unable to create NetFlow widget", ex);
    }
    return null;
  }

}
