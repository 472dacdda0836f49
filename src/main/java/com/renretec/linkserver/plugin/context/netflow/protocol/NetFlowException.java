package com.renretec.linkserver.plugin.context.netflow.protocol;

/**
 * A flow record that cannot be used.
 */
public class NetFlowException extends Exception {

  public NetFlowException(String message) {
    super(message);
  }

}
