// Stand-in for the host server's key fields validator: no two records may share the first field's value.
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.ValidationException;

import java.util.HashSet;
import java.util.Set;

public class TableKeyFieldsValidator implements TableValidator {
  @Override
  public void validate(DataTable table) throws ValidationException {
    Set<Object> keys = new HashSet<Object>();
    for(DataRecord rec : table) {
      if(!keys.add(rec.getValue(0))) {
        throw new ValidationException("Duplicate key: " + rec.getValue(0));
      }
    }
  }
}
