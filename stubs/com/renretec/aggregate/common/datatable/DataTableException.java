// Stand-in for the host server's data table exception.
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.context.ContextException;

public class DataTableException extends ContextException {
  public DataTableException(String message) {
    super(message);
  }

  public DataTableException(String message, Throwable cause) {
    super(message, cause);
  }
}
