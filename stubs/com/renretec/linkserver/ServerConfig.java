// Stand-in for the host server's configuration: settings read from system properties.
package com.renretec.linkserver;

public class ServerConfig {
  public static final String DEVICE_SERVER_PORT = "deviceServerPort";
  public static final int DEFAULT_DEVICE_SERVER_PORT = 6460;

  /**
   * The TCP port device servers connect to (system property deviceServerPort).
   */
  public int getDeviceServerPort() {
    return Integer.getInteger(DEVICE_SERVER_PORT, DEFAULT_DEVICE_SERVER_PORT);
  }
}
