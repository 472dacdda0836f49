// Stand-in for the host server's action definition: a named action class that runs on a context.
package com.renretec.linkserver.action;

public class ServerActionDefinition {
  private final String name;
  private String description;
  private final Class<? extends ServerAction> actionClass;
  private String[] acceptedContextTypes;
  private String permissions;
  private String iconId;
  private int index;

  public ServerActionDefinition(String name, Class<? extends ServerAction> actionClass) {
    this(name, name, actionClass);
  }

  public ServerActionDefinition(String name, String description, Class<? extends ServerAction> actionClass) {
    this.name = name;
    this.description = description;
    this.actionClass = actionClass;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setAcceptedContextTypes(String[] acceptedContextTypes) {
    this.acceptedContextTypes = acceptedContextTypes;
  }

  public void setPermissions(String permissions) {
    this.permissions = permissions;
  }

  public void setIconId(String iconId) {
    this.iconId = iconId;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * A new action instance for each run.
   */
  public ServerAction instantiate() {
    try {
      return actionClass.getDeclaredConstructor().newInstance();
    } catch(ReflectiveOperationException ex) {
      throw new IllegalStateException("Cannot create action '" + name + "'", ex);
    }
  }

  @Override
  public String toString() {
    return name + " (" + description + ")";
  }
}
