// Stand-in for the host server's variable definition.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.TableFormat;

public class VariableDefinition {
  private final String name;
  private TableFormat format;
  private final boolean readable;
  private final boolean writable;
  private String description;
  private String group;
  private VariableGetter getter;
  private VariableSetter setter;
  private Class valueClass;
  private String helpId;
  private String iconId;
  private String writePermissions;

  public VariableDefinition(String name, TableFormat format, boolean readable, boolean writable, String description, String group) {
    this.name = name;
    this.format = format;
    this.readable = readable;
    this.writable = writable;
    this.description = description;
    this.group = group;
  }

  public VariableDefinition(String name, TableFormat format, boolean readable, boolean writable, String description) {
    this(name, format, readable, writable, description, null);
  }

  public String getName() {
    return name;
  }

  public TableFormat getFormat() {
    return format;
  }

  public boolean isReadable() {
    return readable;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getGroup() {
    return group;
  }

  public VariableGetter getGetter() {
    return getter;
  }

  public void setGetter(VariableGetter getter) {
    this.getter = getter;
  }

  public VariableSetter getSetter() {
    return setter;
  }

  public void setSetter(VariableSetter setter) {
    this.setter = setter;
  }

  public Class getValueClass() {
    return valueClass;
  }

  public void setValueClass(Class valueClass) {
    this.valueClass = valueClass;
  }

  public void setHelpId(String helpId) {
    this.helpId = helpId;
  }

  public void setIconId(String iconId) {
    this.iconId = iconId;
  }

  public void setWritePermissions(String writePermissions) {
    this.writePermissions = writePermissions;
  }

  @Override
  public String toString() {
    return name + " (" + description + ")" + (writable ? "" : " read-only");
  }
}
