// Stand-in for the host server's table format: an ordered list of fields with record limits.
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.datatable.validator.TableValidator;
import com.renretec.aggregate.common.expression.Expression;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TableFormat implements Cloneable {
  public static final int UNLIMITED_RECORDS = Integer.MAX_VALUE;

  private List<FieldFormat> fields = new ArrayList<FieldFormat>();
  private int minRecords;
  private int maxRecords = UNLIMITED_RECORDS;
  private Expression namingExpression;
  private boolean reorderable;
  private Map<String, String> bindings = new LinkedHashMap<String, String>();
  private List<TableValidator> tableValidators = new LinkedList<TableValidator>();

  public TableFormat() {
  }

  public TableFormat(int minRecords, int maxRecords) {
    this.minRecords = minRecords;
    this.maxRecords = maxRecords;
  }

  public TableFormat(FieldFormat field) {
    addField(field);
  }

  public TableFormat addField(FieldFormat field) {
    return addField(field, fields.size());
  }

  public TableFormat addField(FieldFormat field, int index) {
    if(hasField(field.getName())) {
      throw new IllegalArgumentException("Field already exists: " + field.getName());
    }
    fields.add(index, field);
    return this;
  }

  public TableFormat addField(String encoded) {
    return addField(FieldFormat.create(encoded));
  }

  public FieldFormat getField(String name) {
    for(FieldFormat ff : fields) {
      if(ff.getName().equals(name)) {
        return ff;
      }
    }
    return null;
  }

  public FieldFormat getField(int index) {
    return fields.get(index);
  }

  public int getFieldIndex(String name) {
    for(int i = 0; i < fields.size(); i++) {
      if(fields.get(i).getName().equals(name)) {
        return i;
      }
    }
    return -1;
  }

  public boolean hasField(String name) {
    return getFieldIndex(name) >= 0;
  }

  public int getFieldCount() {
    return fields.size();
  }

  public List<FieldFormat> getFields() {
    return fields;
  }

  public int getMinRecords() {
    return minRecords;
  }

  public int getMaxRecords() {
    return maxRecords;
  }

  public TableFormat setMaxRecords(int maxRecords) {
    this.maxRecords = maxRecords;
    return this;
  }

  public void setNamingExpression(Expression namingExpression) {
    this.namingExpression = namingExpression;
  }

  public void setNamingExpression(String namingExpression) {
    this.namingExpression = new Expression(namingExpression);
  }

  public void setReorderable(boolean reorderable) {
    this.reorderable = reorderable;
  }

  /**
   * A binding ties a target such as "port#enabled" to an expression. It is kept by target, so the
   * field it names may be added later and the same binding may be added twice.
   */
  public void addBinding(String target, String expression) {
    bindings.put(target, expression);
  }

  public void addTableValidator(TableValidator validator) {
    tableValidators.add(validator);
  }

  public List<TableValidator> getTableValidators() {
    return tableValidators;
  }

  @Override
  public TableFormat clone() {
    try {
      TableFormat tf = (TableFormat) super.clone();
      tf.fields = new ArrayList<FieldFormat>();
      for(FieldFormat ff : fields) {
        tf.fields.add(ff.clone());
      }
      tf.bindings = new LinkedHashMap<String, String>(bindings);
      tf.tableValidators = new LinkedList<TableValidator>(tableValidators);
      return tf;
    } catch(CloneNotSupportedException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if(!(obj instanceof TableFormat)) {
      return false;
    }
    TableFormat other = (TableFormat) obj;
    return fields.equals(other.fields) && minRecords == other.minRecords && maxRecords == other.maxRecords;
  }

  @Override
  public int hashCode() {
    return fields.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for(FieldFormat ff : fields) {
      sb.append(ff);
    }
    return sb.toString();
  }
}
