// Stand-in for the host server's common validators.
package com.renretec.aggregate.common.datatable.validator;

public class ValidatorHelper {
  public static final FieldValidator PORT_VALIDATOR = new LimitsValidator(1, 65535);
  public static final FieldValidator NAME_LENGTH_VALIDATOR = new LimitsValidator(1, 50);
  public static final FieldValidator NAME_SYNTAX_VALIDATOR = new RegexValidator("[A-Za-z0-9_]*", "Name may hold only letters, digits and underscores");
  public static final FieldValidator DESCRIPTION_LENGTH_VALIDATOR = new LimitsValidator(0, 100);
  public static final FieldValidator DESCRIPTION_SYNTAX_VALIDATOR = new RegexValidator("[^\\n\\r]*", "Description must be one line");
}
