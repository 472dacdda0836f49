// Stand-in for the host server's per-variable synchronization options: how long history is kept, and how often the variable is read from the device.
package com.renretec.aggregate.common.device.sync;

public class SettingSynchronizationOptions {
  private final long historyStorageTime;
  private final long synchronizationPeriod;
  private final boolean customPeriod;

  public SettingSynchronizationOptions(long historyStorageTime, long synchronizationPeriod) {
    this(historyStorageTime, synchronizationPeriod, true);
  }

  public SettingSynchronizationOptions(long historyStorageTime, long synchronizationPeriod, boolean customPeriod) {
    this.historyStorageTime = historyStorageTime;
    this.synchronizationPeriod = synchronizationPeriod;
    this.customPeriod = customPeriod;
  }

  public long getSynchronizationPeriod() {
    return synchronizationPeriod;
  }

  @Override
  public String toString() {
    return "history " + historyStorageTime + " ms, period " + synchronizationPeriod + " ms";
  }
}
