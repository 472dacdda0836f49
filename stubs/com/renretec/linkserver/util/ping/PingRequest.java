// Stand-in for the host server's record of one ICMP echo request.
package com.renretec.linkserver.util.ping;

public class PingRequest {
  private final boolean success;
  private final Long time;
  private final Exception exception;

  public PingRequest(boolean success, Long time, Exception exception) {
    this.success = success;
    this.time = time;
    this.exception = exception;
  }

  public boolean isSuccess() {
    return success;
  }

  /**
   * The round trip in milliseconds, null without a reply.
   */
  public Long getTime() {
    return time;
  }

  public Exception getException() {
    return exception;
  }
}
