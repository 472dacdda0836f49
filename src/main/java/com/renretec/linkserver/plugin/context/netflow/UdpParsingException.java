package com.renretec.linkserver.plugin.context.netflow;

/**
 * A datagram that cannot be turned into a packet.
 */
public class UdpParsingException extends Exception {

  public UdpParsingException(String message) {
    super(message);
  }

}
