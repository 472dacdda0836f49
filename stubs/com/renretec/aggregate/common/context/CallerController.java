// Stand-in for the host server's caller controller: who makes a call.
package com.renretec.aggregate.common.context;

public class CallerController<T> {
  private final String username;

  public CallerController(String username) {
    this.username = username;
  }

  public String getUsername() {
    return username;
  }
}
