// Stand-in for the host server's socket helpers.
package com.renretec.aggregate.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketHelper {
  /**
   * A socket connected within the timeout, whose reads also time out after it.
   */
  public static Socket createSocket(String host, int port, long timeout) throws IOException {
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(host, port), (int) timeout);
      socket.setSoTimeout((int) timeout);
    } catch(IOException ex) {
      socket.close();
      throw ex;
    }
    return socket;
  }

  /**
   * The first line the peer sends, plus whatever else is ready, up to max characters; null at end
   * of stream before any data.
   */
  public static String readSocketInput(BufferedReader reader, int max) throws IOException {
    String line = reader.readLine();
    if(line == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(line);
    while(sb.length() < max && reader.ready()) {
      int c = reader.read();
      if(c < 0) {
        break;
      }
      sb.append((char) c);
    }
    return sb.length() > max ? sb.substring(0, max) : sb.toString();
  }
}
