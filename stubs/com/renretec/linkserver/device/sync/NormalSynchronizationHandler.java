// Stand-in for the host server's per-variable synchronization handler: the device is read on the variable's period, and the handler may give the variable a status of its own.
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.VariableStatus;

public class NormalSynchronizationHandler {
  /**
   * The status shown for the variable after a synchronization; null keeps the plain one.
   */
  public VariableStatus getCustomStatus() {
    return null;
  }
}
