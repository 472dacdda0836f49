/*
 * Sends one DHCP discover request for a set hardware address to a given server, and reports
 * whether a reply with the same transaction id came back. The constructor binds a DHCPSocket with
 * a receive timeout. discover builds and sends the request, then waits for a reply and keeps it in
 * answerMessage. getReply reads the offered address from that reply, so discover must run first.
 * stop closes the socket and sets it to null, so the instance cannot be used again after stop.
 */
package com.renretec.linkserver.plugin.device.ip.dhcp;

import edu.bucknell.net.JDHCP.DHCPMessage;
import edu.bucknell.net.JDHCP.DHCPSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class DhcpClient
{
  /**
   * DHCP option code for the message type; buildDiscoverMessage sets it to 1, a discover.
   */
  static final int MESSAGE_TYPE = 53;
  private byte[] macAddress;

  private Random ranXid;

  private DHCPSocket socket;

  private DHCPMessage answerMessage;
  
  /**
   * Always true here, so the socket binds server port 67 and giaddr carries this host's address,
   * which makes the server send its reply to that port as it would to a relay.
   */
  private boolean isRelayAgent = true;

  public DhcpClient(byte[] macAddressBytes, long timeoutMs) throws SocketException
  {
    macAddress = macAddressBytes;
    socket = new DHCPSocket(isRelayAgent ? 67 : 68);
    // The cast truncates any timeout above Integer.MAX_VALUE milliseconds.
    socket.setSoTimeout((int) timeoutMs);
    ranXid = new Random();
  }
  
  public DhcpClient(String macAddressString, long timeoutMs) throws SocketException
  {
    this(chaddrToByte(macAddressString), timeoutMs);
  }

  public static byte[] chaddrToByte(String chaddrString)
  {
    StringTokenizer token = new StringTokenizer(chaddrString, ":");
    // Fills the first six bytes of the 16-byte chaddr field and leaves the rest zero. For example,
    // "00:1a:2b:3c:4d:5e" gives 0x00 through 0x5e followed by ten zeros. Fewer than six tokens
    // makes nextToken throw.
    byte[] outHwaddr = new byte[16];
    for (int i = 0; i < 6; i++)
    {
      outHwaddr[i] = (byte) Integer.parseInt(token.nextToken(), 16);
    }
    return outHwaddr;
  }

  public static String addressToString(byte[] address)
  {
    char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    String s = "";

    for (byte b : address)
    {
      // The mask removes sign extension. For byte 0xab (-85), b >> 4 is -6, and -6 & 0x0f is 0x0a,
      // so the output is 'a' and then 'b'.
      s += hexDigit[(b >> 4) & 0x0f];
      s += hexDigit[b & 0x0f];
      s += ":";
    }
    // drop last ":"
    s = s.substring(0, s.length() - 1);
    return s;
  }

  public boolean discover(String dhcpServerAddress) throws IOException
  {
    InetAddress serverIP = InetAddress.getByName(dhcpServerAddress);
    int portNum = 67;

    DHCPMessage discoverMessage = buildDiscoverMessage(serverIP, portNum);
    socket.send(discoverMessage);

    answerMessage = new DHCPMessage(serverIP, portNum);
    // Only a reply (op 2) answers; a request, such as this client's own when the address is this
    // host, is passed over
    while (socket.receive(answerMessage) && answerMessage.getOp() != 2)
      answerMessage = new DHCPMessage(serverIP, portNum);

    if (discoverMessage.getXid() == answerMessage.getXid())
      return true;
    else
      return false;
  }

  private DHCPMessage buildDiscoverMessage(InetAddress serverIP, int portNum)
  {
    DHCPMessage messageOut = new DHCPMessage(serverIP, portNum);

    // message fields
    messageOut.setOp((byte) 1);
    messageOut.setHtype((byte) 1);
    messageOut.setHlen((byte) 6);
    messageOut.setHops((byte) 0);
    messageOut.setXid(ranXid.nextInt());
    messageOut.setSecs((short) 0);
    messageOut.setFlags((short) 0);
    messageOut.setChaddr(macAddress);

    if (isRelayAgent)
    {
      try
      {
        // get the current system IP address
        InetAddress ia = InetAddress.getLocalHost();
        messageOut.setGiaddr(ia.getAddress());
      }
      catch (UnknownHostException ex)
      {
        Logger.getLogger("ag.device.ip").warn("Unable to get local address in DHCP client", ex);
      }
    }

    // message option: DHCP message type
    byte[] opt = new byte[1];
    opt[0] = 1;
    messageOut.setOption(MESSAGE_TYPE, opt);
    return messageOut;
  }

  public void stop()
  {
    if (socket != null)
      socket.close();
    socket = null;
  }

  public String getReply()
  {
    try
    {
      return InetAddress.getByAddress(answerMessage.getYiaddr()).getHostAddress();
    }
    catch (UnknownHostException ex)
    {
      return null;
    }
  }
}
