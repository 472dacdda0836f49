// Stand-in for the host server's event definition.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedList;
import java.util.List;

public class EventDefinition {
  private final String name;
  private final TableFormat format;
  private final String description;
  private final String group;
  private int level;
  private long expirationPeriod;
  private boolean dedicatedTablePreferred;
  private final List<PersistentEvent.Binding> persistenceBindings = new LinkedList<PersistentEvent.Binding>();

  public EventDefinition(String name, TableFormat format, String description, String group) {
    this.name = name;
    this.format = format;
    this.description = description;
    this.group = group;
  }

  public EventDefinition(String name, TableFormat format, String description) {
    this(name, format, description, null);
  }

  public String getName() {
    return name;
  }

  public TableFormat getFormat() {
    return format;
  }

  public String getDescription() {
    return description;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public void setExpirationPeriod(long expirationPeriod) {
    this.expirationPeriod = expirationPeriod;
  }

  public void setDedicatedTablePreferred(boolean dedicatedTablePreferred) {
    this.dedicatedTablePreferred = dedicatedTablePreferred;
  }

  public void addPersistenceBinding(PersistentEvent.Binding binding) {
    persistenceBindings.add(binding);
  }

  public List<PersistentEvent.Binding> getPersistenceBindings() {
    return persistenceBindings;
  }

  @Override
  public String toString() {
    return name + " (" + description + ")";
  }
}
