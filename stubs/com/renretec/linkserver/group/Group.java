// Stand-in for the host server's resource group description.
package com.renretec.linkserver.group;

public class Group {
  private final String name;
  private final String description;

  public Group(String name, String description, boolean enabled) {
    this.name = name;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }
}
