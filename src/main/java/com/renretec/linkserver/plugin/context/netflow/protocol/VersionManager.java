package com.renretec.linkserver.plugin.context.netflow.protocol;

import com.renretec.linkserver.plugin.context.netflow.NetFlowParsingException;

/**
 * Version 5 is collected. Versions 1, 7, 8 and 9 are known but disabled; any other is unsupported.
 */
public class VersionManager {

  public static void checkVersion(Integer version) throws NetFlowParsingException {
    switch(version) {
      case 5:
        return;
      case 1:
      case 7:
      case 8:
      case 9:
        throw new DisabledNetflowPacketVersionException("NetFlow version " + version + " is disabled");
      default:
        throw new UnsupportedNetflowPacketVersionException("NetFlow version " + version + " is not supported");
    }
  }

}
