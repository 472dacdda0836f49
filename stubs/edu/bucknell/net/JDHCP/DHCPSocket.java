// Stand-in for the JDHCP library's DHCP socket (not served by Maven Central): a UDP socket that sends and receives DHCP messages.
package edu.bucknell.net.JDHCP;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class DHCPSocket extends DatagramSocket {
  private static final int MAX_PACKET = 1500;

  public DHCPSocket(int port) throws SocketException {
    super(port);
    setSoTimeout(3000);
  }

  public void send(DHCPMessage message) throws IOException {
    byte[] data = message.toBytes();
    send(new DatagramPacket(data, data.length, message.getDestination(), message.getPort()));
  }

  /**
   * Reads one datagram into the message; false on a timeout, an error or a datagram that is not DHCP.
   */
  public boolean receive(DHCPMessage message) {
    try {
      DatagramPacket packet = new DatagramPacket(new byte[MAX_PACKET], MAX_PACKET);
      receive(packet);
      return message.parse(packet.getData(), packet.getLength());
    } catch(IOException ex) {
      return false;
    }
  }
}
