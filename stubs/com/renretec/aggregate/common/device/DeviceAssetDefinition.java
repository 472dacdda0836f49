// Stand-in for the host server's device asset: a named group that may hold child assets.
package com.renretec.aggregate.common.device;

import java.util.LinkedList;
import java.util.List;

public class DeviceAssetDefinition {
  private final String id;
  private final String description;
  private final List<DeviceAssetDefinition> children = new LinkedList<DeviceAssetDefinition>();

  public DeviceAssetDefinition(String id, String description) {
    this.id = id;
    this.description = description;
  }

  public String getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public List<DeviceAssetDefinition> getChildren() {
    return children;
  }

  @Override
  public String toString() {
    return id + " (" + description + ")" + (children.isEmpty() ? "" : " " + children);
  }
}
