// Stand-in for the host server's device-server plug-in base: lifecycle hooks and the plug-in's global, per-user and per-device-server config contexts.
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.DeviceServer;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.linkserver.LinkServer;

public abstract class DefaultDeviceServerPlugin {
  private final String description;
  private DeviceServer deviceServer;

  public DefaultDeviceServerPlugin(String description) {
    this.description = description;
  }

  /**
   * The plug-in id is its package name, as device servers name it when they connect.
   */
  public String getId() {
    return getClass().getPackage().getName();
  }

  public String getDescription() {
    return description;
  }

  public DeviceServer getDeviceServer() {
    return deviceServer;
  }

  void setDeviceServer(DeviceServer deviceServer) {
    this.deviceServer = deviceServer;
  }

  public void globalInit(Context rootContext) throws PluginException {
  }

  public void userInit(Context userContext) throws PluginException {
  }

  public void init(DeviceServerContext deviceServerContext) throws PluginException {
  }

  public void destroy() throws PluginException {
  }

  public void onConnect(DeviceServerController controller) throws PluginException {
  }

  public void onDisconnect() throws PluginException {
  }

  public void onReceive(byte[] data) throws PluginException {
  }

  public String getStatus() {
    return null;
  }

  /**
   * Makes the plug-in's global config context; a variable may be preset by the system property
   * "pluginId.variable".
   */
  public Context createGlobalConfigContext(Context rootContext, VariableDefinition[] definitions) throws PluginException {
    return create(rootContext, ContextUtils.pluginGlobalConfigContextName(getId()), getId(), definitions);
  }

  /**
   * Makes the plug-in's config context of a user; preset by "pluginId.user.variable".
   */
  public Context createUserConfigContext(Context userContext, VariableDefinition[] definitions) throws PluginException {
    return create(userContext.getContextManager().getRoot(), userConfigContextName(userContext.getName()), getId() + "." + userContext.getName(), definitions);
  }

  /**
   * Makes the plug-in's config context of a device server; preset by "pluginId.owner.name.variable".
   * The presets run the variables' setters, so the device server is set before this is called.
   */
  public Context processConfig(DeviceServer ds, DeviceServerContext deviceServerContext, VariableDefinition[] definitions) throws PluginException {
    return create(deviceServerContext.getContextManager().getRoot(), ContextUtils.pluginConfigContextName(ds.getOwner(), ds.getName()), getId() + "." + ds.getOwner() + "." + ds.getName(), definitions);
  }

  public Context getGlobalConfigContext() {
    return find(ContextUtils.pluginGlobalConfigContextName(getId()));
  }

  public Context getUserConfigContext(String owner) {
    return find(userConfigContextName(owner));
  }

  public Context getConfigContext() {
    return deviceServer == null ? null : find(ContextUtils.pluginConfigContextName(deviceServer.getOwner(), deviceServer.getName()));
  }

  private String userConfigContextName(String user) {
    return ContextUtils.createName(ContextUtils.userContextName(user), "plugins", getId().replace('.', '_'));
  }

  private Context find(String path) {
    return LinkServer.getContextManager().get(path, LinkServer.getCallerController());
  }

  private Context create(Context root, String path, String settingsPrefix, VariableDefinition[] definitions) throws PluginException {
    try {
      return AbstractContextPlugin.createConfigContext(root, path, settingsPrefix, definitions);
    } catch(ContextException ex) {
      throw new PluginException("Cannot create config context '" + path + "': " + ex.getMessage(), ex);
    }
  }
}
