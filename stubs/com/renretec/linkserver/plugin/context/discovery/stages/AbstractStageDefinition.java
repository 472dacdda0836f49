// Stand-in for the host's discovery wizard stage base; S names the kind of stage.
package com.renretec.linkserver.plugin.context.discovery.stages;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.action.ServerActionCommandProcessor;

import java.util.concurrent.CancellationException;

public abstract class AbstractStageDefinition<S> implements StageDefinition {
  private final String title;

  protected AbstractStageDefinition(String title) {
    this.title = title;
  }

  @Override
  public String getTitle() {
    return title;
  }

  protected DataTable edit(ServerActionCommandProcessor processor, DataTable table) {
    DataTable result = processor.editData(title, table);
    if(result == null) {
      throw new CancellationException(title);
    }
    return result;
  }
}
