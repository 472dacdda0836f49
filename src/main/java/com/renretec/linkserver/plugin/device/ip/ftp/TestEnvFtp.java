package com.renretec.linkserver.plugin.device.ip.ftp;

import java.io.IOException;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Integration tests that need a reachable FTP server at ADDRESS with the USER account. They fail
 * without network access to it.
 */
public class TestEnvFtp
{
  private FTPClient client;
  
  private static final String ADDRESS = "ftp.example";
  private static final String USER = "testuser";
  private static final String PASSWORD = "PASSWORD_PLACEHOLDER";

  @Before
  public void setUp()
  {
    client = new FTPClient();
  }
  
  @Test
  public void connectLoginAndDisconnect() throws SocketException, IOException
  {
    String address = ADDRESS;
    int port = FtpServiceDefinition.FTP_PORT;
    
    client.connect(address, port);
    
    Assert.assertTrue(client.isConnected());
    Assert.assertEquals(address, client.getRemoteAddress().getHostName());
    Assert.assertEquals(port, client.getRemotePort());
    
    boolean loginResult = client.login(USER, PASSWORD);
    
    Assert.assertTrue(loginResult);
    
    client.disconnect();
    
    Assert.assertFalse(client.isConnected());
  }
  
  @Test
  public void connectionTimeout()
  {
    long timeout = 100;
    
    boolean exceptionRaised = false;
    
    client.setConnectTimeout((int) timeout);
    
    Date start = new Date();
    
    try
    {
      // connect(host) uses the default port 21. The test expects nothing to accept there on
      // localhost, so the connection must fail.
      client.connect("localhost");
    } catch (Exception ex)
    {
      exceptionRaised = true;
    }
    
    Date finish = new Date();
    
    Assert.assertTrue(exceptionRaised);
    
    // Allows 75% over the timeout: 100 ms × 1.75 = 175 ms.
    double threshold = timeout * 1.75;
    Assert.assertTrue("Too long: " + (finish.getTime() - start.getTime()) + " ms. (expected less then " + threshold + ")", finish.getTime() - start.getTime() < threshold);
  }
  
  @Test
  public void testFileRequests() throws SocketException, IOException
  {
    client.connect(ADDRESS, FtpServiceDefinition.FTP_PORT);
    
    client.login(USER, PASSWORD);
    
    // A missing name lists as an empty array rather than an exception, and monitorFilesIfNeeded
    // relies on this.
    Assert.assertTrue(client.listFiles("abracadabra").length == 0);
    // The server must hold a TestDir directory with more than one entry, and a 10-byte testFile
    // inside it.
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
