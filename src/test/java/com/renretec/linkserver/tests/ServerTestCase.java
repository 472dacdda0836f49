// Stand-in for the host server's test base: a JUnit 3 test case on the stand-in server's context tree.
package com.renretec.linkserver.tests;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.linkserver.LinkServer;

import junit.framework.TestCase;

public abstract class ServerTestCase extends TestCase {
  public enum SetupType {
    NORMAL
  }

  public ServerTestCase() {
    this(SetupType.NORMAL);
  }

  public ServerTestCase(SetupType setupType) {
  }

  @Override
  public void setUp() throws Exception {
    LinkServer.getContextManager();
  }

  public CallerController getCaller() {
    return LinkServer.getCallerController();
  }
}
