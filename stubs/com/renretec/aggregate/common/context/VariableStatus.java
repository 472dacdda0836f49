// Stand-in for the host server's variable status.
package com.renretec.aggregate.common.context;

public class VariableStatus {
  private final String status;
  private final String comment;

  public VariableStatus(String status, String comment) {
    this.status = status;
    this.comment = comment;
  }

  public String getStatus() {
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
