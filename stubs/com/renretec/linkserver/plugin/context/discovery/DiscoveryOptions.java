// Stand-in for the host's discovery plug-in options.
package com.renretec.linkserver.plugin.context.discovery;

public class DiscoveryOptions {
  private boolean discoverPingFailedDevices;

  public boolean isDiscoverPingFailedDevices() {
    return discoverPingFailedDevices;
  }

  public void setDiscoverPingFailedDevices(boolean discoverPingFailedDevices) {
    this.discoverPingFailedDevices = discoverPingFailedDevices;
  }

  @Override
  public String toString() {
    return "discoverPingFailedDevices=" + discoverPingFailedDevices;
  }
}
