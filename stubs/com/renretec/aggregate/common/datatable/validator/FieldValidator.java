// Stand-in for the host server's field validator.
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.datatable.ValidationException;

public interface FieldValidator {
  Object validate(Object value) throws ValidationException;
}
