/*
 * Collects the stages of one TCP exchange in the order they start. Error messages go to the most
 * recently started stage, and the whole result is OK only if every stage is.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import java.util.LinkedList;
import java.util.List;

public class StagedResult {

  private List<Stage> stages = new LinkedList<Stage>();

  public void startStage(Stage aStage) {
    stages.add(aStage);
  }

  public void startStage() {
    startStage(new Stage());
  }
  
  public void addErrorMessage(String message) {
    getCurrentStage().addErrorMessage(message);
  }

  /**
   * Returns null when no stage has been started yet.
   */
  public Stage getCurrentStage() {
    if (stages.isEmpty()) {
      return null;
    }
    return stages.get(stages.size() - 1);
  }

  public boolean isOk() {
    for (Stage each : stages) {
      if (!each.isOk()) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Returns the first non-empty message in stage order, so the earliest failing stage wins.
   * Returns null if no stage has a message.
   */
  public String getErrorMessage() {
    for (Stage each : stages) {
      String message = each.getErrorMessage();
      if (message != null && !message.isEmpty()) {
        return message;
      }
    }
    return null;
  }

}
