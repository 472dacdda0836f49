// Stand-in for the host server's window location: a placement code, or a position x, y.
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class WindowLocation {
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static {
    FORMAT.addField(FieldFormat.create("state", 'I').setNullable(true));
    FORMAT.addField(FieldFormat.create("x", 'I').setNullable(true));
    FORMAT.addField(FieldFormat.create("y", 'I').setNullable(true));
  }

  private final Integer state;
  private final Integer x;
  private final Integer y;

  public WindowLocation(int x, int y) {
    this(null, x, y);
  }

  public WindowLocation(int state) {
    this(state, null, null);
  }

  private WindowLocation(Integer state, Integer x, Integer y) {
    this.state = state;
    this.x = x;
    this.y = y;
  }

  public DataTable toDataTable() {
    return new DataRecord(FORMAT, state, x, y).wrap();
  }
}
