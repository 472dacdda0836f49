// Stand-in for the host server's context: a node of the context tree with variables, events and functions.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;

import java.util.List;

public interface Context {
  String getName();

  String getPath();

  String getDescription();

  Context getParent();

  Context getChild(String name);

  List<Context> getChildren();

  void addChild(Context child);

  void removeChild(String name);

  ContextManager getContextManager();

  /**
   * Looks a context up by its full path.
   */
  Context get(String path, CallerController caller);

  VariableDefinition getVariableDefinition(String name);

  VariableDefinition getVariableDefinition(String name, CallerController caller);

  List<VariableDefinition> getVariableDefinitions(CallerController caller);

  void addVariableDefinition(VariableDefinition def);

  void removeVariableDefinition(String name);

  DataTable getVariable(String name, CallerController caller) throws ContextException;

  void setVariable(String name, CallerController caller, DataTable value) throws ContextException;

  void setVariable(String name, CallerController caller, Object... row) throws ContextException;

  void setVariableField(String variable, String field, Object value, CallerController caller) throws ContextException;

  Object getVariableObject(String name, CallerController caller);

  EventDefinition getEventDefinition(String name);

  List<EventDefinition> getEventDefinitions();

  void fireEvent(String name, int level, DataTable data);

  void addEventListener(String name, ContextEventListener listener);

  FunctionDefinition getFunctionDefinition(String name);

  List<FunctionDefinition> getFunctionDefinitions();

  DataTable callFunction(String name, CallerController caller, DataTable parameters) throws ContextException;
}
