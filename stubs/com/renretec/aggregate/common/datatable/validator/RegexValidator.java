// Stand-in for the host server's syntax validator: the text must match a pattern.
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.datatable.ValidationException;

public class RegexValidator implements FieldValidator {
  private final String regex;
  private final String message;

  public RegexValidator(String regex, String message) {
    this.regex = regex;
    this.message = message;
  }

  @Override
  public Object validate(Object value) throws ValidationException {
    if(value != null && !value.toString().matches(regex)) {
      throw new ValidationException(message + ": " + value);
    }
    return value;
  }
}
