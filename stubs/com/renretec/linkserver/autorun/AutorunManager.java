// Stand-in for the host server's autorun manager: autorun actions live as contexts under each user's autorun context.
package com.renretec.linkserver.autorun;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.action.ActionReferenceContext;

public class AutorunManager {
  private static final AutorunManager INSTANCE = new AutorunManager();

  public static AutorunManager get() {
    return INSTANCE;
  }

  public ActionReferenceContext create(String user, AutorunAction action) {
    ActionReferenceContext con = new ActionReferenceContext(action);
    LinkServer.getContextManager().get(ContextUtils.autorunActionsContextName(user), LinkServer.getCallerController()).addChild(con);
    return con;
  }
}
