// Stand-in for the host server's group context: "members" lists the paths of the grouped contexts.
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.context.BaseServerContext;

public class DefaultGroupContext extends BaseServerContext {
  public static final String V_MEMBERS = "members";
  public static final TableFormat VFT_MEMBERS = new TableFormat(0, TableFormat.UNLIMITED_RECORDS);

  static {
    VFT_MEMBERS.addField(FieldFormat.create("path", 'S'));
  }

  public DefaultGroupContext(Group group) {
    super(group.getName(), group.getDescription());
    addVariableDefinition(new VariableDefinition(V_MEMBERS, VFT_MEMBERS, true, true, group.getDescription()));
  }
}
