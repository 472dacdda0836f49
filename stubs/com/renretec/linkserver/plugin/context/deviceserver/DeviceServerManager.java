// Stand-in for the host server's device-server subsystem: listens on the device-server port, identifies each device server and runs one plug-in instance per device server.
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.DeviceServer;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.BaseServerContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The line framing (UTF-8 lines ending in LF). A device server first sends
 * "HELLO owner name pluginId" and gets "OK", or "ERR reason" before the host closes. Then it sends
 * "D hex" (a chunk of data from the device), "I text" (an inband line of its own, fired as the
 * context's inband event) and "R code" (the reply to the last inband command, 0 for success). The
 * host sends "D hex" (data for the device), "C command" (an inband command, to be answered within
 * 3 s) and "ERR reason" when it ends the session on a plug-in failure.
 */
public class DeviceServerManager {
  private static final Logger LOG = Logger.getLogger("ag.deviceserver");
  private static final DeviceServerManager INSTANCE = new DeviceServerManager();
  public static final int HANDSHAKE_TIMEOUT = 10000;
  public static final String DEVICE_SERVERS = "deviceservers";

  private final Map<String, DefaultDeviceServerPlugin> plugins = new LinkedHashMap<String, DefaultDeviceServerPlugin>();
  private final Map<String, DefaultDeviceServerPlugin> instances = new HashMap<String, DefaultDeviceServerPlugin>();
  private final Map<String, DeviceServerController> sessions = new HashMap<String, DeviceServerController>();
  private ServerSocket serverSocket;

  public static DeviceServerManager get() {
    return INSTANCE;
  }

  /**
   * Loads a device-server plug-in once: globalInit on the root, then userInit for each user.
   */
  public synchronized void addPlugin(DefaultDeviceServerPlugin plugin) throws PluginException {
    if(plugins.containsKey(plugin.getId())) {
      return;
    }
    ContextManager cm = LinkServer.getContextManager();
    plugin.globalInit(cm.getRoot());
    for(Context user : cm.get(ContextUtils.USERS, LinkServer.getCallerController()).getChildren()) {
      plugin.userInit(user);
    }
    plugins.put(plugin.getId(), plugin);
  }

  /**
   * Listens for device servers on the loopback port; does nothing while already listening. A port
   * that cannot be bound is logged, and the server runs on without device servers.
   */
  public synchronized void start(int port) {
    if(serverSocket != null) {
      return;
    }
    ServerSocket ss;
    try {
      ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    } catch(IOException ex) {
      LOG.error("Cannot listen for device servers on port " + port + ": " + ex.getMessage());
      return;
    }
    serverSocket = ss;
    Thread t = new Thread(() -> acceptLoop(ss), "Device server listener " + port);
    t.setDaemon(true);
    t.start();
    LOG.info("Listening for device servers on port " + port);
  }

  public synchronized int getPort() {
    return serverSocket != null ? serverSocket.getLocalPort() : -1;
  }

  public void stop() {
    ArrayList<DeviceServerController> list;
    synchronized(this) {
      if(serverSocket != null) {
        try {
          serverSocket.close();
        } catch(IOException ex) {
          LOG.debug("Error closing device server listener", ex);
        }
        serverSocket = null;
      }
      list = new ArrayList<DeviceServerController>(sessions.values());
    }
    for(DeviceServerController ctrl : list) {
      ctrl.interrupt(true);
    }
  }

  private void acceptLoop(ServerSocket ss) {
    while(!ss.isClosed()) {
      try {
        Socket socket = ss.accept();
        Thread t = new Thread(() -> serve(socket), "Device server " + socket.getRemoteSocketAddress());
        t.setDaemon(true);
        t.start();
      } catch(IOException ex) {
        if(!ss.isClosed()) {
          LOG.warn("Error accepting device server", ex);
        }
      }
    }
  }

  private void serve(Socket socket) {
    try {
      socket.setSoTimeout(HANDSHAKE_TIMEOUT);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
      String hello = in.readLine();
      DeviceServerController ctrl;
      try {
        ctrl = connect(hello == null ? new String[0] : hello.trim().split("\\s+"), socket, in, out);
      } catch(Exception ex) {
        LOG.warn("Device server refused: " + ex.getMessage());
        out.write("ERR " + ex.getMessage() + "\n");
        out.flush();
        socket.close();
        return;
      }
      socket.setSoTimeout(0);
      ctrl.run();
    } catch(IOException ex) {
      LOG.debug("Device server connection failed", ex);
      try {
        socket.close();
      } catch(IOException ex1) {
        LOG.debug("Error closing device server connection", ex1);
      }
    }
  }

  private synchronized DeviceServerController connect(String[] hello, Socket socket, BufferedReader in, Writer out) throws Exception {
    if(hello.length != 4 || !hello[0].equals("HELLO")) {
      throw new IllegalArgumentException("Expected: HELLO <owner> <name> <pluginId>");
    }
    String owner = hello[1], name = hello[2], id = hello[3], key = owner + "." + name;
    DefaultDeviceServerPlugin prototype = plugins.get(id);
    if(prototype == null) {
      throw new IllegalArgumentException("Unknown device server plug-in '" + id + "'");
    }
    ContextManager cm = LinkServer.getContextManager();
    Context user = cm.get(ContextUtils.userContextName(owner), LinkServer.getCallerController());
    if(user == null) {
      throw new IllegalArgumentException("Unknown user '" + owner + "'");
    }
    if(!name.matches("[A-Za-z0-9_]+")) {
      throw new IllegalArgumentException("Illegal device server name '" + name + "'");
    }
    if(sessions.containsKey(key)) {
      throw new IllegalStateException("Device server '" + key + "' is already connected");
    }
    DefaultDeviceServerPlugin plugin = instances.get(key);
    DeviceServerContext dsc;
    if(plugin == null) {
      DeviceServer ds = new DeviceServer(owner, name, id);
      dsc = new DeviceServerContext(ds);
      Context parent = ((BaseServerContext) user).getOrCreateChild(DEVICE_SERVERS);
      parent.addChild(dsc);
      plugin = prototype.getClass().getDeclaredConstructor().newInstance();
      plugin.setDeviceServer(ds);
      dsc.setPlugin(plugin);
      try {
        plugin.init(dsc);
      } catch(PluginException ex) {
        parent.removeChild(name);
        throw ex;
      }
      instances.put(key, plugin);
    } else {
      if(!plugin.getId().equals(id)) {
        throw new IllegalArgumentException("Device server '" + key + "' uses plug-in '" + plugin.getId() + "'");
      }
      dsc = (DeviceServerContext) cm.get(ContextUtils.deviceServerContextName(owner, name), LinkServer.getCallerController());
    }
    DeviceServerController ctrl = new DeviceServerController(this, dsc, plugin, socket, in, out);
    sessions.put(key, ctrl);
    ctrl.write("OK");
    LOG.info("Device server '" + key + "' connected");
    return ctrl;
  }

  synchronized void disconnected(DeviceServerController ctrl) {
    sessions.remove(ctrl.getDeviceServer().toString(), ctrl);
    LOG.info("Device server '" + ctrl.getDeviceServer() + "' disconnected");
  }
}
