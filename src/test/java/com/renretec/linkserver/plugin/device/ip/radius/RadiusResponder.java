package com.renretec.linkserver.plugin.device.ip.radius;

import java.io.Closeable;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.tinyradius.util.RadiusServer;

/**
 * A RADIUS server for tests on an ephemeral UDP port of 127.0.0.1 that accepts one user with its
 * password (PAP) and rejects everybody else.
 */
public class RadiusResponder extends RadiusServer implements Closeable
{
  private final String secret;
  private final String user;
  private final String password;

  public RadiusResponder(String secret, String user, String password) throws SocketException
  {
    this.secret = secret;
    this.user = user;
    this.password = password;
    setListenAddress(InetAddress.getLoopbackAddress());
    setAuthPort(freePort());
    start(true, false);
  }

  public int getPort()
  {
    return getAuthPort();
  }

  /**
   * A UDP port of 127.0.0.1 that nothing listens on.
   */
  public static int freePort() throws SocketException
  {
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
    {
      return s.getLocalPort();
    }
  }

  @Override
  public String getSharedSecret(InetSocketAddress client)
  {
    return secret;
  }

  @Override
  public String getUserPassword(String userName)
  {
    return user.equals(userName) ? password : null;
  }

  @Override
  public void close()
  {
    stop();
  }
}
