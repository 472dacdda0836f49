// Stand-in for the host server's per-user widgets context.
package com.renretec.linkserver.widget;

import com.renretec.linkserver.context.BaseServerContext;

public class WidgetsContext extends BaseServerContext {
  public WidgetsContext() {
    super("widgets", "Widgets");
  }

  /**
   * The base name when free, else the base name followed by the first free number.
   */
  public String generateChildName(String base) {
    String name = base;
    for(int i = 1; getChild(name) != null; i++) {
      name = base + i;
    }
    return name;
  }
}
