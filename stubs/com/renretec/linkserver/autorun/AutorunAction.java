// Stand-in for the host server's autorun action: a stored action call run when the user logs in.
package com.renretec.linkserver.autorun;

import com.renretec.linkserver.action.ActionReference;

public class AutorunAction extends ActionReference {
  public AutorunAction(String name, String description, String targetContext, String action) {
    super(name, description, targetContext, action);
  }
}
