// Stand-in for the host server's record replication helper.
package com.renretec.aggregate.common.datatable;

public class DataTableReplication {
  /**
   * Copies the values of the fields that both records have, by name.
   */
  public static void copyRecord(DataRecord source, DataRecord target) {
    for(FieldFormat ff : source.getFormat().getFields()) {
      if(target.getFormat().hasField(ff.getName())) {
        target.setValue(ff.getName(), FieldFormat.copy(source.getValue(ff.getName())));
      }
    }
  }

  /**
   * A copy of the source table in the target format, record by record and field by field.
   */
  public static DataTable copy(DataTable source, TableFormat format) {
    DataTable result = new DataTable(format);
    for(DataRecord rec : source) {
      copyRecord(rec, result.addRecord());
    }
    return result;
  }
}
