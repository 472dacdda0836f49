// Stand-in for the host server's data table: records of one format, with a text form that the console reads.
package com.renretec.aggregate.common.datatable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataTable implements Iterable<DataRecord>, Cloneable {
  private TableFormat format;
  private List<DataRecord> records = new ArrayList<DataRecord>();

  /**
   * A table without a format takes the format of the first record added.
   */
  public DataTable() {
  }

  public DataTable(TableFormat format) {
    this.format = format;
  }

  public DataTable(TableFormat format, boolean createMinimumRecords) {
    this(format, createMinimumRecords ? format.getMinRecords() : 0);
  }

  public DataTable(TableFormat format, int recordCount) {
    this.format = format;
    for(int i = 0; i < recordCount; i++) {
      addRecord();
    }
  }

  public DataTable(DataRecord record) {
    this(record.getFormat());
    addRecord(record);
  }

  public TableFormat getFormat() {
    if(format == null) {
      format = new TableFormat();
    }
    return format;
  }

  public FieldFormat getFormat(String field) {
    return getFormat().getField(field);
  }

  public DataRecord addRecord() {
    DataRecord rec = new DataRecord(getFormat());
    addRecord(rec);
    return rec;
  }

  public DataTable addRecord(DataRecord record) {
    if(format == null || (format.getFieldCount() == 0 && records.isEmpty())) {
      format = record.getFormat();
    }
    record.setTable(this);
    records.add(record);
    return this;
  }

  public DataRecord rec() {
    return records.isEmpty() ? null : records.get(0);
  }

  public Object get() {
    return rec().getValue(0);
  }

  public DataRecord getRecord(int index) {
    return records.get(index);
  }

  public int getRecordCount() {
    return records.size();
  }

  public List<DataRecord> getRecords() {
    return records;
  }

  @Override
  public Iterator<DataRecord> iterator() {
    return records.iterator();
  }

  @Override
  public DataTable clone() {
    DataTable table = new DataTable(format);
    for(DataRecord rec : records) {
      table.addRecord(rec.clone());
    }
    return table;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof DataTable && records.equals(((DataTable) obj).records);
  }

  @Override
  public int hashCode() {
    return records.hashCode();
  }

  /**
   * The text form: records in square brackets, separated by "; ", each a list of name=value pairs.
   * For example {@code [port=22, timeout=500; port=23, timeout=null]}.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    for(int i = 0; i < records.size(); i++) {
      sb.append(i > 0 ? "; " : "").append(records.get(i));
    }
    return sb.append(']').toString();
  }

  /**
   * Reads the text form into a table of the given format. Fields left out keep their defaults; the
   * word null stands for no value; a backslash escapes the next character.
   */
  public static DataTable parse(TableFormat format, String text) {
    int[] pos = { 0 };
    DataTable table = parse(format == null ? new TableFormat() : format, text.trim(), pos);
    if(pos[0] != text.trim().length()) {
      throw new IllegalArgumentException("Unexpected text after table at " + pos[0] + ": " + text);
    }
    return table;
  }

  private static DataTable parse(TableFormat format, String text, int[] pos) {
    if(pos[0] >= text.length() || text.charAt(pos[0]) != '[') {
      throw new IllegalArgumentException("Table must start with '[': " + text.substring(Math.min(pos[0], text.length())));
    }
    pos[0]++;
    DataTable table = new DataTable(format);
    skipSpaces(text, pos);
    if(text.charAt(pos[0]) == ']') {
      pos[0]++;
      return table;
    }
    DataRecord rec = table.addRecord();
    while(true) {
      skipSpaces(text, pos);
      int eq = text.indexOf('=', pos[0]);
      if(eq < 0) {
        throw new IllegalArgumentException("Expected name=value at " + pos[0] + ": " + text);
      }
      String name = text.substring(pos[0], eq).trim();
      FieldFormat ff = format.getField(name);
      if(ff == null) {
        throw new IllegalArgumentException("Unknown field '" + name + "'");
      }
      pos[0] = eq + 1;
      if(pos[0] < text.length() && text.charAt(pos[0]) == '[') {
        DataTable model = ff.getDefaultValue() instanceof DataTable ? (DataTable) ff.getDefaultValue() : new DataTable();
        rec.setValue(name, parse(model.getFormat(), text, pos));
      } else {
        StringBuilder value = new StringBuilder();
        boolean escaped = false;
        while(pos[0] < text.length() && ",;]".indexOf(text.charAt(pos[0])) < 0) {
          char c = text.charAt(pos[0]++);
          if(c == '\\' && pos[0] < text.length()) {
            c = text.charAt(pos[0]++);
            c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            escaped = true;
          }
          value.append(c);
        }
        String v = value.toString();
        rec.setValue(name, v.equals("null") && !escaped ? null : ff.valueFromString(v));
      }
      if(pos[0] >= text.length()) {
        throw new IllegalArgumentException("Table not closed: " + text);
      }
      char sep = text.charAt(pos[0]++);
      if(sep == ']') {
        return table;
      }
      if(sep == ';') {
        rec = table.addRecord();
      }
    }
  }

  private static void skipSpaces(String text, int[] pos) {
    while(pos[0] < text.length() && Character.isWhitespace(text.charAt(pos[0]))) {
      pos[0]++;
    }
  }
}
