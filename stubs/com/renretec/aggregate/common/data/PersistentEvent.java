// Stand-in for the host server's persistent event columns: an event field stored in a generic column under an index name.
package com.renretec.aggregate.common.data;

import com.renretec.aggregate.common.datatable.DataTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersistentEvent {
  private static final String FIELD_PREFIX = "index_";

  public static class Binding {
    private final String index;
    private final String type;
    private final String column;
    private final String field;

    Binding(String index, String type, String column, String field) {
      this.index = index;
      this.type = type;
      this.column = column;
      this.field = field;
    }

    public String getIndex() {
      return index;
    }

    public String getColumn() {
      return column;
    }

    public String getField() {
      return field;
    }
  }

  public static Binding createPersistenceBinding(String index, String type, String column, String field) {
    return new Binding(index, type, column, field);
  }

  public static String createPersistentFieldName(String index) {
    return FIELD_PREFIX + index;
  }

  public static String indexOfPersistentFieldName(String fieldName) {
    return fieldName.substring(FIELD_PREFIX.length());
  }

  /**
   * Writes the bound fields of the event's first record into their columns, in binding order.
   */
  public static Map<String, Object> toColumns(List<Binding> bindings, DataTable data) {
    Map<String, Object> columns = new HashMap<String, Object>();
    for(Binding b : bindings) {
      if(data.getRecordCount() > 0 && data.getFormat().hasField(b.field)) {
        columns.put(b.column, data.rec().getValue(b.field));
      }
    }
    return columns;
  }
}
