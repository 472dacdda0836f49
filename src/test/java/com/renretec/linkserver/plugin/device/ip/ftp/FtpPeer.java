package com.renretec.linkserver.plugin.device.ip.ftp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * An FTP server for tests on an ephemeral port of 127.0.0.1. The user's home / holds TestDir with
 * a 10-byte testFile of 2011-09-09 and a 1-byte file named other.
 */
public class FtpPeer
{
  public static FakeFtpServer start(String user, String password)
  {
    FakeFtpServer server = new FakeFtpServer()
    {
      {
        serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
      }
    };
    server.setServerControlPort(0);
    server.setSystemStatus("status of the test server");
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

  /**
   * A TCP port of 127.0.0.1 that nothing listens on.
   */
  public static int closedPort() throws IOException
  {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
    {
      return s.getLocalPort();
    }
  }
}
