// Stand-in for the host's discovery wizard stage list: the stages in running order, the discovery stage and the results stage.
package com.renretec.linkserver.plugin.context.discovery.stages;

import com.renretec.linkserver.plugin.context.discovery.stages.concrete.DiscoveryStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.ResultsStageDescription;

import java.util.List;

public class StageHolder {
  private final List<StageDefinition> stages;
  private final ResultsStageDescription resultsStage;

  public StageHolder(List<StageDefinition> stages, DiscoveryStageDescription discoveryStage, ResultsStageDescription resultsStage) {
    this.stages = stages;
    this.resultsStage = resultsStage;
  }

  public List<StageDefinition> getStages() {
    return stages;
  }
}
