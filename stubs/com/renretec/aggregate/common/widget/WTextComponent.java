// Stand-in for the host server's text widget component (label, text field).
package com.renretec.aggregate.common.widget;

public class WTextComponent extends WComponent {
  public WTextComponent(String type) {
    super(type);
  }

  public String getText() {
    return getAttributes().get("text");
  }

  public void setText(String text) {
    getAttributes().put("text", text);
  }
}
