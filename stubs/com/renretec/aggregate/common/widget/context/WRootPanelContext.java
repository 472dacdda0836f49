// Stand-in for the host server's root panel properties.
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class WRootPanelContext {
  public static final TableFormat VFT_BACKGROUND_IMAGE_ALIGNMENT = new TableFormat(1, 1);

  static {
    VFT_BACKGROUND_IMAGE_ALIGNMENT.addField(FieldFormat.create("backgroundImageAlignment", 'I', "Background image alignment", 0)
        .addSelectionValue(0, "Center").addSelectionValue(1, "Tile").addSelectionValue(2, "Stretch").addSelectionValue(3, "Top left"));
  }
}
