/*
 * Tests NetFlowParser's version dispatch on a minimal NetFlow header. Version 5 must produce a
 * NetFlowPacketV5, and version 3 must raise UnsupportedNetflowPacketVersionException.
 */
package com.renretec.linkserver.plugin.context.netflow;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;

import com.renretec.linkserver.plugin.context.netflow.protocol.NetFlowPacketV5;
import com.renretec.linkserver.plugin.context.netflow.protocol.UdpPacket;
import com.renretec.linkserver.plugin.context.netflow.protocol.UnsupportedNetflowPacketVersionException;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.Test;

public class TestNetFlowParser {

  @SuppressWarnings("unchecked")
  @Test
  public void testCreatesV5NetflowPacket() throws UdpParsingException, UnknownHostException {
    byte[] buffer = buildNetflowPacket(5);
    DatagramPacket datagram = new DatagramPacket(buffer, buffer.length, InetAddress.getByName("192.168.1.1"), 55555);
    NetFlowParser parser = new NetFlowParser();
    UdpPacket packet = parser.createPacket(datagram);
    assertThat(packet, is(instanceOf(NetFlowPacketV5.class)));
  }

  @SuppressWarnings("unchecked")
  @Test(expected = UnsupportedNetflowPacketVersionException.class)
  public void testDoesNotSupportVersion3() throws UdpParsingException, UnknownHostException {
    byte[] buffer = buildNetflowPacket(3);
    DatagramPacket datagram = new DatagramPacket(buffer, buffer.length, InetAddress.getByName("192.168.1.1"), 55555);
    NetFlowParser parser = new NetFlowParser();
    // createPacket is expected to throw here, so the assertion after it is never reached.
    UdpPacket packet = parser.createPacket(datagram);
    assertThat(packet, is(instanceOf(NetFlowPacketV5.class)));
  }

  /**
   * Byte 1 is the low byte of the big-endian 16-bit version field, so passing 5 yields version
   * 0x0005. Byte 3 sets the record count that follows to 1. The 72 bytes are the 24-byte v5 header
   * plus one 48-byte flow record, all zero.
   */
  private byte[] buildNetflowPacket(int version) {
    byte[] buffer = new byte[72];
    buffer[1] = (byte) version;
    buffer[3] = 1;
    return buffer;
  }

}
