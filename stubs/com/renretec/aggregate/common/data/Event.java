// Stand-in for the host server's event instance.
package com.renretec.aggregate.common.data;

import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Map;

public class Event {
  private final String context;
  private final String name;
  private final int level;
  private final DataTable data;
  private Map<String, Object> persistentColumns;

  public Event(String context, String name, int level, DataTable data) {
    this.context = context;
    this.name = name;
    this.level = level;
    this.data = data;
  }

  public String getContext() {
    return context;
  }

  public String getName() {
    return name;
  }

  public int getLevel() {
    return level;
  }

  public DataTable getData() {
    return data;
  }

  public Map<String, Object> getPersistentColumns() {
    return persistentColumns;
  }

  public void setPersistentColumns(Map<String, Object> persistentColumns) {
    this.persistentColumns = persistentColumns;
  }

  @Override
  public String toString() {
    return context + ":" + name + " level " + level + " " + data;
  }
}
