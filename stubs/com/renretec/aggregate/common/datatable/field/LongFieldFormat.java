// Stand-in for the host server's long field helpers.
package com.renretec.aggregate.common.datatable.field;

public class LongFieldFormat {
  public static String encodePeriodEditorOptions(int minUnit, int maxUnit) {
    return minUnit + " " + maxUnit;
  }
}
