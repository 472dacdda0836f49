// Stand-in for the host server's context manager: the root of the tree and path lookups.
package com.renretec.aggregate.common.context;

public class ContextManager {
  private final Context root;
  private final CallerController callerController = new CallerController("admin");

  public ContextManager(Context root) {
    this.root = root;
  }

  public Context getRoot() {
    return root;
  }

  public CallerController getCallerController() {
    return callerController;
  }

  /**
   * Walks the dot-separated path from the root; null when a part is missing.
   */
  public Context get(String path, CallerController caller) {
    Context con = root;
    if(path == null || path.isEmpty()) {
      return con;
    }
    for(String part : path.split("\\.")) {
      con = con.getChild(part);
      if(con == null) {
        return null;
      }
    }
    return con;
  }
}
