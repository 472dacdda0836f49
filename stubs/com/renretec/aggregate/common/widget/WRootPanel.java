// Stand-in for the host server's widget root panel.
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.data.Data;

import java.awt.Point;

public class WRootPanel extends WComponent {
  public static final String TYPE = "rootPanel";

  public WRootPanel() {
    super(TYPE);
    setName("rootPanel");
  }

  public void setSize(Point size) {
    getAttributes().put("width", String.valueOf(size.x));
    getAttributes().put("height", String.valueOf(size.y));
  }

  public Point getSize() {
    return new Point(Integer.parseInt(getAttributes().getOrDefault("width", "0")), Integer.parseInt(getAttributes().getOrDefault("height", "0")));
  }

  public void setBackgroundImage(Data backgroundImage) {
    getAttributes().put("backgroundImage", backgroundImage == null ? "" : backgroundImage.getData().length + " bytes");
  }

  public void setBackgroundImageAlignment(Integer alignment) {
    getAttributes().put("backgroundImageAlignment", String.valueOf(alignment));
  }

  public void setLayout(int layout) {
    getAttributes().put("layout", String.valueOf(layout));
  }
}
