// Stand-in for the host server's standard event columns shown by a filter.
package com.renretec.aggregate.common.event;

public class PrimaryVisibleFields {
  private boolean context = true;
  private boolean event = true;
  private boolean data = true;
  private boolean level = true;
  private boolean ack = true;

  public void setContext(boolean context) {
    this.context = context;
  }

  public void setEvent(boolean event) {
    this.event = event;
  }

  public void setData(boolean data) {
    this.data = data;
  }

  public void setLevel(boolean level) {
    this.level = level;
  }

  public void setAck(boolean ack) {
    this.ack = ack;
  }

  public boolean isContext() {
    return context;
  }

  public boolean isEvent() {
    return event;
  }

  public boolean isData() {
    return data;
  }

  public boolean isLevel() {
    return level;
  }

  public boolean isAck() {
    return ack;
  }
}
