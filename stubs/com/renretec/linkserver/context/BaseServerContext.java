// Stand-in for the host server's context implementation: holds children, variable values, definitions and listeners.
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.ValidationException;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.datatable.validator.TableValidator;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.action.ServerActionDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class BaseServerContext implements ServerContext {
  private static final Logger LOG = Logger.getLogger("ag.context");

  private final String name;
  private String description;
  private Context parent;
  private ContextManager contextManager;
  private final Map<String, Context> children = new LinkedHashMap<String, Context>();
  private final Map<String, VariableDefinition> variables = new LinkedHashMap<String, VariableDefinition>();
  private final Map<String, DataTable> values = new LinkedHashMap<String, DataTable>();
  private final Map<String, EventDefinition> events = new LinkedHashMap<String, EventDefinition>();
  private final Map<String, FunctionDefinition> functions = new LinkedHashMap<String, FunctionDefinition>();
  private final Map<String, ServerActionDefinition> actions = new LinkedHashMap<String, ServerActionDefinition>();
  private final Map<String, List<ContextEventListener>> listeners = new LinkedHashMap<String, List<ContextEventListener>>();

  public BaseServerContext(String name) {
    this(name, name);
  }

  public BaseServerContext(String name, String description) {
    this.name = name;
    this.description = description;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getPath() {
    if(parent == null) {
      return "";
    }
    return parent.getPath().isEmpty() ? name : parent.getPath() + "." + name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public Context getParent() {
    return parent;
  }

  @Override
  public synchronized Context getChild(String childName) {
    return children.get(childName);
  }

  @Override
  public synchronized List<Context> getChildren() {
    return new ArrayList<Context>(children.values());
  }

  @Override
  public synchronized void addChild(Context child) {
    if(children.containsKey(child.getName())) {
      throw new ContextRuntimeException(new ContextException("Context already exists: " + child.getPath()));
    }
    children.put(child.getName(), child);
    ((BaseServerContext) child).parent = this;
  }

  @Override
  public synchronized void removeChild(String childName) {
    children.remove(childName);
  }

  /**
   * Returns the named child, creating a plain one first if it is missing.
   */
  public synchronized Context getOrCreateChild(String childName) {
    Context child = children.get(childName);
    if(child == null) {
      child = new BaseServerContext(childName);
      addChild(child);
    }
    return child;
  }

  public void setContextManager(ContextManager contextManager) {
    this.contextManager = contextManager;
  }

  @Override
  public ContextManager getContextManager() {
    if(contextManager == null && parent != null) {
      return parent.getContextManager();
    }
    return contextManager;
  }

  @Override
  public Context get(String path, CallerController caller) {
    return getContextManager().get(path, caller);
  }

  @Override
  public synchronized VariableDefinition getVariableDefinition(String variable) {
    return variables.get(variable);
  }

  @Override
  public VariableDefinition getVariableDefinition(String variable, CallerController caller) {
    return getVariableDefinition(variable);
  }

  @Override
  public synchronized List<VariableDefinition> getVariableDefinitions(CallerController caller) {
    return new ArrayList<VariableDefinition>(variables.values());
  }

  public List<VariableDefinition> getVariableDefinitions() {
    return getVariableDefinitions(null);
  }

  @Override
  public synchronized void addVariableDefinition(VariableDefinition def) {
    variables.put(def.getName(), def);
  }

  @Override
  public synchronized void removeVariableDefinition(String variable) {
    variables.remove(variable);
    values.remove(variable);
  }

  private VariableDefinition definition(String variable) throws ContextException {
    VariableDefinition def = getVariableDefinition(variable);
    if(def == null) {
      throw new ContextException("Variable '" + variable + "' not found in context '" + getPath() + "'");
    }
    return def;
  }

  @Override
  public DataTable getVariable(String variable, CallerController caller) throws ContextException {
    VariableDefinition def = definition(variable);
    if(def.getGetter() != null) {
      return def.getGetter().get(this, def, caller, null);
    }
    return getVariableImpl(def, caller);
  }

  /**
   * The stored value, or a table of the format's minimum default records when nothing was stored.
   */
  protected DataTable getVariableImpl(VariableDefinition def, CallerController caller) throws ContextException {
    DataTable value;
    synchronized(this) {
      value = values.get(def.getName());
    }
    return value != null ? value.clone() : new DataTable(def.getFormat(), true);
  }

  /**
   * Brings the value to the variable's format, runs the format's validators, then the variable's
   * setter, or stores the value when it has none.
   */
  @Override
  public void setVariable(String variable, CallerController caller, DataTable value) throws ContextException {
    VariableDefinition def = definition(variable);
    value = conform(def.getFormat(), value);
    if(def.getSetter() != null) {
      if(def.getSetter().set(this, def, caller, null, value)) {
        return;
      }
    }
    executeDefaultSetter(variable, caller, value);
  }

  @Override
  public void setVariable(String variable, CallerController caller, Object... row) throws ContextException {
    TableFormat format = definition(variable).getFormat();
    setVariable(variable, caller, new DataRecord(format, row).wrap());
  }

  @Override
  public void setVariableField(String variable, String field, Object value, CallerController caller) throws ContextException {
    DataTable table = getVariable(variable, caller);
    table.rec().setValue(field, value);
    setVariable(variable, caller, table);
  }

  public void executeDefaultSetter(String variable, CallerController caller, DataTable value) throws ContextException {
    synchronized(this) {
      values.put(definition(variable).getName(), value.clone());
    }
    variableUpdated(variable);
  }

  /**
   * Called after a value is stored.
   */
  protected void variableUpdated(String variable) throws ContextException {
  }

  public static DataTable conform(TableFormat format, DataTable value) throws ValidationException {
    if(format == null) {
      return value;
    }
    DataTable result = value.getFormat() == format ? value : DataTableReplication.copy(value, format);
    if(result.getRecordCount() < format.getMinRecords() || result.getRecordCount() > format.getMaxRecords()) {
      throw new ValidationException("Record count " + result.getRecordCount() + " is out of range " + format.getMinRecords() + ".." + format.getMaxRecords());
    }
    for(DataRecord rec : result) {
      for(FieldFormat ff : format.getFields()) {
        for(Object v : ff.getValidators()) {
          ((FieldValidator) v).validate(rec.getValue(ff.getName()));
        }
      }
    }
    for(TableValidator tv : format.getTableValidators()) {
      tv.validate(result);
    }
    return result;
  }

  @Override
  public Object getVariableObject(String variable, CallerController caller) {
    try {
      VariableDefinition def = definition(variable);
      return DataTableConversion.beanFromTable(getVariable(variable, caller), def.getValueClass(), def.getFormat(), true);
    } catch(ContextException ex) {
      throw new ContextRuntimeException(ex);
    }
  }

  @Override
  public synchronized EventDefinition getEventDefinition(String event) {
    return events.get(event);
  }

  @Override
  public synchronized List<EventDefinition> getEventDefinitions() {
    return new ArrayList<EventDefinition>(events.values());
  }

  @Override
  public synchronized void addEventDefinition(EventDefinition def) {
    events.put(def.getName(), def);
  }

  /**
   * Stores the event with its persistent columns, then hands it to each listener of its name.
   */
  @Override
  public void fireEvent(String event, int level, DataTable data) {
    Event ev = new Event(getPath(), event, level, data);
    EventDefinition def = getEventDefinition(event);
    if(def != null) {
      ev.setPersistentColumns(PersistentEvent.toColumns(def.getPersistenceBindings(), data));
    }
    LinkServer.getDaoFactory().getEventDao().store(ev);
    List<ContextEventListener> list;
    synchronized(this) {
      list = listeners.get(event);
    }
    for(ContextEventListener l : list == null ? new ArrayList<ContextEventListener>() : list) {
      try {
        l.handle(ev);
      } catch(Exception ex) {
        LOG.warn("Error handling event '" + event + "' of '" + getPath() + "'", ex);
      }
    }
  }

  @Override
  public synchronized void addEventListener(String event, ContextEventListener listener) {
    listeners.computeIfAbsent(event, k -> new CopyOnWriteArrayList<ContextEventListener>()).add(listener);
  }

  @Override
  public synchronized FunctionDefinition getFunctionDefinition(String function) {
    return functions.get(function);
  }

  @Override
  public synchronized List<FunctionDefinition> getFunctionDefinitions() {
    return new ArrayList<FunctionDefinition>(functions.values());
  }

  @Override
  public synchronized void addFunctionDefinition(FunctionDefinition def) {
    functions.put(def.getName(), def);
  }

  @Override
  public DataTable callFunction(String function, CallerController caller, DataTable parameters) throws ContextException {
    FunctionDefinition def = getFunctionDefinition(function);
    if(def == null) {
      throw new ContextException("Function '" + function + "' not found in context '" + getPath() + "'");
    }
    DataTable input = conform(def.getInputFormat(), parameters != null ? parameters : new DataTable(def.getInputFormat(), true));
    return def.getImplementation().execute(this, def, caller, null, input);
  }

  @Override
  public synchronized void addActionDefinition(ServerActionDefinition def) {
    actions.put(def.getName(), def);
  }

  @Override
  public synchronized ServerActionDefinition getActionDefinition(String action) {
    return actions.get(action);
  }

  @Override
  public synchronized List<ServerActionDefinition> getActionDefinitions() {
    return new ArrayList<ServerActionDefinition>(actions.values());
  }

  @Override
  public String toString() {
    return getPath();
  }
}
