// Stand-in for the host server's statistics channel: which value of a variable is sampled after each read.
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Expression;

public class StatisticsChannelProperties {
  private final Expression expression;

  public StatisticsChannelProperties(Expression expression) {
    this.expression = expression;
  }

  /**
   * The sample of a value: the expression is a field reference, {field}, read from the first record.
   */
  public Object evaluate(DataTable value) {
    String field = expression.getText().replaceAll("[{}]", "");
    return value == null || value.rec() == null || !value.getFormat().hasField(field) ? null : value.rec().getValue(field);
  }
}
