// Stand-in for the host's discovery wizard stage that supplies a fixed value without asking.
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.linkserver.action.ServerActionCommandProcessor;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;

import java.util.Map;

public class ConstantValueStageDescription<S> extends AbstractStageDefinition<S> {
  private final Object value;

  public ConstantValueStageDescription(String title, Object value) {
    super(title);
    this.value = value;
  }

  @Override
  public Object execute(Map<StageDefinition, Object> values, ServerActionCommandProcessor processor) {
    processor.showMessage(getTitle(), String.valueOf(value), 0);
    return value;
  }
}
