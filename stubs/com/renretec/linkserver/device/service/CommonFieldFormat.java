// Stand-in for the host server's field formats shared by the services.
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;

public class CommonFieldFormat {
  public static final int DEFAULT_SERVICE_TIMEOUT = 5000;
  public static final int MIN_TIMEOUT_MILLIS = 100;

  public static final FieldFormat FF_SUCCESSFUL = FieldFormat.create("successful", 'B', Cres.get().getString("successful"), false);

  public static FieldFormat error(String name, String description) {
    return FieldFormat.create(name, 'S', description).setNullable(true);
  }

  /**
   * A time in milliseconds.
   */
  public static FieldFormat time(String name, String description) {
    return FieldFormat.create(name, 'I', description).setNullable(true);
  }

  public static FieldFormat port(String name, String description, int defaultPort) {
    return FieldFormat.create(name, 'I', description, defaultPort).addValidator(ValidatorHelper.PORT_VALIDATOR);
  }

  /**
   * A timeout in milliseconds, at least the minimum.
   */
  public static FieldFormat timeout(String name, String description, long defaultTimeout, long minTimeout) {
    return FieldFormat.create(name, 'L', description, defaultTimeout).addValidator(new LimitsValidator(minTimeout, Long.MAX_VALUE));
  }

  public static FieldFormat userName(String name, String description) {
    return FieldFormat.create(name, 'S', description).setNullable(true);
  }

  public static FieldFormat password(String name, String description) {
    return FieldFormat.create(name, 'S', description).setNullable(true).setEditor("password");
  }

  public static FieldFormat enabled(String name, String description, boolean defaultValue) {
    return FieldFormat.create(name, 'B', description, defaultValue);
  }

  /**
   * True means UDP, false TCP.
   */
  public static FieldFormat protocol(String name, String description) {
    return FieldFormat.create(name, 'B', description, true);
  }
}
