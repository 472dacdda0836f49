// Stand-in for the host server's event filter context: its rules and visible fields are variables.
package com.renretec.linkserver.filter;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.linkserver.context.BaseServerContext;

public class EventFilterContext extends BaseServerContext {
  public static final String V_RULES = "rules";
  public static final String V_PRIMARY_FIELDS = "primaryVisibleFields";
  public static final String V_ADDITIONAL_FIELDS = "additionalVisibleFields";

  static final TableFormat VFT_RULES = new TableFormat();
  static final TableFormat VFT_PRIMARY_FIELDS = new TableFormat(1, 1);
  static final TableFormat VFT_ADDITIONAL_FIELDS = new TableFormat();

  static {
    VFT_RULES.addField(FieldFormat.create("description", 'S'));
    VFT_RULES.addField(FieldFormat.create("context", 'S'));
    VFT_RULES.addField(FieldFormat.create("event", 'S'));
    VFT_RULES.addField(FieldFormat.create("level", 'I'));
    for(String field : new String[] { "context", "event", "data", "level", "ack" }) {
      VFT_PRIMARY_FIELDS.addField(FieldFormat.create(field, 'B', null, true));
    }
    VFT_ADDITIONAL_FIELDS.addField(FieldFormat.create("field", 'S'));
  }

  public EventFilterContext(EventFilter filter) {
    super(filter.getName(), filter.getDescription());
    addVariableDefinition(new VariableDefinition(V_RULES, VFT_RULES, true, true, "Rules"));
    addVariableDefinition(new VariableDefinition(V_PRIMARY_FIELDS, VFT_PRIMARY_FIELDS, true, true, "Visible standard fields"));
    addVariableDefinition(new VariableDefinition(V_ADDITIONAL_FIELDS, VFT_ADDITIONAL_FIELDS, true, true, "Visible event data fields"));
  }
}
