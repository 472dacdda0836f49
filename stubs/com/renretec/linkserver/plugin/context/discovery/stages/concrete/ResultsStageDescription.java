// Stand-in for the host's discovery wizard stage that shows what the discovery found.
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.action.ServerActionCommandProcessor;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryOptions;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;

import java.util.Map;

public class ResultsStageDescription extends AbstractStageDefinition<DataTable> {
  private final StageDefinition discoveryStage;
  private final StageDefinition optionsStage;

  public ResultsStageDescription(String title, DiscoveryStageDescription discoveryStage, AbstractStageDefinition<ProcessStage<DiscoveryOptions>> optionsStage) {
    super(title);
    this.discoveryStage = discoveryStage;
    this.optionsStage = optionsStage;
  }

  @Override
  public Object execute(Map<StageDefinition, Object> values, ServerActionCommandProcessor processor) {
    DataTable found = (DataTable) values.get(discoveryStage);
    processor.showMessage(getTitle(), found.getRecordCount() + " device(s) found with " + values.get(optionsStage) + ": " + found, 0);
    return found;
  }
}
