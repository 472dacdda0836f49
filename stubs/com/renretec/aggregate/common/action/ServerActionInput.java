// Stand-in for the host server's action input.
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.datatable.DataTable;

public class ServerActionInput {
  private final DataTable data;

  public ServerActionInput() {
    this(null);
  }

  /**
   * The execution parameters a favourite or autorun action passes: one record, a field per parameter.
   */
  public ServerActionInput(DataTable data) {
    this.data = data;
  }

  public DataTable getData() {
    return data;
  }
}
