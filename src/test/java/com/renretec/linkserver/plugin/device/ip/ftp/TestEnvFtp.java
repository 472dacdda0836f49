/*
 * Drives FTPClient directly against a fake FTP server. setUp creates a fresh client and starts the
 * server through FtpPeer for each test, and tearDown stops the server. The tests cover a connect,
 * login and disconnect cycle, a connect that must fail quickly on a closed port, and listings of
 * the server's fixture tree.
 */
package com.renretec.linkserver.plugin.device.ip.ftp;

import java.io.IOException;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;

/**
 * Integration tests against an FTP server started on loopback (ADDRESS) with the USER account.
 */
public class TestEnvFtp
{
  private FTPClient client;
  
  private static final String ADDRESS = "localhost";
  private static final String USER = "testuser";
  /**
   * The same credentials are given to the fake server and to login.
   */
  private static final String PASSWORD = "PASSWORD_PLACEHOLDER";

  private FakeFtpServer server;

  @Before
  public void setUp()
  {
    client = new FTPClient();
    server = FtpPeer.start(USER, PASSWORD);
  }

  @After
  public void tearDown()
  {
    server.stop();
  }

  @Test
  public void connectLoginAndDisconnect() throws SocketException, IOException
  {
    String address = ADDRESS;
    // The control port is read from the running server rather than assumed to be 21.
    int port = server.getServerControlPort();
    
    client.connect(address, port);
    
    Assert.assertTrue(client.isConnected());
    // Compares the resolved host name of the remote end with the address that was passed in.
    Assert.assertEquals(address, client.getRemoteAddress().getHostName());
    Assert.assertEquals(port, client.getRemotePort());
    
    boolean loginResult = client.login(USER, PASSWORD);
    
    Assert.assertTrue(loginResult);
    
    client.disconnect();
    
    Assert.assertFalse(client.isConnected());
  }
  
  @Test
  public void connectionTimeout() throws IOException
  {
    long timeout = 100;
    
    boolean exceptionRaised = false;
    
    client.setConnectTimeout((int) timeout);
    
    Date start = new Date();
    
    try
    {
      // Nothing accepts on a closed loopback port, so the connection must fail.
      client.connect("localhost", FtpPeer.closedPort());
    } catch (Exception ex)
    {
      exceptionRaised = true;
    }
    
    Date finish = new Date();
    
    Assert.assertTrue(exceptionRaised);
    
    // With 100 ms the limit is 175 ms; a refused connection fails well inside it.
    double threshold = timeout * 1.75;
    Assert.assertTrue("Too long: " + (finish.getTime() - start.getTime()) + " ms. (expected less then " + threshold + ")", finish.getTime() - start.getTime() < threshold);
  }
  
  @Test
  public void testFileRequests() throws SocketException, IOException
  {
    client.connect(ADDRESS, server.getServerControlPort());
    
    client.login(USER, PASSWORD);
    
    // An unknown path lists zero entries rather than throwing, which is the case
    // monitorFilesIfNeeded turns into a not-found error.
    Assert.assertTrue(client.listFiles("abracadabra").length == 0);
    // A directory lists its entries, so more than one is expected.
    Assert.assertTrue(client.listFiles("TestDir").length > 1);
    
    client.changeWorkingDirectory("TestDir");
    
    FTPFile[] files = client.listFiles("testFile");
    Assert.assertTrue(files.length == 1);
    
    FTPFile file = files[0];
    
    Assert.assertEquals(10L, file.getSize());
    Calendar timestamp = file.getTimestamp();
    Assert.assertEquals(2011, timestamp.get(Calendar.YEAR));
    // Calendar.MONTH is zero-based, so 8 is the ninth month.
    Assert.assertEquals(8, timestamp.get(Calendar.MONTH));
    Assert.assertEquals(9, timestamp.get(Calendar.DAY_OF_MONTH));
    
    client.disconnect();
  }
}
