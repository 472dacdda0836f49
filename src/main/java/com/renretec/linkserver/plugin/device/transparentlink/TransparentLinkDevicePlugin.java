/*
 * Bridges one TCP client to a device server: bytes the client sends are passed to the device
 * through the controller, and bytes the device sends arrive in onReceive and are written back to
 * the client. Settings exist at three levels: a global port range with exceptions, an optional
 * per-account range, and per-device settings for the client port, DTR signalling and client
 * control. On connect the plugin binds a listening socket and starts ClientThread, which
 * alternates between accepting a client and reading from it. The accepted channel is shared by
 * that thread, the receive path and the inband event listener, which can drop the client when it
 * sees a short DSR pulse. On disconnect the thread is interrupted, the client is closed and the
 * listening socket is released.
 */
package com.renretec.linkserver.plugin.device.transparentlink;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextStatus;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.data.DeviceServer;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.ValidationException;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.plugin.context.deviceserver.DefaultDeviceServerPlugin;
import com.renretec.linkserver.plugin.context.deviceserver.DeviceServerContext;
import com.renretec.linkserver.plugin.context.deviceserver.DeviceServerController;
import com.renretec.linkserver.plugin.device.agent.deviceservers.IncomingDSCommand;
import com.renretec.linkserver.plugin.device.agent.deviceservers.OutgoingDSCommand;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class TransparentLinkDevicePlugin extends DefaultDeviceServerPlugin
{
  
  /**
   * Milliseconds to keep the listening socket closed after a client is dropped on a DSR pulse;
   * passed to Thread.sleep in dropClient(Long).
   */
  private static final long CLIENT_CONTROL_PAUSE = 1000;
  /**
   * Two DSR reports that differ and arrive less than this many milliseconds apart count as a
   * pulse.
   */
  private static final int DSR_PULSE_LENGTH = 300;
  
  /**
   * Joined into line commands as "P" + "S" + line + state, so lowering DTR sends "PS31" and
   * raising it sends "PS30".
   */
  private static final String PARAMETER_SET = "S";
  
  private static final int LINE_STATE_LOW = 1;
  private static final int LINE_STATE_HI = 0;
  
  private static final int DSR_LINE = 2;
  private static final int DTR_LINE = 3;
  
  /**
   * Name of the config variable in all three config contexts; the getters below read it back by
   * this name.
   */
  private static final String V_CONFIG = "config";
  
  public static final String LOG = "ag.device.link_service";
  
  public static final TableFormat USER_CONFIG_FORMAT = new TableFormat(1, 1);
  public static final TableFormat GLOBAL_CONFIG_FORMAT;
  public static final TableFormat CONFIG_FORMAT;
  
  /**
   * Upper bound in bytes for one read from the client; each read is forwarded to the device as one
   * chunk.
   */
  private static final int BLOCK_LENGTH = 1024;
  
  /**
   * Custom status set on the device server context while a client is attached; disconnectClient
   * resets it to null.
   */
  public static final int STATUS_CLIENT_CONNECTED = 100;
  
  public TransparentLinkDevicePlugin()
  {
    super(Lres.get().getString("transparentDataRouting"));
  }
  
  @Override
  public void globalInit(Context rootContext) throws PluginException
  {
    VariableDefinition vd = new VariableDefinition(V_CONFIG, GLOBAL_CONFIG_FORMAT, true, true, Lres.get().getString("globalConfig"), "default");
    vd.setSetter(new GlobalConfigSetter());
    // The value class lets getGlobalConfig cast the result of getVariableObject to GlobalConfig.
    vd.setValueClass(GlobalConfig.class);
    vd.setHelpId("ds_plugins_link_service");
    
    createGlobalConfigContext(rootContext, new VariableDefinition[]
      { vd });
  }
  
  @Override
  public void userInit(Context userContext) throws PluginException
  {
    // Per-account settings; enablePortRange decides whether ConfigSetter uses this range or the
    // global one.
    VariableDefinition vd = new VariableDefinition(V_CONFIG, USER_CONFIG_FORMAT, true, true, Lres.get().getString("perAccountConfig"), "default");
    vd.setSetter(new UserConfigSetter());
    vd.setValueClass(UserConfig.class);
    vd.setHelpId("ds_plugins_link_service");
    
    createUserConfigContext(userContext, new VariableDefinition[]
      { vd });
  }
  
  @Override
  public void init(DeviceServerContext deviceServerContext) throws PluginException
  {
    // Kept for status updates in acceptClientConnection and disconnectClient.
    this.deviceServerContext = deviceServerContext;
    
    VariableDefinition vd = new VariableDefinition(V_CONFIG, CONFIG_FORMAT, true, true, Lres.get().getString("pluginConfig"), "default");
    vd.setSetter(new ConfigSetter());
    vd.setValueClass(Config.class);
    vd.setHelpId("ds_plugins_link_service");
    
    // The returned context is stored so onConnect can re-set the variable and run ConfigSetter
    // again.
    configContext = processConfig(deviceServerContext.getDeviceServer(), deviceServerContext, new VariableDefinition[]
      { vd });
    // Subscribes to the device's inband events; the listener drives the drop-on-DSR-pulse mode.
    deviceServerContext.addEventListener("inband", notificationListener);
  }
  
  @Override
  public void destroy() throws PluginException
  {
  }
  
  public GlobalConfig getGlobalConfig()
  {
    Context globalConfigContext = getGlobalConfigContext();
    return (GlobalConfig) globalConfigContext.getVariableObject(V_CONFIG, LinkServer.getCallerController());
  }
  
  public UserConfig getUserConfig()
  {
    // The account context is looked up by the device server's owner, so every device of one owner
    // shares one range.
    Context userConfigContext = getUserConfigContext(getDeviceServer().getOwner());
    return (UserConfig) userConfigContext.getVariableObject(V_CONFIG, LinkServer.getCallerController());
  }
  
  public Config getConfig()
  {
    return (Config) getConfigContext().getVariableObject(V_CONFIG, LinkServer.getCallerController());
  }
  
  @Override
  public void onConnect(DeviceServerController controller) throws PluginException
  {
    try
    {
      // Must be set before the client thread starts, since the thread and disconnectClient both
      // call the controller.
      this.controller = controller;
      
      // Re-applying the config lets the setter auto-assign a client port
      if (getConfig().getClientPort() == 0)
      {
        // Locks on the plugin's runtime class, so only one instance at a time runs this re-apply.
        synchronized (getClass())
        {
          // Writes the current value back unchanged; the setter sees clientPort 0, picks a free
          // port and stores it, so the bind below uses a real port.
          configContext.setVariable(V_CONFIG, LinkServer.getCallerController(), configContext.getVariable(V_CONFIG, LinkServer.getCallerController()));
        }
      }
      
      // Has to come before the thread starts: the thread's first pass calls accept on this socket.
      openClientListeningSocket();
      
      clientThread = new ClientThread();
      clientThread.start();
    }
    catch (Exception ex)
    {
      // Any failure here, such as no free port or a failed bind, surfaces as a single
      // PluginException.
      throw new PluginException(Lres.get().getString("cantOpenClientSocket"), ex);
    }
  }
  
  @Override
  public void onDisconnect() throws PluginException
  {
    try
    {
      Logger.getLogger(LOG).info("Device server disconencted, disconnecting client");
      
      if (clientThread != null)
      {
        // Interrupting the thread while it waits in read or accept closes that channel and raises
        // ClosedByInterruptException, which ends its loop.
        clientThread.interrupt();
      }
      
      if (isClientConnected())
      {
        disconnectClient();
      }
      
      // Releases the port; if a client was connected, the listening socket was already closed and
      // this does nothing.
      closeClientListeningSocket();
    }
    catch (Exception ex)
    {
      throw new PluginException(Lres.get().getString("errStoppingPlugin"), ex);
    }
  }
  
  @Override
  public void onReceive(byte[] data) throws PluginException
  {
    // Device data that arrives while no client is attached is discarded.
    if (isClientConnected())
    {
      Logger.getLogger(LOG).debug("Sending " + data.length + " bytes from " + controller.getDeviceServer().getOwner() + "." + controller.getDeviceServer().getName() + " to client on port " + getConfig().getClientPort());
      
      try
      {
        // After put, position and limit both equal the length; compact moves no bytes and resets
        // position to 0 with limit at capacity, so for 5 bytes the buffer holds 0..5 and write
        // sends all 5.
        destinationSocketChannel.write(ByteBuffer.allocate(data.length).put(data).compact());
      }
      catch (IOException ex)
      {
        try
        {
          // A failed write counts as the client leaving: the client is closed and listening
          // resumes with no pause.
          dropClient();
        }
        catch (Exception ex1)
        {
          throw new PluginException(ex1);
        }
      }
    }
  }
  
  protected void openClientListeningSocket() throws IOException
  {
    Logger.getLogger(LOG).info("Starting to listen port " + getConfig().getClientPort());
    
    // Does nothing if a listening socket already exists, so dropClient can call this after every
    // disconnect.
    if (destinationServerSocketChannel == null)
    {
      destinationServerSocketChannel = ServerSocketChannel.open();
      // Blocking mode makes accept in the client thread wait for a connection.
      destinationServerSocketChannel.configureBlocking(true);
      
      // SO_REUSEADDR lets the same port be bound again while earlier connections on it linger in
      // TIME_WAIT.
      destinationServerSocketChannel.socket().setReuseAddress(true);
      // An InetSocketAddress built from a port alone uses the wildcard address, so the port
      // listens on all interfaces.
      destinationServerSocketChannel.socket().bind(new InetSocketAddress(getConfig().getClientPort()));
    }
  }
  
  protected void closeClientListeningSocket() throws IOException
  {
    Logger.getLogger(LOG).info("Stopping to listen client port");
    
    if (destinationServerSocketChannel != null)
    {
      destinationServerSocketChannel.close();
      // Cleared so the next openClientListeningSocket creates and binds a fresh channel.
      destinationServerSocketChannel = null;
    }
  }
  
  /**
   * True while a channel is held, whether or not the peer is still reachable.
   */
  public boolean isClientConnected()
  {
    if (destinationSocketChannel != null)
    {
      return true;
    }
    
    return false;
  }
  
  protected void dropClient() throws IOException, ContextException
  {
    // Drops with no pause, so listening resumes at once.
    dropClient(null);
  }
  
  /**
   * Order matters: the client is closed first, then the optional pause, then listening resumes.
   * Drops are exclusive, so the client thread's drop waits out a pause and then has nothing to do.
   */
  protected synchronized void dropClient(Long pause) throws IOException, ContextException
  {
    disconnectClient();
    
    if (pause != null)
    {
      try
      {
        // The sleep holds this object's lock, so onReceive writes can go on, but other drops wait
        // out the pause.
        Thread.currentThread().sleep(pause);
      }
      catch (InterruptedException ex)
      {
        // When interrupted, the exception is thrown before the listening socket is reopened.
        throw new ContextException("Interrupted during pause before client socket re-open");
      }
    }
    
    openClientListeningSocket();
  }
  
  private void disconnectClient() throws IOException
  {
    // Returns early when no channel is held, so repeated calls do nothing.
    if (!isClientConnected())
    {
      return;
    }
    
    deviceServerContext.setCustomStatus(null);
    
    // Empties the controller's client data queue, so nothing queued there outlives this
    // connection.
    controller.getClientDataQueue().clear();
    
    if (destinationSocketChannel != null)
    {
      destinationSocketChannel.close();
      destinationSocketChannel = null;
    }
    
    // Only in the DTR indication mode: sends "PS31". A failure is only logged, so the disconnect
    // still finishes.
    if (getConfig().getDeviceServerControl() == Config.DS_CONTROL_INDICATE_CONNECTION_STATUS)
    {
      try
      {
        Logger.getLogger(LOG).info("Dropping Device Server DTR line");
        controller.sendSyncInbandAndCheckReplyCode(new OutgoingDSCommand("P" + PARAMETER_SET + DTR_LINE + LINE_STATE_LOW));
      }
      catch (Exception ex)
      {
        Logger.getLogger(LOG).error("Error dropping Device Server DTR line", ex);
      }
    }
    
    EventHelper.fireInfoEvent(ContextUtils.deviceServerContextName(controller.getDeviceServer().getOwner(), controller.getDeviceServer().getName()), 2, Lres.get().getString("clientDisconnected"));
    Logger.getLogger(LOG).info("Client disconnected");
  }
  
  protected void acceptClientConnection() throws IOException, ContextException
  {
    // In blocking mode accept waits until a client arrives; the channel goes into the volatile
    // field that onReceive and the listener read.
    destinationSocketChannel = destinationServerSocketChannel.accept();
    
    if (destinationSocketChannel != null)
    {
      destinationSocketChannel.configureBlocking(true);
      destinationSocketChannel.socket().setReuseAddress(true);
      
      String clientAddress = destinationSocketChannel.socket().getInetAddress().getHostAddress();
      
      EventHelper.fireInfoEvent(ContextUtils.deviceServerContextName(controller.getDeviceServer().getOwner(), controller.getDeviceServer().getName()), 2, Lres.get().getString("clientConnectedFrom") + clientAddress);
      Logger.getLogger(LOG).info("New client connection from " + clientAddress + ":" + destinationSocketChannel.socket().getPort());
      
      // Closing the listener after one accept means no second client can connect until this one is
      // dropped and listening resumes.
      closeClientListeningSocket();
      
      if (getConfig().getDeviceServerControl() == Config.DS_CONTROL_INDICATE_CONNECTION_STATUS)
      {
        try
        {
          Logger.getLogger(LOG).info("Raising Device Server DTR line");
          // Sends "PS30"; as on disconnect, a failure is only logged.
          controller.sendSyncInbandAndCheckReplyCode(new OutgoingDSCommand("P" + PARAMETER_SET + DTR_LINE + LINE_STATE_HI));
        }
        catch (Exception ex)
        {
          Logger.getLogger(LOG).error("Error raising Device Server DTR line", ex);
        }
      }
      
      deviceServerContext.setCustomStatus(new ContextStatus(STATUS_CLIENT_CONNECTED, Lres.get().getString("clientConnectedFrom") + clientAddress));
    }
  }
  
  /**
   * Runs for the life of one device connection: with no client it waits in accept, with a client
   * it copies client bytes to the device.
   */
  private class ClientThread extends Thread
  {
    
    public ClientThread()
    {
      // getName() here is Thread's own, so the name looks like "TransparentLink client/Thread-7".
      setName("TransparentLink client/" + getName());
    }
    
    @Override
    public void run()
    {
      // Both catch blocks set the interrupt flag again, so any error ends the loop as well as an
      // interrupt.
      while (!isInterrupted())
      {
        try
        {
          ByteBuffer buf = ByteBuffer.allocate(BLOCK_LENGTH);
          buf.clear();
          
          int read = 0;
          // Read once: a DSR pulse drops the client on the event thread and clears the field.
          SocketChannel channel = destinationSocketChannel;
          if (channel != null)
          {
            try
            {
              // Blocking read: it returns at least one byte, or -1 at end of stream. Interrupting
              // this thread closes the channel and raises ClosedByInterruptException; a drop on
              // another thread closes it and raises an IOException, handled as the client leaving.
              read = channel.read(buf);
            }
            catch (ClosedByInterruptException ex)
            {
              // Rethrown so the outer catch ends the thread rather than treating it as a client
              // leaving.
              throw ex;
            }
            catch (IOException ex)
            {
              dropClient();
              // Skips the checks below; the next pass sees a null field and waits in accept.
              continue;
            }
            
            if (read == -1)
            {
              // End of stream means the client closed its side; read is -1, so nothing is
              // forwarded.
              dropClient();
            }
            
            if (read > 0)
            {
              Logger.getLogger(LOG).debug("Transferring " + read + " bytes from client on port " + getConfig().getClientPort() + " to " + controller.getDeviceServer());
              // flip sets limit to the bytes read and position to 0; a 300-byte read yields a
              // 300-byte array.
              buf.flip();
              byte[] data = new byte[buf.remaining()];
              buf.get(data);
              
              controller.sendToDevice(data);
            }
          }
          else
          {
            // Blocks until a client connects; the next pass then reads from it.
            acceptClientConnection();
          }
          
        }
        catch (ClosedByInterruptException ex)
        {
          Logger.getLogger(LOG).debug("Client thread interrupted");
          // Also calls interrupt(true) on the controller before the thread stops; nothing in this
          // class restarts the thread until onConnect runs again.
          controller.interrupt(true);
          Thread.currentThread().interrupt();
        }
        catch (Exception ex)
        {
          // Any other failure, for example in accept or sendToDevice, ends the thread the same
          // way.
          Logger.getLogger(LOG).warn("Error in client thread", ex);
          controller.interrupt(true);
          Thread.currentThread().interrupt();
        }
      }
    }
    
  }
  
  /**
   * Validates the per-device settings, or picks a port when clientPort is 0, before storing them.
   */
  private class ConfigSetter implements VariableSetter
  {
    
    /**
     * Maps client port to device server for every device server using this plugin id, read from
     * each one's stored config. Port 0 is skipped, a device without a config context is skipped,
     * and if two share a port the one found later replaces the earlier entry.
     */
    private synchronized Map<Integer, DeviceServer> getBusyPortList() throws ValidationException
    {
      Map<Integer, DeviceServer> ports = new TreeMap<Integer, DeviceServer>();
      
      try
      {
        String mask = ContextUtils.deviceServerContextName("*", "*");
        for (com.renretec.aggregate.common.context.Context itercon : ContextUtils.expandMaskToContexts(mask, LinkServer.getContextManager(), LinkServer.getCallerController()))
        {
          DeviceServerContext dscon = (DeviceServerContext) itercon;
          
          DeviceServer ds = dscon.getDeviceServer();
          if (!Util.equals(ds.getDeviceplugin(), getId()))
          {
            continue;
          }
          
          Context con = LinkServer.getContextManager().get(ContextUtils.pluginConfigContextName(ds.getOwner(), ds.getName()), LinkServer.getCallerController());
          if (con == null)
          {
            continue;
          }
          
          DataTable cfg = con.getVariable(V_CONFIG, LinkServer.getCallerController());
          Config config = (Config) DataTableConversion.beanFromTable(cfg, Config.class, CONFIG_FORMAT, true);
          
          if (config.getClientPort() != 0)
          {
            ports.put(config.getClientPort(), ds);
          }
        }
        
        return ports;
      }
      catch (Exception ex)
      {
        String msg = Lres.get().getString("errGettingListOfDss") + " '" + getId() + "'";
        Logger.getLogger(LOG).warn(msg, ex);
        // Any lookup or conversion failure fails the whole set as a ValidationException.
        throw new ValidationException(msg + ": " + ex, ex);
      }
    }
    
    public synchronized int findFreePort(int portRangeMin, int portRangeMax) throws ValidationException
    {
      Logger.getLogger(LOG).debug("Trying to find a free client port for Device Server");
      // Exceptions always come from the global config, even when an account range is in use.
      final List exceptions = ClientPortUtils.getPortExceptionsList(getGlobalConfig().getPortRangeExceptions());
      Map ports = null;
      try
      {
        ports = getBusyPortList();
      }
      catch (ContextException ex)
      {
        final String msg = Lres.get().getString("errGettingListOfBusyPorts");
        Logger.getLogger(LOG).warn(msg, ex);
        throw new ValidationException(msg + ": " + ex, ex);
      }
      
      // Scans upward with both ends inclusive and returns the first port not held by another
      // device server and not listed as an exception; for 50000..50002, with 50000 held elsewhere
      // and 50001 listed, the result is 50002. If min exceeds max, no port is tried.
      for (int i = portRangeMin; i <= portRangeMax; i++)
      {
        DeviceServer ds = (DeviceServer) ports.get(new Integer(i));
        
        if (ds != null)
        {
          boolean bad = true;
          
          // A device server is the same one when both owner and name match; a port this device
          // already holds counts as free.
          if ((getDeviceServer() != null) && ds.getOwner().equals(getDeviceServer().getOwner()) && ds.getName().equals(getDeviceServer().getName()))
          {
            bad = false;
          }
          
          if (bad)
          {
            continue;
          }
        }
        
        if (!exceptions.contains(i))
        {
          return i;
        }
      }
      
      // Thrown once every port in the range is held or excepted.
      throw new ValidationException(Lres.get().getString("cantAssignPortNoFree"));
    }
    
    @Override
    public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
    {
      // getClass() here is ConfigSetter's, so one lock covers all setters and two devices cannot
      // both claim the same free port.
      synchronized (getClass())
      {
        try
        {
          BaseServerContext lsc = (BaseServerContext) con;
          
          UserConfig userConfig = getUserConfig();
          GlobalConfig globalConfig = getGlobalConfig();
          
          // Both ends come from the account range when it is enabled and from the global range
          // otherwise, never one from each.
          int portRangeMin = userConfig.isEnablePortRange() ? userConfig.getPortRangeMin() : globalConfig.getPortRangeMin();
          int portRangeMax = userConfig.isEnablePortRange() ? userConfig.getPortRangeMax() : globalConfig.getPortRangeMax();
          
          Logger.getLogger(LOG).debug("Validating transparent link plugin config");
          
          // A nonzero port must lie inside the range, must not be an exception and must not be
          // held by another device server; 0 asks for auto-assignment.
          int port = value.rec().getInt("clientPort");
          if (port != 0)
          {
            if ((port < portRangeMin) || (port > portRangeMax))
            {
              throw new ValidationException(Lres.get().getString("clPortOurOfRange") + " (" + portRangeMin + "..." + portRangeMax + ")");
            }
            
            List exceptions = ClientPortUtils.getPortExceptionsList(globalConfig.getPortRangeExceptions());
            if (exceptions.contains(port))
            {
              throw new ValidationException(Lres.get().getString("clPortInExceptions"));
            }
            
            Map ports = getBusyPortList();
            if (ports.containsKey(port))
            {
              DeviceServer ds = (DeviceServer) ports.get(port);
              // The busy check applies only when getDeviceServer() returns a device server; the
              // holder must then match its owner and name.
              if (getDeviceServer() != null)
              {
                if ((!ds.getOwner().equals(getDeviceServer().getOwner())) || (!ds.getName().equals(getDeviceServer().getName())))
                {
                  throw new ValidationException(Lres.get().getString("clPortBusy") + " '" + ds.getOwner() + "." + ds.getName() + "'");
                }
              }
            }
          }
          else
          {
            port = findFreePort(portRangeMin, portRangeMax);
            // Writes the chosen port into the value itself, so the stored config holds the real
            // port.
            value.rec().setValue("clientPort", port);
            
            Logger.getLogger(LOG).info("Auto-assigned port " + port + " to Device Server" + (getDeviceServer() != null ? (" '" + getDeviceServer().getOwner() + "." + getDeviceServer().getName() + "'") : ""));
          }
          
          // Stores the value only after every check has passed.
          lsc.executeDefaultSetter(def.getName(), caller, value);
        }
        catch (Exception ex)
        {
          // Every failure, including the range checks above, is rethrown as a ValidationException
          // with the original message.
          throw new ValidationException(ex.getMessage(), ex);
        }
      }
      
      return true;
    }
  }
  
  /**
   * dsrState and dsrStorageTime carry over between events; dsrState is null until the first "J"
   * report.
   */
  private final ContextEventListener notificationListener = new ServerEventListener()
  {
    private Boolean dsrState;
    private long dsrStorageTime;
    
    @Override
    public void handle(Event event) throws EventHandlingException
    {
      // Config is read on every event, so switching the client control mode takes effect with the
      // next event.
      if (getConfig().getClientControl() != Config.CLIENT_CONTROL_DROP_ON_DSR_PULSE)
      {
        return;
      }
      
      String text = event.getData().rec().getString("text");
      try
      {
        IncomingDSCommand cmd = new IncomingDSCommand(text);
        
        if (Util.equals("J", cmd.getCode()))
        {
          // The data is parsed as a decimal integer and the bit with value 4 is taken as DSR: "5"
          // gives true, "3" gives false. Non-numeric data throws and is logged below.
          boolean currentDsrState = (Integer.valueOf(cmd.getData()) & 4) > 0;
          
          // The first report only records the state.
          if (dsrState != null)
          {
            if (currentDsrState != dsrState)
            {
              // Measured from the previous "J" report, not the previous change: true at 0 ms then
              // false at 120 ms drops the client, while false at 500 ms does not.
              long delta = System.currentTimeMillis() - dsrStorageTime;
              if (delta < DSR_PULSE_LENGTH)
              {
                Logger.getLogger(LOG).info("Disconnecting client on DSR line pulse");
                // Runs on the event thread and sleeps there for the pause before listening
                // resumes.
                dropClient(CLIENT_CONTROL_PAUSE);
              }
            }
          }
          
          // Updated on every "J" report, whether or not the state changed.
          dsrState = currentDsrState;
          dsrStorageTime = System.currentTimeMillis();
        }
      }
      catch (Exception ex)
      {
        // Errors are logged and not rethrown, so event handling goes on.
        Logger.getLogger(LOG).error("Error handling DS inband '" + text + "'", ex);
      }
      
    }
  };
  
  private Context configContext;
  private DeviceServerContext deviceServerContext;
  
  /**
   * Null until onConnect.
   */
  private DeviceServerController controller = null;
  
  /**
   * Null while a client is connected and after onDisconnect.
   */
  private ServerSocketChannel destinationServerSocketChannel = null;
  /**
   * Volatile because the client thread, the event thread and onReceive all read or replace it.
   */
  private volatile SocketChannel destinationSocketChannel = null;
  
  private ClientThread clientThread;
  
  public DeviceServerController getController()
  {
    return controller;
  }
  
  @Override
  public String getStatus()
  {
    // Reports the client port when a config exists, then either the client's address or the
    // not-connected text.
    return (getConfig() != null ? (Lres.get().getString("clientPort") + " " + getConfig().getClientPort() + ", ") : "") + (isClientConnected() ? (Lres.get().getString("clientConnectedFrom") + destinationSocketChannel.socket().getInetAddress().getHostAddress()) : Lres.get().getString("clientNotConnected"));
  }
  
  /**
   * Port range fields carry PORT_VALIDATOR; clientPort has none, so 0 reaches ConfigSetter, which
   * treats it as a request to auto-assign.
   */
  static
  {
    USER_CONFIG_FORMAT.addField("<enablePortRange><B><D=" + Lres.get().getString("enableDedicatedPortRange") + ">");
    FieldFormat ff = FieldFormat.create("<portRangeMin><I><D=" + Lres.get().getString("lowestPortAssignedUnderAcc") + ">");
    ff.addValidator(ValidatorHelper.PORT_VALIDATOR);
    USER_CONFIG_FORMAT.addField(ff);
    ff = FieldFormat.create("<portRangeMax><I><D=" + Lres.get().getString("highestPortAssignedUnderAcc") + ">");
    ff.addValidator(ValidatorHelper.PORT_VALIDATOR);
    USER_CONFIG_FORMAT.addField(ff);
    
    GLOBAL_CONFIG_FORMAT = new TableFormat(1, 1);
    FieldFormat ff1 = FieldFormat.create("<portRangeMin><I><A=50000><D=" + Lres.get().getString("lowestPortAssignedToDss") + ">");
    ff1.addValidator(ValidatorHelper.PORT_VALIDATOR);
    GLOBAL_CONFIG_FORMAT.addField(ff1);
    ff1 = FieldFormat.create("<portRangeMax><I><A=60000><D=" + Lres.get().getString("highestPortAssignedToDss") + ">");
    ff1.addValidator(ValidatorHelper.PORT_VALIDATOR);
    GLOBAL_CONFIG_FORMAT.addField(ff1);
    GLOBAL_CONFIG_FORMAT.addField("<portRangeExceptions><S><D=" + Lres.get().getString("commaSeparatedExceptions") + ">");
    
    CONFIG_FORMAT = new TableFormat(1, 1);
    CONFIG_FORMAT.addField("<clientPort><I><D=" + Lres.get().getString("clientPortNumber") + ">");
    // The two selection values are the only ones the DTR checks compare against.
    FieldFormat ff2 = FieldFormat.create("<deviceServerControl><I><D=" + Lres.get().getString("dsControl") + ">");
    ff2.addSelectionValue(Config.DS_CONTROL_NONE, Cres.get().getString("none"));
    ff2.addSelectionValue(Config.DS_CONTROL_INDICATE_CONNECTION_STATUS, Lres.get().getString("dtrIndicateClientConnectionStatus"));
    CONFIG_FORMAT.addField(ff2);
    // Only CLIENT_CONTROL_DROP_ON_DSR_PULSE turns on the inband listener's drop logic.
    ff2 = FieldFormat.create("<clientControl><I><D=" + Lres.get().getString("clientControl") + ">");
    ff2.addSelectionValue(Config.CLIENT_CONTROL_NONE, Cres.get().getString("none"));
    ff2.addSelectionValue(Config.CLIENT_CONTROL_DROP_ON_DSR_PULSE, Lres.get().getString("dropClientOnDsrPulse"));
    CONFIG_FORMAT.addField(ff2);
  }
}
