// Stand-in for the host server's storage access.
package com.renretec.linkserver.dao;

public class DaoFactory {
  private final EventDao eventDao = new EventDao();

  public EventDao getEventDao() {
    return eventDao;
  }
}
