// Stand-in for the host's discovery wizard stage that selects the services to look for; here the list is fixed.
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.linkserver.action.ServerActionCommandProcessor;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;

import java.util.List;
import java.util.Map;

public class ServicesSelectionStageDefinition extends AbstractStageDefinition<List<String>> {
  private final List<String> services;

  public ServicesSelectionStageDefinition(String title, List<String> services) {
    super(title);
    this.services = services;
  }

  @Override
  public Object execute(Map<StageDefinition, Object> values, ServerActionCommandProcessor processor) {
    processor.showMessage(getTitle(), String.join(", ", services), 0);
    return services;
  }
}
