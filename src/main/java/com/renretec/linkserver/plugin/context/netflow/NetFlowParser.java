/*
 * Turns a received datagram into a NetFlow packet. The version is taken from the first two bytes
 * and checked with VersionManager. The bytes are then handed to a version-specific packet class
 * together with the sender's host address. Only version 5 is built here, and any other version
 * raises NetFlowParsingException.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.linkserver.plugin.context.netflow.protocol.NetFlowPacketV5;
import com.renretec.linkserver.plugin.context.netflow.protocol.UdpPacket;
import com.renretec.linkserver.plugin.context.netflow.protocol.Util;
import com.renretec.linkserver.plugin.context.netflow.protocol.VersionManager;

import java.net.DatagramPacket;

import org.apache.log4j.Logger;

public class NetFlowParser implements UdpParser {
  
  @Override
  public UdpPacket createPacket(DatagramPacket aDatagramPacket) throws UdpParsingException {

    byte[] buf = aDatagramPacket.getData();
    // getData returns the whole receive buffer, so only the first len bytes belong to this
    // datagram.
    int len = aDatagramPacket.getLength();

    // Fewer than two bytes cannot hold the version field.
    if(len < 2) {
      throw new NetFlowParsingException("Too short packet (size < 2)");
    }

    Integer version = Long.valueOf(Util.to_number(buf, 0, 2)).intValue();
    Logger.getLogger(NetFlowContextPlugin.LOG).debug("Got packet with version= " + version);

    VersionManager.checkVersion(version);

    // The received length is passed along with the buffer so the packet reads only the bytes that
    // arrived.
    return createPacket(version, aDatagramPacket.getAddress().getHostAddress().trim(), buf, len);
  }

  public static UdpPacket createPacket(Integer version, String addressString, byte[] bytes, int length) throws NetFlowParsingException {
    switch(version) {
      case 5:
        return new NetFlowPacketV5(addressString, bytes, length);
      default:
        throw new NetFlowParsingException("Problem with version " + version);
    }
  }

}
