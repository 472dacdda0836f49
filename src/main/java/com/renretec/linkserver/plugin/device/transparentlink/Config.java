/*
 * Holds one device's settings: a client port and two control modes, each an int code taken from
 * the constants below, with both modes defaulting to the NONE code 0.
 */
package com.renretec.linkserver.plugin.device.transparentlink;

public class Config {
  
  /**
   * Codes for deviceServerControl, while the CLIENT_ codes are for clientControl; the setters
   * store any int given.
   */
  public static final int DS_CONTROL_NONE = 0;
  public static final int DS_CONTROL_INDICATE_CONNECTION_STATUS = 1;
  public static final int CLIENT_CONTROL_NONE = 0;
  public static final int CLIENT_CONTROL_DROP_ON_DSR_PULSE = 1;

  /**
   * Stays 0 until setClientPort is called.
   */
  private int clientPort;
  private int deviceServerControl = DS_CONTROL_NONE;
  private int clientControl = CLIENT_CONTROL_NONE;

  public Config() {
    
  }
    
  public int getClientPort() {
    return clientPort;
  }

  public void setClientPort(int clientPort) {
    this.clientPort = clientPort;
  }

  public int getDeviceServerControl() {
    return deviceServerControl;
  }
  
  public void setDeviceServerControl(int deviceServerControl) {
    this.deviceServerControl = deviceServerControl;
  }
  
  public int getClientControl() {
    return clientControl;
  }
  
  public void setClientControl(int clientControl) {
    this.clientControl = clientControl;
  }
  

}
