// Stand-in for the host server's common message bundle.
package com.renretec.aggregate.common;

import java.util.ResourceBundle;

public class Cres {
  public static ResourceBundle get() {
    return ResourceBundle.getBundle("com.renretec.aggregate.common.Cres");
  }
}
