// Stand-in for the host server's context plug-in base: an id (the package name) and a global config context.
package com.renretec.aggregate.common.plugin;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.context.BaseServerContext;

public abstract class AbstractContextPlugin implements ContextPlugin {
  private final String description;
  private Context globalConfigContext;

  public AbstractContextPlugin(String description) {
    this.description = description;
  }

  @Override
  public String getId() {
    return getClass().getPackage().getName();
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public void install(ContextManager cm) throws ContextException, PluginException {
  }

  @Override
  public void install(ServerContext context) throws ContextException, PluginException {
  }

  @Override
  public void deinstall(ContextManager cm) throws ContextException, PluginException {
    if(globalConfigContext != null) {
      globalConfigContext.getParent().removeChild(globalConfigContext.getName());
      globalConfigContext = null;
    }
  }

  public Context createGlobalConfigContext(Context root, VariableDefinition[] definitions) throws ContextException {
    globalConfigContext = createConfigContext(root, ContextUtils.pluginGlobalConfigContextName(getId()), getId(), definitions);
    return globalConfigContext;
  }

  public Context getGlobalConfigContext() {
    return globalConfigContext;
  }

  /**
   * Makes the context at the path with the variables. A stored setting, the system property
   * "settingsPrefix.variable" written in the table text form, is then set as the variable's value.
   */
  public static Context createConfigContext(Context root, String path, String settingsPrefix, VariableDefinition[] definitions) throws ContextException {
    Context parent = root;
    String[] parts = path.split("\\.");
    for(int i = 0; i < parts.length - 1; i++) {
      parent = ((BaseServerContext) parent).getOrCreateChild(parts[i]);
    }
    BaseServerContext con = new BaseServerContext(parts[parts.length - 1]);
    for(VariableDefinition def : definitions) {
      con.addVariableDefinition(def);
    }
    parent.addChild(con);
    for(VariableDefinition def : definitions) {
      String setting = System.getProperty(settingsPrefix + "." + def.getName());
      if(setting != null) {
        con.setVariable(def.getName(), root.getContextManager().getCallerController(), DataTable.parse(def.getFormat(), setting));
      }
    }
    return con;
  }
}
