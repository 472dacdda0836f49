// Stand-in for the host server's inband command to a device server, e.g. "PS30".
package com.renretec.linkserver.plugin.device.agent.deviceservers;

public class OutgoingDSCommand {
  private final String text;

  public OutgoingDSCommand(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  @Override
  public String toString() {
    return text;
  }
}
