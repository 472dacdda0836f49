// Stand-in for the host server's event filter rule: events of a name on contexts matching a mask, at a minimum level.
package com.renretec.aggregate.common.event;

public class EventFilterRule {
  private final String description;
  private final String contextMask;
  private final String event;
  private int level;

  public EventFilterRule(String description, String contextMask, String event) {
    this.description = description;
    this.contextMask = contextMask;
    this.event = event;
  }

  public String getDescription() {
    return description;
  }

  public String getContextMask() {
    return contextMask;
  }

  public String getEvent() {
    return event;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }
}
