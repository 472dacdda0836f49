// Stand-in for the host server's variable getter.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;

public interface VariableGetter {
  DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException;
}
