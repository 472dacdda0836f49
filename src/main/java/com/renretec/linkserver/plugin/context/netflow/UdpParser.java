/*
 * Turns one received datagram into a UdpPacket, or throws UdpParsingException.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.linkserver.plugin.context.netflow.protocol.UdpPacket;

import java.net.DatagramPacket;

public interface UdpParser {
  public UdpPacket createPacket(DatagramPacket datagram) throws UdpParsingException;
}
