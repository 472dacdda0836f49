/*
 * Receives UDP datagrams on one port in its own daemon thread and passes each to a UdpProcessor.
 * The constructor only creates the thread. start clears the finished flag and starts the thread,
 * and stop sets the flag and interrupts it. run binds the socket and then loops on a receive with
 * a timeout, so the flag is checked again after every timeout. A failed bind is logged and ends
 * the thread.
 */
package com.renretec.linkserver.plugin.context.netflow;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.log4j.Logger;

final class UdpListener implements Runnable {

  private static final String LOG = "ag.context.netflow";
  private UdpProcessor processor;
  private Thread thread;
  /**
   * Null until start runs; calling run directly before start unboxes null in the loop test and
   * throws NullPointerException.
   */
  private volatile Boolean finished = null;
  private final int port;
  private final long timeout;
  private final byte[] buffer;

  public UdpListener(int portInt, long timeoutMillisecondsLong, UdpProcessor aUdpProcessor, int bufferSizeInt) {
    this(portInt, timeoutMillisecondsLong, bufferSizeInt);
    setProcessor(aUdpProcessor);
  }

  public UdpListener(int portInt, long timeoutMillisecondsLong, int bufferSizeInt) {
    port = portInt;
    buffer = new byte[bufferSizeInt];
    timeout = timeoutMillisecondsLong;
    createThread();
  }

  public void setProcessor(UdpProcessor aUdpProcessor) {
    processor = aUdpProcessor;
  }

  private void createThread() {
    thread = new Thread(null, this, "NetFlow UDP Listener");
    thread.setPriority(Thread.MAX_PRIORITY);
    thread.setDaemon(true);
  }

  @Override
  public void run() {
    DatagramSocket socket = null;
    try {
      socket = new DatagramSocket(port);
    } catch (Exception ex) {
      Logger.getLogger(LOG).error(new StringBuilder("NetFlow unable to create UDP socket at port ").append(port).append(": ").append(ex.getMessage()).toString(), ex);
      finished = true;
      return;
    }

    while (!finished) {
      // The same buffer backs every datagram, so a processor must copy the data before returning
      // or the next packet overwrites it.
      DatagramPacket p = new DatagramPacket(buffer, buffer.length);
      try {
        // The long timeout is cast to int. A value of 0 makes receive wait with no limit, so stop
        // would take effect only after the next packet arrives.
        socket.setSoTimeout((int) timeout);
        socket.receive(p);
      } catch (IOException ex) {
        // Timeouts and other I/O errors simply recheck the finished flag; the packet is dropped
        // without logging.
        continue;
      }
      if (processor != null) {
        processor.process(p);
      }

    }
    socket.close();
  }

  public void start() {
    finished = false;
    thread.start();
  }

  public Thread getThread() {
    return thread;
  }

  public void stop() {
    finished = true;
    thread.interrupt();
  }

}
