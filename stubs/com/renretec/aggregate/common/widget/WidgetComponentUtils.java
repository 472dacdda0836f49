// Stand-in for the host server's widget component lookup.
package com.renretec.aggregate.common.widget;

public class WidgetComponentUtils {
  /**
   * The first component of the template with that name, searching depth first; null if none.
   */
  public static WComponent getComponentByName(WidgetTemplate template, String name) {
    return find(template.getRootPanel(), name);
  }

  private static WComponent find(WComponent component, String name) {
    if(name.equals(component.getName())) {
      return component;
    }
    for(WComponent child : component.getChildren()) {
      WComponent found = find(child, name);
      if(found != null) {
        return found;
      }
    }
    return null;
  }
}
