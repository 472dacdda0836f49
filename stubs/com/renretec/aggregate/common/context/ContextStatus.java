// Stand-in for the host server's custom context status.
package com.renretec.aggregate.common.context;

public class ContextStatus {
  private final int status;
  private final String comment;

  public ContextStatus(int status, String comment) {
    this.status = status;
    this.comment = comment;
  }

  public int getStatus() {
    return status;
  }

  public String getComment() {
    return comment;
  }

  @Override
  public String toString() {
    return status + (comment != null ? " (" + comment + ")" : "");
  }
}
