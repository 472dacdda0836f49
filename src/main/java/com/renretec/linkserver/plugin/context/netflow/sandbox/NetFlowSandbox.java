/*
 * Starts a UdpManager that pairs a NetFlowParser with the printing consumer, then keeps main
 * waiting for console input before it reports completion.
 */
package com.renretec.linkserver.plugin.context.netflow.sandbox;

import com.renretec.linkserver.plugin.context.netflow.NetFlowParser;
import com.renretec.linkserver.plugin.context.netflow.UdpManager;

public class NetFlowSandbox {

  public static void main(String... args) throws Exception {
    System.out.println("Netflow test in sandbox is started");

    new UdpManager(new NetFlowParser(), new NetFlowPrinter(), 2055, 15000L, 100 * 1024).start();

    // Blocks until a byte or end of stream arrives on standard input.
    System.in.read();

    System.out.println("Netflow test in sandbox is finished");
  }

}
