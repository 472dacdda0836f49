// Stand-in for the host server's widget description.
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;

public class Widget {
  private final String name;
  private final String description;
  private String template;
  private int type;
  private String resourceBundle;
  private String defaultContext;

  public Widget(String name, String description) {
    this.name = name;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public void setTemplate(WidgetTemplate template) {
    this.template = WidgetExport.exportWidget(template);
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getResourceBundle() {
    return resourceBundle;
  }

  public void setResourceBundle(String resourceBundle) {
    this.resourceBundle = resourceBundle;
  }

  public String getDefaultContext() {
    return defaultContext;
  }

  public void setDefaultContext(String defaultContext) {
    this.defaultContext = defaultContext;
  }
}
