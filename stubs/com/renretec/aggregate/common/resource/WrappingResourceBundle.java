// Stand-in for the host server's bundle wrapper.
package com.renretec.aggregate.common.resource;

import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class WrappingResourceBundle extends ResourceBundle {
  private final ResourceBundle bundle;

  public WrappingResourceBundle(PropertyResourceBundle bundle) {
    this.bundle = bundle;
  }

  @Override
  protected Object handleGetObject(String key) {
    return bundle.getObject(key);
  }

  @Override
  public Enumeration<String> getKeys() {
    return bundle.getKeys();
  }
}
