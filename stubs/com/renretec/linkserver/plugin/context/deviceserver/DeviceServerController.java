// Stand-in for the host server's device server session: carries data and inband commands over the line framing of DeviceServerManager.
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.data.DeviceServer;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.linkserver.plugin.device.agent.deviceservers.OutgoingDSCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.net.Socket;
import java.util.Collection;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DeviceServerController {
  private static final Logger LOG = Logger.getLogger("ag.deviceserver");
  public static final long INBAND_REPLY_TIMEOUT = 3000;
  public static final String REPLY_OK = "0";

  private final DeviceServerManager manager;
  private final DeviceServerContext context;
  private final DefaultDeviceServerPlugin plugin;
  private final Socket socket;
  private final BufferedReader in;
  private final Writer out;
  private final BlockingQueue<byte[]> clientDataQueue = new LinkedBlockingQueue<byte[]>();
  private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
  private final ExecutorService dispatcher;
  private final Thread writer;
  private volatile boolean closed;

  DeviceServerController(DeviceServerManager manager, DeviceServerContext context, DefaultDeviceServerPlugin plugin, Socket socket, BufferedReader in, Writer out) {
    this.manager = manager;
    this.context = context;
    this.plugin = plugin;
    this.socket = socket;
    this.in = in;
    this.out = out;
    dispatcher = Executors.newSingleThreadExecutor(r -> daemon(r, "Device server events " + context.getDeviceServer()));
    writer = daemon(this::writeData, "Device server writer " + context.getDeviceServer());
  }

  private static Thread daemon(Runnable r, String name) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    return t;
  }

  public DeviceServer getDeviceServer() {
    return context.getDeviceServer();
  }

  /**
   * Queues the bytes for the device; the writer thread sends each chunk as a "D hex" line.
   */
  public void sendToDevice(byte[] data) {
    clientDataQueue.add(data.clone());
  }

  /**
   * Data queued for the device and not yet sent.
   */
  public Collection<byte[]> getClientDataQueue() {
    return clientDataQueue;
  }

  /**
   * Sends "C command" and waits for the device server's "R code" line; any code but 0 fails.
   */
  public synchronized void sendSyncInbandAndCheckReplyCode(OutgoingDSCommand command) throws IOException {
    replies.clear();
    write("C " + command.getText());
    String reply;
    try {
      reply = replies.poll(INBAND_REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
    } catch(InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted waiting for reply to inband command '" + command + "'");
    }
    if(closed || reply == null) {
      throw new IOException("No reply to inband command '" + command + "' from device server " + getDeviceServer());
    }
    if(!reply.equals(REPLY_OK)) {
      throw new IOException("Inband command '" + command + "' failed with reply code " + reply);
    }
  }

  /**
   * Ends the session: the connection is closed and the plug-in's onDisconnect follows.
   */
  public void interrupt(boolean force) {
    closed = true;
    try {
      socket.close();
    } catch(IOException ex) {
      LOG.debug("Error closing device server connection", ex);
    }
  }

  void write(String line) throws IOException {
    synchronized(out) {
      out.write(line + "\n");
      out.flush();
    }
  }

  private void writeData() {
    try {
      while(!closed) {
        byte[] data = clientDataQueue.take();
        write("D " + HexFormat.of().formatHex(data));
      }
    } catch(InterruptedException ex) {
      // session ended
    } catch(IOException ex) {
      LOG.debug("Error writing to device server " + getDeviceServer(), ex);
      interrupt(true);
    }
  }

  private interface Call {
    void run() throws PluginException;
  }

  private void dispatch(String what, Call call) {
    dispatcher.execute(() -> {
      try {
        call.run();
      } catch(Exception ex) {
        LOG.error("Error in " + what + " of device server " + getDeviceServer() + ": " + ex.getMessage(), ex);
        if(what.equals("onConnect")) {
          try {
            write("ERR " + ex.getMessage());
          } catch(IOException ex1) {
            LOG.debug("Error reporting to device server", ex1);
          }
          interrupt(true);
        }
      }
    });
  }

  /**
   * Runs the session on the calling thread until the device server goes. Plug-in calls and inband
   * events run in order on one event thread, so a plug-in may wait for an inband reply there.
   */
  void run() {
    context.setConnected(true);
    writer.start();
    dispatch("onConnect", () -> plugin.onConnect(this));
    try {
      String line;
      while((line = in.readLine()) != null) {
        handle(line);
      }
    } catch(IOException ex) {
      LOG.debug("Device server " + getDeviceServer() + " connection ended: " + ex);
    } finally {
      interrupt(true);
      replies.offer("");
      writer.interrupt();
      context.setConnected(false);
      manager.disconnected(this);
      dispatch("onDisconnect", plugin::onDisconnect);
      dispatcher.shutdown();
    }
  }

  private void handle(String line) {
    String text = line.length() > 2 ? line.substring(2) : "";
    switch(line.isEmpty() ? "" : line.substring(0, 1)) {
      case "D":
        byte[] data;
        try {
          data = HexFormat.of().parseHex(text.trim());
        } catch(IllegalArgumentException ex) {
          LOG.warn("Bad data line from device server " + getDeviceServer() + ": " + line);
          return;
        }
        dispatch("onReceive", () -> plugin.onReceive(data));
        break;
      case "I":
        dispatch("inband", () -> context.fireEvent(DeviceServerContext.E_INBAND, 0, new DataRecord(DeviceServerContext.INBAND_FORMAT, text).wrap()));
        break;
      case "R":
        replies.offer(text.trim());
        break;
      default:
        LOG.warn("Unknown line from device server " + getDeviceServer() + ": " + line);
    }
  }
}
