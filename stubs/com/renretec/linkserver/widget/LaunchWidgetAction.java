// Stand-in for the host server's widget launch: opens the widget in the operator's window at the given location (here: prints it).
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.action.ServerAction;

public class LaunchWidgetAction extends ServerAction {
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException {
    DataTable data = parameters.getData();
    Object location = data != null && data.rec() != null && data.getFormat().hasField("location") ? data.rec().getDataTable("location") : "default location";
    getProcessor().showMessage("launch", getDefiningContext().getPath() + " at " + location, 0);
    return null;
  }
}
