package com.renretec.linkserver.plugin.device.ip.ftp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * Integration tests against an FTP server started on loopback (ADDRESS) with the USER account.
 */
public class TestEnvFtp
{
  private FTPClient client;
  
  private static final String ADDRESS = "localhost";
  private static final String USER = "testuser";
  private static final String PASSWORD = "PASSWORD_PLACEHOLDER";

  private FakeFtpServer server;

  @Before
  public void setUp()
  {
    client = new FTPClient();
    server = startServer(USER, PASSWORD);
  }

  @After
  public void tearDown()
  {
    server.stop();
  }

  /**
   * A loopback FTP server on an ephemeral port: the user's home / holds TestDir with a 10-byte
   * testFile of 2011-09-09 and a second file.
   */
  public static FakeFtpServer startServer(String user, String password)
  {
    FakeFtpServer server = new FakeFtpServer()
    {
      {
        serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
      }
    };
    server.setServerControlPort(0);
    server.addUserAccount(new UserAccount(user, password, "/"));
    UnixFakeFileSystem fs = new UnixFakeFileSystem();
    fs.add(new DirectoryEntry("/TestDir"));
    FileEntry file = new FileEntry("/TestDir/testFile", "0123456789");
    file.setLastModified(new GregorianCalendar(2011, Calendar.SEPTEMBER, 9, 12, 0).getTime());
    fs.add(file);
    fs.add(new FileEntry("/TestDir/other", "x"));
    server.setFileSystem(fs);
    server.start();
    return server;
  }
  
  @Test
  public void connectLoginAndDisconnect() throws SocketException, IOException
  {
    String address = ADDRESS;
    int port = server.getServerControlPort();
    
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
  public void connectionTimeout() throws IOException
  {
    long timeout = 100;
    
    boolean exceptionRaised = false;
    
    client.setConnectTimeout((int) timeout);
    
    Date start = new Date();
    
    try
    {
      // Nothing accepts on a closed loopback port, so the connection must fail.
      client.connect("localhost", closedPort());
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
    client.connect(ADDRESS, server.getServerControlPort());
    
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

  static int closedPort() throws IOException
  {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
    {
      return s.getLocalPort();
    }
  }
}
