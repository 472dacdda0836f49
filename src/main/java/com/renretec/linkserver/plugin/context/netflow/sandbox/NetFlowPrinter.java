/*
 * Consumer that writes a notice to standard output for every packet it receives, then has the
 * packet print itself.
 */
package com.renretec.linkserver.plugin.context.netflow.sandbox;

import com.renretec.linkserver.plugin.context.netflow.UdpConsumer;
import com.renretec.linkserver.plugin.context.netflow.protocol.UdpPacket;

public class NetFlowPrinter implements UdpConsumer {

  @Override
  public void process(UdpPacket packet) {
    System.out.println("Consumer: Packet received!");
    packet.print();
  }
}
