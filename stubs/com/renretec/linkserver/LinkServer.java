// Stand-in for the host server: builds the context tree, loads this project's plug-ins and runs a line console on standard input.
package com.renretec.linkserver;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.dao.DaoFactory;
import com.renretec.linkserver.device.DeviceManager;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.scada.ScadaContextPlugin;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.widget.WidgetsContext;
import com.renretec.linkserver.plugin.context.deviceserver.DeviceServerManager;
import com.renretec.linkserver.plugin.device.transparentlink.TransparentLinkDevicePlugin;

import net.jradius.packet.attribute.AttributeFactory;


import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LinkServer {
  public static final String ADMIN = "admin";

  private static ContextManager contextManager;
  private static final DaoFactory DAO_FACTORY = new DaoFactory();
  private static final DeviceManager DEVICE_MANAGER = new DeviceManager();
  private static final List<ContextPlugin> PLUGINS = new ArrayList<ContextPlugin>();
  private static final ServerConfig CONFIG = new ServerConfig();

  public static synchronized ContextManager getContextManager() {
    if(contextManager == null) {
      contextManager = buildTree();
    }
    return contextManager;
  }

  public static CallerController getCallerController() {
    return getContextManager().getCallerController();
  }

  public static ServerConfig getConfig() {
    return CONFIG;
  }

  public static DaoFactory getDaoFactory() {
    return DAO_FACTORY;
  }

  public static DeviceManager getDeviceManager() {
    return DEVICE_MANAGER;
  }

  public static List<ContextPlugin> getPlugins() {
    return PLUGINS;
  }

  private static ContextManager buildTree() {
    BaseServerContext root = new BaseServerContext("", "Root");
    ContextManager cm = new ContextManager(root);
    root.setContextManager(cm);
    root.addChild(new BaseServerContext("netmanagement", "Network management"));
    root.addChild(new BaseServerContext("plugins", "Plug-ins"));
    root.addChild(new BaseServerContext(ContextUtils.USERS, "Users"));
    addUser(cm, ADMIN);
    return cm;
  }

  private static void addUser(ContextManager cm, String user) {
    BaseServerContext uc = new BaseServerContext(user);
    cm.get(ContextUtils.USERS, null).addChild(uc);
    uc.addChild(new DevicesContext());
    uc.addChild(new WidgetsContext());
    uc.addChild(new BaseServerContext("filters", "Event filters"));
    uc.addChild(new BaseServerContext("favourites", "Favourites"));
    uc.addChild(new BaseServerContext("autorun", "Autorun actions"));
  }

  /**
   * Installs each plug-in as the server does, then runs the per-user resource builders for admin.
   */
  public static synchronized void start() throws Exception {
    if(!PLUGINS.isEmpty()) {
      return;
    }
    ContextManager cm = getContextManager();
    ContextPlugin[] plugins = { new NetFlowContextPlugin(), new ScadaContextPlugin() };
    for(ContextPlugin plugin : plugins) {
      plugin.install(cm);
      installInContexts(plugin, cm.getRoot());
      PLUGINS.add(plugin);
    }
    loadDeviceDrivers();
    RepositoryManager.get().build(ADMIN);
    DeviceServerManager.get().addPlugin(new TransparentLinkDevicePlugin());
    DeviceServerManager.get().start(getConfig().getDeviceServerPort());
  }

  /**
   * Offers each server context of the tree to the plug-in, as the server does.
   */
  private static void installInContexts(ContextPlugin plugin, Context con) throws Exception {
    if(con instanceof ServerContext) {
      plugin.install((ServerContext) con);
    }
    for(Context child : con.getChildren()) {
      installInContexts(plugin, child);
    }
  }

  /**
   * Registers this project's device drivers, each running its global initialization once.
   */
  public static void loadDeviceDrivers() throws Exception {
    // The RADIUS client library's attribute dictionary, loaded once by the server for its RADIUS users.
    AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
    DEVICE_MANAGER.registerDriver(IpHostDeviceDriver.ID, IpHostDeviceDriver.class, getContextManager().getRoot());
  }

  public static synchronized void stop() {
    DEVICE_MANAGER.stop();
    for(ContextPlugin plugin : PLUGINS) {
      try {
        plugin.deinstall(getContextManager());
      } catch(Exception ex) {
        Logger.getLogger("ag.server").error("Error stopping plug-in " + plugin.getId(), ex);
      }
    }
    PLUGINS.clear();
    DeviceServerManager.get().stop();
  }

  public static void main(String[] args) throws Exception {
    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.WARN);
    start();
    new Console(new BufferedReader(new InputStreamReader(System.in)), System.out).run();
    stop();
    System.exit(0);
  }
}
