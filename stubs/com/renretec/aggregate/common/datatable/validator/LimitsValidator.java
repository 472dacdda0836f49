// Stand-in for the host server's limits validator: the value must lie between min and max.
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.datatable.ValidationException;

public class LimitsValidator implements FieldValidator {
  private final Comparable min;
  private final Comparable max;

  public LimitsValidator(Comparable min, Comparable max) {
    this.min = min;
    this.max = max;
  }

  @Override
  public Object validate(Object value) throws ValidationException {
    if(value instanceof String) {
      value = ((String) value).length();
    }
    if(value instanceof Number && min instanceof Number) {
      double v = ((Number) value).doubleValue();
      if(v < ((Number) min).doubleValue() || v > ((Number) max).doubleValue()) {
        throw new ValidationException("Value " + value + " is out of range " + min + ".." + max);
      }
    }
    return value;
  }
}
