// Stand-in for the host server's message bundle.
package com.renretec.linkserver;

import java.util.ResourceBundle;

public class Lsres {
  public static ResourceBundle get() {
    return ResourceBundle.getBundle("com.renretec.linkserver.Lsres");
  }
}
