// Stand-in for the host server's stored action call (favourite, autorun action): a target context, an action and its execution parameters.
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionReference {
  private final String name;
  private final String description;
  private final String targetContext;
  private final String action;
  private final Map<String, DataTable> parameters = new LinkedHashMap<String, DataTable>();

  public ActionReference(String name, String description, String targetContext, String action) {
    this.name = name;
    this.description = description;
    this.targetContext = targetContext;
    this.action = action;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getTargetContext() {
    return targetContext;
  }

  public String getAction() {
    return action;
  }

  public void addExecutionParameter(String parameter, DataTable value) {
    parameters.put(parameter, value);
  }

  /**
   * One record with a table field per parameter.
   */
  public DataTable getExecutionParameters() {
    TableFormat format = new TableFormat(1, 1);
    for(Map.Entry<String, DataTable> p : parameters.entrySet()) {
      format.addField(FieldFormat.create(p.getKey(), 'T', p.getKey(), p.getValue()));
    }
    return new DataTable(format, true);
  }
}
