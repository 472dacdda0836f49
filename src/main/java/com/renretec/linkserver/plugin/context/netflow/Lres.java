/*
 * Holds this package's localized resource bundle. It is loaded once, at class initialization, for
 * the resource manager's locale and wrapped in a WrappingResourceBundle.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Lres {
  
  private static ResourceBundle bundle = fetch(Lres.class, ResourceManager.getLocale());
  
  public static ResourceBundle get() {
    return bundle;
  }
  
  public static ResourceBundle fetch(Class clazz, Locale locale) {
    return new WrappingResourceBundle((PropertyResourceBundle)ResourceBundle.getBundle(clazz.getName(), locale));
  }

  /**
   * Although this is an instance method, it replaces the shared static bundle for every caller,
   * and the bundle name comes from the runtime class.
   */
  public void reinit(Locale locale) {
    bundle = fetch(getClass(), locale);
  }


}
