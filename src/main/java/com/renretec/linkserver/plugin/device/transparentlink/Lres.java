/*
 * Holds the plugin's localized strings, loaded once when the class loads for the ResourceManager
 * locale and wrapped in a WrappingResourceBundle.
 */
package com.renretec.linkserver.plugin.device.transparentlink;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Lres  {
  private static ResourceBundle bundle = fetch(Lres.class, ResourceManager.getLocale());

  public static ResourceBundle get() {
    return bundle;
  }
  
  public static ResourceBundle fetch(Class clazz, Locale locale) {
    // The bundle is looked up by class name, and the cast throws ClassCastException if getBundle
    // returns a bundle that is not property-based.
    return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
  }
  
  /**
   * Replaces the shared static bundle, so every later get() call uses the new locale.
   */
  public void reinit(Locale locale) {
    bundle = fetch(getClass(), locale);
  }

}
