// Stand-in for the host's discovery wizard stage that asks for IPv4 address ranges.
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.action.ServerActionCommandProcessor;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;

import java.util.Map;

public class RangesStageDescription extends AbstractStageDefinition<DataTable> {
  public static final TableFormat FORMAT = new TableFormat(0, TableFormat.UNLIMITED_RECORDS);

  static {
    FORMAT.addField(FieldFormat.create("from", 'S', "First address"));
    FORMAT.addField(FieldFormat.create("to", 'S', "Last address"));
  }

  private final StageDefinition seedRoutersStage;

  public RangesStageDescription(String title, AbstractStageDefinition<SeedRoutersStage> seedRoutersStage) {
    super(title);
    this.seedRoutersStage = seedRoutersStage;
  }

  /**
   * Seed routers, when a stage supplies some, each give a one-address range to start from.
   */
  @Override
  public Object execute(Map<StageDefinition, Object> values, ServerActionCommandProcessor processor) {
    DataTable ranges = new DataTable(FORMAT);
    Object routers = values.get(seedRoutersStage);
    if(routers instanceof Iterable) {
      for(Object router : (Iterable) routers) {
        ranges.addRecord().setValue("from", router.toString()).setValue("to", router.toString());
      }
    }
    return edit(processor, ranges);
  }
}
