// Stand-in for the host's discovery plug-in message bundle.
package com.renretec.linkserver.plugin.context.discovery;

import java.util.ResourceBundle;

public class Lres {
  public static ResourceBundle get() {
    return ResourceBundle.getBundle("com.renretec.linkserver.plugin.context.discovery.Lres");
  }
}
