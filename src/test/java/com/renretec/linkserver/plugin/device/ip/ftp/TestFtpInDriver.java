package com.renretec.linkserver.plugin.device.ip.ftp;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.device.ip.OpenConnections;
import com.renretec.linkserver.tests.DriverTestCase;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.mockftpserver.fake.FakeFtpServer;

/**
 * The FTP check of an IP host device at 127.0.0.1, read by a synchronization against a loopback FTP
 * server.
 */
public class TestFtpInDriver extends DriverTestCase
{
  private FakeFtpServer server;
  private DefaultDeviceContext device;

  @Override
  public void setUp() throws Exception
  {
    super.setUp();
    server = FtpPeer.start("user", "secret");
    device = setUpDriver("com.renretec.linkserver.plugin.device.ip");
    // The table is parsed in the variable definition's own format, so the field names must match
    // that definition; only the address is set here, since the port comes with each read's FTP
    // settings.
    device.setVariable("connectionProperties", getCaller(), DataTable.parse(device.getVariableDefinition("connectionProperties").getFormat(), "[address=127.0.0.1]"));
  }

  @Override
  public void tearDown() throws Exception
  {
    super.tearDown();
    // Each test gets its own FTP server, so each test stops its own.
    server.stop();
  }

  private DataRecord read(int port, String password, String path) throws Exception
  {
    // The port varies per call, so the same device can be pointed at the fake server, a closed
    // port or a silent socket; timeout=2000 is the bound that the silent-server test relies on.
    String settings = "[enabled=true, port=" + port + ", userName=user, password=" + password + ", path=" + path + ", timeout=2000]";
    device.setVariable("ftpSettings", getCaller(), DataTable.parse(device.getVariableDefinition("ftpSettings").getFormat(), settings));
    // The check runs only inside the synchronization, and the ftp variable holds its outcome
    // afterwards.
    device.synchronize(SynchronizationParameters.full());
    return device.getVariable("ftp", getCaller()).rec();
  }

  public void testListsPathAndStatus() throws Exception
  {
    // FtpPeer puts testFile and other in TestDir, which gives the two records expected below.
    DataRecord ftp = read(server.getServerControlPort(), "secret", "TestDir");

    assertTrue(ftp.getBoolean("successful"));
    assertNull(ftp.getString("error"));
    assertThat(ftp.getString("ftpStatus"), containsString("status of the test server"));
    DataTable files = ftp.getDataTable("fileResult");
    assertEquals(2, files.getRecordCount());
    // The order of the listing is not fixed, so the record named testFile is taken from either
    // position.
    DataRecord file = files.getRecord(0).getString("fileName").equals("testFile") ? files.getRecord(0) : files.getRecord(1);
    assertEquals(Long.valueOf(10), file.getLong("fileSize"));
    // Only the date fields are compared; the time of day that FtpPeer sets is not checked.
    Calendar modified = new GregorianCalendar();
    modified.setTime(file.getDate("fileModifiedDate"));
    assertEquals(2011, modified.get(Calendar.YEAR));
    assertEquals(Calendar.SEPTEMBER, modified.get(Calendar.MONTH));
    assertEquals(9, modified.get(Calendar.DAY_OF_MONTH));
    assertTrue(device.isOnline());
  }

  public void testMissingPathIsFileNotFound() throws Exception
  {
    DataRecord ftp = read(server.getServerControlPort(), "secret", "nosuch");

    assertFalse(ftp.getBoolean("successful"));
    // Errors take the form "FTP check failed at stage <stage>: <message>"; here the stage is
    // monitoring file.
    assertEquals("FTP check failed at stage monitoring file: File not found", ftp.getString("error"));
  }

  /**
   * A rejected login and a closed port fail at their stage, open an outage and take the device
   * offline; a good read then ends the outage. The rejected login leaves no connection open.
   */
  public void testBadLoginAndClosedPortAreOutages() throws Exception
  {
    DataRecord ftp = read(server.getServerControlPort(), "wrong", "TestDir");

    assertFalse(ftp.getBoolean("successful"));
    assertEquals("FTP check failed at stage authenticating: Unable to log in", ftp.getString("error"));
    // OpenConnections must count no connection to the server's port after the rejected login.
    assertEquals(0, OpenConnections.to(server.getServerControlPort()));
    assertFalse(device.isOnline());
    assertThat(device.getStatus(), containsString("Unable to log in"));

    // closedPort closes its socket before returning, so this connect is refused; only the prefix
    // is checked because the rest of the message comes from the socket layer.
    ftp = read(FtpPeer.closedPort(), "secret", "TestDir");
    assertThat(ftp.getString("error"), containsString("FTP check failed at stage connecting: "));
    assertFalse(device.isOnline());

    // A good read with the right password ends the outage, and the device status then no longer
    // mentions FTP.
    read(server.getServerControlPort(), "secret", "TestDir");
    assertTrue(device.isOnline());
    assertThat(device.getStatus(), not(containsString("FTP")));
  }

  /**
   * A server that greets and then does not answer fails the read within its timeout.
   */
  public void testSilentServerFailsWithinTimeout() throws Exception
  {
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
    {
      // The peer accepts one connection, sends a 220 greeting and then stays silent for 15 s, so
      // the check gets past connecting and stalls at authenticating.
      Thread peer = new Thread(() -> {
        try (Socket socket = silent.accept())
        {
          socket.getOutputStream().write("220 ready\r\n".getBytes(StandardCharsets.US_ASCII));
          Thread.sleep(15000);
        }
        catch (Exception ex)
        {
          // the test is over
        }
      });
      // A daemon thread keeps the sleeping peer from holding the JVM open after the test.
      peer.setDaemon(true);
      peer.start();
      long start = System.currentTimeMillis();

      DataRecord ftp = read(silent.getLocalPort(), "secret", "TestDir");

      assertThat(ftp.getString("error"), containsString("FTP check failed at stage authenticating: "));
      // 10000 ms is well above the 2000 ms timeout and below the peer's 15000 ms sleep, so passing
      // shows that the timeout ended the wait, not the peer closing.
      assertTrue(System.currentTimeMillis() - start < 10000);
    }
  }
}
