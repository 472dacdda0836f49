// Stand-in for the host server's one-record dialog builder.
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class EditDataHelper {
  private final TableFormat format = new TableFormat(1, 1);
  private DataTable result;

  public void addField(String encoded) {
    format.addField(encoded);
  }

  /**
   * True when the operator confirmed the dialog.
   */
  public boolean execute(String title, ServerActionCommandProcessor processor) {
    result = processor.editData(title, new DataTable(format, true));
    return result != null;
  }

  public boolean isFieldEnabled(String name) {
    return Boolean.TRUE.equals(result.rec().getBoolean(name));
  }
}
