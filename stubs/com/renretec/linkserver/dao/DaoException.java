// Stand-in for the host server's storage exception.
package com.renretec.linkserver.dao;

public class DaoException extends Exception {
  public DaoException(String message) {
    super(message);
  }
}
