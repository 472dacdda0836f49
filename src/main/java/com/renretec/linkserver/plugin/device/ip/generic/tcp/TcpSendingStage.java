package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import java.io.Closeable;

/**
 * The sending step of a TCP check. Data is written to the socket's own stream, so there is no
 * writer of its own to close.
 */
public class TcpSendingStage extends Stage {
  private Closeable writer;

  public Closeable getWriter() {
    return writer;
  }
}
