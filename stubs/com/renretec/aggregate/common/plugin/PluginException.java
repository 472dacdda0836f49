// Stand-in for the host server's plug-in exception.
package com.renretec.aggregate.common.plugin;

public class PluginException extends Exception {
  public PluginException(String message) {
    super(message);
  }

  public PluginException(String message, Throwable cause) {
    super(message, cause);
  }

  public PluginException(Throwable cause) {
    super(cause);
  }
}
