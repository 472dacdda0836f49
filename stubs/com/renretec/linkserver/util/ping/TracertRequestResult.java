// Stand-in for the host server's result of one traceroute probe.
package com.renretec.linkserver.util.ping;

public class TracertRequestResult {
  private final byte[] address;
  private final Long time;
  private final String error;

  public TracertRequestResult(byte[] address, Long time, String error) {
    this.address = address;
    this.time = time;
    this.error = error;
  }

  public byte[] getAddress() {
    return address;
  }

  public Long getTime() {
    return time;
  }

  /**
   * Null for a probe that was answered.
   */
  public String getError() {
    return error;
  }
}
