// Stand-in for the host server's device server account: its owner, its name and the plug-in that serves it.
package com.renretec.aggregate.common.data;

public class DeviceServer {
  private final String owner;
  private final String name;
  private final String deviceplugin;

  public DeviceServer(String owner, String name, String deviceplugin) {
    this.owner = owner;
    this.name = name;
    this.deviceplugin = deviceplugin;
  }

  public String getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  public String getDeviceplugin() {
    return deviceplugin;
  }

  @Override
  public String toString() {
    return owner + "." + name;
  }
}
