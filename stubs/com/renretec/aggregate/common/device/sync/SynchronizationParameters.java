// Stand-in for the host server's synchronization request: full, or only the variables whose period is due.
package com.renretec.aggregate.common.device.sync;

import java.util.Collection;
import java.util.Collections;

public class SynchronizationParameters {
  private final boolean full;
  private final Collection<String> variables;

  public SynchronizationParameters(boolean full, Collection<String> variables) {
    this.full = full;
    this.variables = variables;
  }

  public static SynchronizationParameters full() {
    return new SynchronizationParameters(true, Collections.<String>emptySet());
  }

  public boolean isFull() {
    return full;
  }

  /**
   * True when the variable is to be read in this synchronization.
   */
  public boolean includes(String variable) {
    return full || variables.contains(variable);
  }
}
