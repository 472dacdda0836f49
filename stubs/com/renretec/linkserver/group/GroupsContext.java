// Stand-in for the host server's groups context: holds the groups of one resource context.
package com.renretec.linkserver.group;

import com.renretec.linkserver.context.BaseServerContext;

public class GroupsContext extends BaseServerContext {
  public GroupsContext(String name, String description) {
    super(name, description);
  }
}
