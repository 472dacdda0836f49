// Stand-in for the host client's table editor colours.
package com.renretec.aggregate.common.client;

import java.awt.Color;

public class DataTableEditorHelper {
  public static final Color ROW_BACKGROUND_COLOR1 = new Color(192, 192, 192);
}
