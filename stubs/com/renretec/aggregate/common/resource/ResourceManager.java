// Stand-in for the host server's resource settings.
package com.renretec.aggregate.common.resource;

import java.util.Locale;

public class ResourceManager {
  public static Locale getLocale() {
    return Locale.getDefault();
  }
}
