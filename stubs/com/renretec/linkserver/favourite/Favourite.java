// Stand-in for the host server's favourite: a stored action call the user starts by hand.
package com.renretec.linkserver.favourite;

import com.renretec.linkserver.action.ActionReference;

public class Favourite extends ActionReference {
  public Favourite(String name, String description, String targetContext, String action) {
    super(name, description, targetContext, action);
  }
}
