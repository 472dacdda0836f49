// Stand-in for the host's discovery wizard stage: one step whose value later stages read.
package com.renretec.linkserver.plugin.context.discovery.stages;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.action.ServerActionCommandProcessor;

import java.util.Map;

public interface StageDefinition {
  String getTitle();

  /**
   * Runs the stage with the values of the stages run before it and returns its own value; throws
   * CancellationException when the operator cancels.
   */
  Object execute(Map<StageDefinition, Object> values, ServerActionCommandProcessor processor) throws ContextException;
}
