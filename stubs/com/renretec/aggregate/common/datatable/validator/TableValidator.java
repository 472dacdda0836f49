// Stand-in for the host server's table validator.
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.ValidationException;

public interface TableValidator {
  void validate(DataTable table) throws ValidationException;
}
