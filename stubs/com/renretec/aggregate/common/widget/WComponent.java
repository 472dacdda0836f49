// Stand-in for the host server's widget component: a named element of a template with attributes and children.
package com.renretec.aggregate.common.widget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WComponent {
  private final String type;
  private final Map<String, String> attributes = new LinkedHashMap<String, String>();
  private final List<WComponent> children = new ArrayList<WComponent>();

  public WComponent(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public String getName() {
    return attributes.get("name");
  }

  public void setName(String name) {
    attributes.put("name", name);
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public List<WComponent> getChildren() {
    return children;
  }

  public void add(WComponent child) {
    children.add(child);
  }
}
