// Stand-in for the host server's widget manager: widgets live as contexts under each user's widgets context.
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.LinkServer;

public class WidgetManager {
  private static final WidgetManager INSTANCE = new WidgetManager();

  public static WidgetManager get() {
    return INSTANCE;
  }

  public WidgetsContext getWidgetsContext(String user) {
    return (WidgetsContext) LinkServer.getContextManager().get(ContextUtils.widgetsContextName(user), LinkServer.getCallerController());
  }

  public boolean exists(String user, String name) {
    return getWidgetsContext(user).getChild(name) != null;
  }

  public WidgetContext create(String user, Widget widget) {
    WidgetContext wc = new WidgetContext(widget);
    getWidgetsContext(user).addChild(wc);
    return wc;
  }
}
