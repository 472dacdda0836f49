// Stand-in for the host server's ping statistics over a window of requests.
package com.renretec.linkserver.util.ping;

public class PingInfo {
  private boolean successful;
  private int requests;
  private int replies;
  private int loss;
  private Long minTime;
  private Long avgTime;
  private Long maxTime;
  private String error;

  public boolean isSuccessful() {
    return successful;
  }

  public void setSuccessful(boolean successful) {
    this.successful = successful;
  }

  public int getRequests() {
    return requests;
  }

  public void setRequests(int requests) {
    this.requests = requests;
  }

  public int getReplies() {
    return replies;
  }

  public void setReplies(int replies) {
    this.replies = replies;
  }

  public int getLoss() {
    return loss;
  }

  public void setLoss(int loss) {
    this.loss = loss;
  }

  public Long getMinTime() {
    return minTime;
  }

  public void setMinTime(Long minTime) {
    this.minTime = minTime;
  }

  public Long getAvgTime() {
    return avgTime;
  }

  public void setAvgTime(Long avgTime) {
    this.avgTime = avgTime;
  }

  public Long getMaxTime() {
    return maxTime;
  }

  public void setMaxTime(Long maxTime) {
    this.maxTime = maxTime;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }
}
