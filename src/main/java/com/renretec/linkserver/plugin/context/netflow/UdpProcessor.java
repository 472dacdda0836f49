/*
 * Callback that receives each datagram accepted by a listener.
 */
package com.renretec.linkserver.plugin.context.netflow;

import java.net.DatagramPacket;

public interface UdpProcessor {
    public void process(DatagramPacket datagram);
}
