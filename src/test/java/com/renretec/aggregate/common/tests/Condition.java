// Stand-in for the host server's test condition: polled until it holds.
package com.renretec.aggregate.common.tests;

public abstract class Condition {
  public abstract boolean check();
}
