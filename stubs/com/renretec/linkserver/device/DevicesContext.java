// Stand-in for the host server's per-user devices context.
package com.renretec.linkserver.device;

import com.renretec.linkserver.context.BaseServerContext;

public class DevicesContext extends BaseServerContext {
  public DevicesContext() {
    super("devices", "Devices");
  }
}
