// Stand-in for the host's discovery plug-in action: a wizard that runs its stages in order on the operator console.
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

public class DiscoveryActionDefinition extends ServerActionDefinition {
  private final StageHolder stageHolder;

  /**
   * The last argument is a menu flag of the host's client; this stand-in has no menu and ignores it.
   */
  public DiscoveryActionDefinition(String name, String description, StageHolder stageHolder, String iconId, int index, String permissions, boolean flag) {
    super(name, description, DiscoveryAction.class);
    this.stageHolder = stageHolder;
    setIconId(iconId);
    setIndex(index);
    setPermissions(permissions);
  }

  public StageHolder getStageHolder() {
    return stageHolder;
  }

  public static class DiscoveryAction extends ServerAction {
    /**
     * Runs every stage; the last value of the results stage is the wizard's outcome.
     */
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {
      StageHolder holder = ((DiscoveryActionDefinition) getActionDefinition()).getStageHolder();
      Map<StageDefinition, Object> values = new HashMap<StageDefinition, Object>();
      try {
        for(StageDefinition stage : holder.getStages()) {
          values.put(stage, stage.execute(values, getProcessor()));
        }
      } catch(CancellationException ex) {
        getProcessor().showMessage(ex.getMessage(), "cancelled", 0);
      }
      return null;
    }
  }
}
