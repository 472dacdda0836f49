package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import com.renretec.linkserver.plugin.device.ip.Lres;

/**
 * One step of a TCP check. It is ok until an error is added or it is marked failed.
 */
public class Stage {
  private String errorMessage;
  private boolean failed;

  public void addErrorMessage(String message) {
    errorMessage = errorMessage == null ? message : errorMessage + "; " + message;
  }

  /**
   * Fails the stage for want of a reply.
   */
  public void setFailed() {
    failed = true;
    addErrorMessage(Lres.get().getString("noReply"));
  }

  public boolean isOk() {
    return !failed && errorMessage == null;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
