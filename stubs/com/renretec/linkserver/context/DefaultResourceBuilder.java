// Stand-in for the host server's per-user resource builder: makes a named resource under each user's context that matches the mask ("%" stands for the user).
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextException;

public abstract class DefaultResourceBuilder {
  private final String mask;
  private final String name;
  private final String typeDescription;
  private final String description;

  public DefaultResourceBuilder(String mask, String name, String typeDescription, String description) {
    this.mask = mask;
    this.name = name;
    this.typeDescription = typeDescription;
    this.description = description;
  }

  public abstract void build(String username) throws ContextException;

  public String getMask() {
    return mask;
  }

  public String getName() {
    return name;
  }

  public String getTypeDescription() {
    return typeDescription;
  }

  public String getDescription() {
    return description;
  }
}
