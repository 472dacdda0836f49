// Stand-in for the host server's favourite and autorun action contexts: "info" holds the call, the action "execute" makes it.
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.context.BaseServerContext;

public class ActionReferenceContext extends BaseServerContext {
  public static final String V_INFO = "info";
  public static final TableFormat VFT_INFO = new TableFormat(1, 1);

  static {
    VFT_INFO.addField(FieldFormat.create("target", 'S'));
    VFT_INFO.addField(FieldFormat.create("action", 'S'));
    VFT_INFO.addField(FieldFormat.create("parameters", 'T'));
  }

  public ActionReferenceContext(ActionReference reference) {
    super(reference.getName(), reference.getDescription());
    addVariableDefinition(new VariableDefinition(V_INFO, VFT_INFO, true, false, reference.getDescription()));
    addActionDefinition(new ServerActionDefinition("execute", Execute.class));
    try {
      executeDefaultSetter(V_INFO, null, new DataRecord(VFT_INFO, reference.getTargetContext(), reference.getAction(), reference.getExecutionParameters()).wrap());
    } catch(ContextException ex) {
      throw new ContextRuntimeException(ex);
    }
  }

  /**
   * Runs the stored action on its target context with the stored parameters.
   */
  public static class Execute extends ServerAction {
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {
      DataRecord info = getDefiningContext().getVariable(V_INFO, getCallerController()).rec();
      ServerContext target = (ServerContext) getDefiningContext().get(info.getString("target"), getCallerController());
      if(target == null) {
        throw new ContextException("No context '" + info.getString("target") + "'");
      }
      ServerActionDefinition def = target.getActionDefinition(info.getString("action"));
      if(def == null) {
        throw new ContextException("No action '" + info.getString("action") + "' in '" + target.getPath() + "'");
      }
      return def.instantiate().run(def, target, getCallerController(), getProcessor(), new ServerActionInput(info.getDataTable("parameters")));
    }
  }
}
