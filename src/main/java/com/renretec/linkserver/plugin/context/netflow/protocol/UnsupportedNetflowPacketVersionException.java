package com.renretec.linkserver.plugin.context.netflow.protocol;

import com.renretec.linkserver.plugin.context.netflow.NetFlowParsingException;

/**
 * A datagram of a NetFlow version that is not known at all.
 */
public class UnsupportedNetflowPacketVersionException extends NetFlowParsingException {

  public UnsupportedNetflowPacketVersionException(String message) {
    super(message);
  }

}
