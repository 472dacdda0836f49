// Stand-in for the host server's group manager: the groups of a user's resource context live under users.<user>.groups.<resource context>.
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.context.BaseServerContext;

public class GroupManager {
  private static final GroupManager INSTANCE = new GroupManager();

  public static GroupManager get() {
    return INSTANCE;
  }

  /**
   * The groups context of the resource context, made on first use.
   */
  public synchronized GroupsContext getGroupsContext(Context resources) {
    BaseServerContext groups = (BaseServerContext) resources.getParent().getChild("groups");
    if(groups == null) {
      groups = new BaseServerContext("groups", "Groups");
      resources.getParent().addChild(groups);
    }
    GroupsContext gc = (GroupsContext) groups.getChild(resources.getName());
    if(gc == null) {
      gc = new GroupsContext(resources.getName(), resources.getDescription() + " groups");
      groups.addChild(gc);
    }
    return gc;
  }

  public DefaultGroupContext getGroupContext(GroupsContext groups, String name) {
    return (DefaultGroupContext) groups.getChild(name);
  }

  public DefaultGroupContext create(GroupsContext groups, Group group) {
    DefaultGroupContext gc = new DefaultGroupContext(group);
    groups.addChild(gc);
    return gc;
  }

  public synchronized void addMember(DefaultGroupContext group, String path) throws ContextException {
    DataTable members = group.getVariable(DefaultGroupContext.V_MEMBERS, null);
    members.addRecord().setValue("path", path);
    group.setVariable(DefaultGroupContext.V_MEMBERS, null, members);
  }
}
