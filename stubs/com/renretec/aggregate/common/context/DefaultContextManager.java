// Stand-in for the host server's default context manager.
package com.renretec.aggregate.common.context;

public class DefaultContextManager extends ContextManager {
  public DefaultContextManager(Context root, boolean async) {
    super(root);
  }
}
