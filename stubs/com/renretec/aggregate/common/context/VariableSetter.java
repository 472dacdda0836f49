// Stand-in for the host server's variable setter.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;

public interface VariableSetter {
  boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException;
}
