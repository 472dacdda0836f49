// Stand-in for the host server's inband report from a device server: the first character is the code, the rest the data ("J4": code J, data 4).
package com.renretec.linkserver.plugin.device.agent.deviceservers;

public class IncomingDSCommand {
  private final String code;
  private final String data;

  public IncomingDSCommand(String text) {
    if(text == null || text.isEmpty()) {
      throw new IllegalArgumentException("Empty inband command");
    }
    code = text.substring(0, 1);
    data = text.substring(1);
  }

  public String getCode() {
    return code;
  }

  public String getData() {
    return data;
  }
}
