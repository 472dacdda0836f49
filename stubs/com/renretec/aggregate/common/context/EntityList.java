// Stand-in for the host server's entity list: which events of which context a query reads.
package com.renretec.aggregate.common.context;

public class EntityList {
  private final String context;
  private final String entity;

  public EntityList(String context, String entity) {
    this.context = context;
    this.entity = entity;
  }

  public String getContext() {
    return context;
  }

  public String getEntity() {
    return entity;
  }
}
