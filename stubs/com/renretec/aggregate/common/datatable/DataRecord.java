// Stand-in for the host server's data record: one row of values in a table format.
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.data.Data;

import java.awt.Color;
import java.util.Arrays;
import java.util.Date;

public class DataRecord implements Cloneable {
  private TableFormat format;
  private Object[] values;
  private DataTable table;
  private int addIndex;

  public DataRecord(TableFormat format) {
    this.format = format == null ? new TableFormat() : format;
    values = new Object[this.format.getFieldCount()];
    for(int i = 0; i < values.length; i++) {
      values[i] = this.format.getField(i).getDefaultValue();
    }
  }

  public DataRecord(TableFormat format, Object... data) {
    this(format);
    for(Object value : data) {
      addValue(value);
    }
  }

  public TableFormat getFormat() {
    return format;
  }

  public DataTable getTable() {
    return table;
  }

  void setTable(DataTable table) {
    this.table = table;
  }

  public int getFieldCount() {
    return values.length;
  }

  private int index(String name) {
    int index = format.getFieldIndex(name);
    if(index < 0) {
      throw new IllegalArgumentException("Field not found: " + name);
    }
    return index;
  }

  public Object getValue(int index) {
    return values[index];
  }

  public Object getValue(String name) {
    return values[index(name)];
  }

  public String getString(int index) {
    Object value = values[index];
    return value == null ? null : value.toString();
  }

  public String getString(String name) {
    return getString(index(name));
  }

  public Integer getInt(int index) {
    Object value = values[index];
    return value == null ? null : Integer.valueOf(((Number) value).intValue());
  }

  public Integer getInt(String name) {
    return getInt(index(name));
  }

  public Long getLong(int index) {
    Object value = values[index];
    return value == null ? null : Long.valueOf(((Number) value).longValue());
  }

  public Long getLong(String name) {
    return getLong(index(name));
  }

  public Boolean getBoolean(int index) {
    return (Boolean) values[index];
  }

  public Boolean getBoolean(String name) {
    return getBoolean(index(name));
  }

  public Date getDate(int index) {
    return (Date) values[index];
  }

  public Date getDate(String name) {
    return getDate(index(name));
  }

  public Data getData(int index) {
    return (Data) values[index];
  }

  public Data getData(String name) {
    return getData(index(name));
  }

  public DataTable getDataTable(int index) {
    return (DataTable) values[index];
  }

  public DataTable getDataTable(String name) {
    return getDataTable(index(name));
  }

  public Color getColor(String name) {
    return (Color) values[index(name)];
  }

  /**
   * Stores the value converted to the field's type; validators are not run here.
   */
  public DataRecord setValue(int index, Object value) {
    values[index] = format.getField(index).convert(value);
    return this;
  }

  public DataRecord setValue(String name, Object value) {
    return setValue(index(name), value);
  }

  /**
   * Fills the next field in order.
   */
  public DataRecord addValue(Object value) {
    if(addIndex >= values.length) {
      throw new IllegalStateException("Record has only " + values.length + " fields");
    }
    return setValue(addIndex++, value);
  }

  public DataRecord addString(String value) {
    return addValue(value);
  }

  public DataTable wrap() {
    return new DataTable(this);
  }

  @Override
  public DataRecord clone() {
    try {
      DataRecord rec = (DataRecord) super.clone();
      rec.values = new Object[values.length];
      for(int i = 0; i < values.length; i++) {
        rec.values[i] = FieldFormat.copy(values[i]);
      }
      rec.table = null;
      return rec;
    } catch(CloneNotSupportedException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof DataRecord && Arrays.equals(values, ((DataRecord) obj).values);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(values);
  }

  /**
   * Writes the record as name=value pairs separated by ", ", escaping the separators of the table
   * text form with a backslash.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < values.length; i++) {
      FieldFormat ff = format.getField(i);
      if(i > 0) {
        sb.append(", ");
      }
      sb.append(ff.getName()).append('=');
      if(values[i] instanceof DataTable) {
        sb.append(values[i]);
      } else {
        String text = ff.valueToString(values[i]);
        if(values[i] != null && text.equals("null")) {
          sb.append('\\');
        }
        sb.append(text.replaceAll("([\\\\\\[\\],;=])", "\\\\$1").replace("\n", "\\n").replace("\r", "\\r"));
      }
    }
    return sb.toString();
  }
}
