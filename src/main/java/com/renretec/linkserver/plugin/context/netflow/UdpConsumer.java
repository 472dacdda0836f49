/*
 * Callback contract for code that accepts one parsed UdpPacket per call.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.linkserver.plugin.context.netflow.protocol.UdpPacket;

public interface UdpConsumer {

  void process(final UdpPacket packet);

}
