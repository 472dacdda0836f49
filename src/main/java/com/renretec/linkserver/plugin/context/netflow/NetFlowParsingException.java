/*
 * UdpParsingException subtype that carries only a message, used for NetFlow-specific parse errors.
 */
package com.renretec.linkserver.plugin.context.netflow;

public class NetFlowParsingException extends UdpParsingException {

  public NetFlowParsingException(String message) {
    super(message);
  }

}
