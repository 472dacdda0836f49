// Stand-in for the host server's widget context: its childInfo variable holds the widget.
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.BaseServerContext;

public class WidgetContext extends BaseServerContext {
  public static final String V_CHILD_INFO = "childInfo";
  public static final TableFormat VFT_CHILD_INFO = new TableFormat(1, 1);

  static {
    VFT_CHILD_INFO.addField(FieldFormat.create("name", 'S'));
    VFT_CHILD_INFO.addField(FieldFormat.create("description", 'S'));
    VFT_CHILD_INFO.addField(FieldFormat.create("type", 'I'));
    VFT_CHILD_INFO.addField(FieldFormat.create("defaultContext", 'S').setNullable(true));
    VFT_CHILD_INFO.addField(FieldFormat.create("resourceBundle", 'S').setNullable(true));
    VFT_CHILD_INFO.addField(FieldFormat.create("template", 'S').setNullable(true));
  }

  public WidgetContext(Widget widget) {
    super(widget.getName(), widget.getDescription());
    addVariableDefinition(new VariableDefinition(V_CHILD_INFO, VFT_CHILD_INFO, true, true, "Widget"));
    addActionDefinition(new ServerActionDefinition("launch", "Launch", LaunchWidgetAction.class));
    try {
      executeDefaultSetter(V_CHILD_INFO, null, new DataRecord(VFT_CHILD_INFO, widget.getName(), widget.getDescription(), widget.getType(),
          widget.getDefaultContext(), widget.getResourceBundle(), widget.getTemplate()).wrap());
    } catch(ContextException ex) {
      throw new ContextRuntimeException(ex);
    }
  }
}
