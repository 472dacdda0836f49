// Stand-in for the host server's binary field helpers.
package com.renretec.aggregate.common.datatable.field;

public class DataFieldFormat {
  public static String encodeTextEditorOptions(String mode) {
    return mode;
  }
}
