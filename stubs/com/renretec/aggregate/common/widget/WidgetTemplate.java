// Stand-in for the host server's widget template: a name and a root panel of components.
package com.renretec.aggregate.common.widget;

public class WidgetTemplate {
  private String name;
  private WRootPanel rootPanel = new WRootPanel();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public WRootPanel getRootPanel() {
    return rootPanel;
  }

  void setRootPanel(WRootPanel rootPanel) {
    this.rootPanel = rootPanel;
  }

  @Override
  public String toString() {
    return WidgetExport.exportWidget(this);
  }
}
