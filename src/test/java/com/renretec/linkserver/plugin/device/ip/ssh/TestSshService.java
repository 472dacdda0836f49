package com.renretec.linkserver.plugin.device.ip.ssh;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;

import ch.ethz.ssh2.Connection;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.linkserver.Console;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.mac.Mac;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SSH script check and the remote-script function, run through the console against an
 * embedded SSH server on loopback that runs real commands in a temporary login directory.
 */
public class TestSshService
{
  private static final String USER = "tester";
  private static final String PASSWORD = "secret";

  private static SshServer sshd;
  private static Path home;

  private final ByteArrayOutputStream output = new ByteArrayOutputStream();
  private final Console console = new Console(new BufferedReader(new StringReader("")), new PrintStream(output, true));
  private String device;

  @BeforeClass
  public static void startServer() throws Exception
  {
    // the SLF4J binding on the class path is older than its API: the server's messages would fail
    Logger.getLogger("org.apache.sshd").setLevel(Level.OFF);
    // This directory is both the root of the virtual file system and the working directory of
    // every command.
    home = Files.createTempDirectory("sshhome");
    sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    // Port 0 lets the system choose a free port, which sshd.getPort reports after start.
    sshd.setPort(0);
    SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
    // The only signature offered is rsa, so the generated host key must be RSA as well.
    keys.setAlgorithm("RSA");
    keys.setKeySize(2048);
    sshd.setKeyPairProvider(keys);
    // what Ganymed SSH-2 build 262 speaks
    sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, Arrays.asList(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
    sshd.setSignatureFactories(Arrays.<NamedFactory<Signature>>asList(BuiltinSignatures.rsa));
    sshd.setMacFactories(Arrays.<NamedFactory<Mac>>asList(BuiltinMacs.hmacsha1));
    sshd.setCipherFactories(Arrays.<NamedFactory<Cipher>>asList(BuiltinCiphers.aes128ctr, BuiltinCiphers.aes128cbc));
    sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(home));
    // Commands other than SCP run as sh -c with a cd into home first, so relative paths such as
    // echoed.sh land there; the home path is single-quoted to survive spaces.
    sshd.setCommandFactory(new ScpCommandFactory.Builder().withDelegate((channel, command) -> new ProcessShellFactory(command, "sh", "-c", "cd '" + home + "' && " + command).createShell(channel)).build());
    sshd.start();
  }

  @AfterClass
  public static void stopServer() throws Exception
  {
    sshd.stop(true);
    try (Stream<Path> files = Files.walk(home))
    {
      // Reverse order puts each child before its parent, so every directory is already empty when
      // it is deleted.
      files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }
  }

  @Before
  public void setUp() throws Exception
  {
    LinkServer.loadDeviceDrivers();
    // The nanoTime suffix gives each test its own device name within the shared LinkServer state.
    device = "users.admin.devices.ssh" + System.nanoTime();
    // device add takes the short name after the last dot and the driver ID.
    run("device add " + device.substring(device.lastIndexOf('.') + 1) + " " + IpHostDeviceDriver.ID);
    context().stop();
    run("set " + device + " connectionProperties [address=127.0.0.1]");
  }

  private String run(String line) throws Exception
  {
    output.reset();
    // The split makes at most four tokens, so "set <device> sshSettings [enabled=true, port=...]"
    // keeps the whole table, spaces included, as its fourth argument.
    console.execute(line.trim().split("\\s+", 4));
    return output.toString();
  }

  private DefaultDeviceContext context()
  {
    return (DefaultDeviceContext) LinkServer.getContextManager().get(device, null);
  }

  /**
   * Each byte in the platform charset becomes two lowercase hex digits; for example "hi" gives
   * "6869".
   */
  private static String hex(String text)
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : text.getBytes())
    {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }

  private DataRecord check(String password, String script) throws Exception
  {
    // The script is hex-encoded so that its newlines and spaces survive the single console line.
    run("set " + device + " sshSettings [enabled=true, port=" + sshd.getPort() + ", userName=" + USER + ", password=" + password + ", script=" + hex(script) + ", timeout=5000]");
    run("sync " + device);
    return context().getVariable("ssh", null).rec();
  }

  @Test(timeout = 60000)
  public void sshRunsTheScriptAndGivesItsOutput() throws Exception
  {
    DataRecord rec = check(PASSWORD, "echo hello\necho world\n");
    assertThat(rec.getString("error"), rec.getBoolean("successful"), is(true));
    // The expected result has CRLF between lines and no trailing line break.
    assertThat(rec.getString("result"), equalTo("hello\r\nworld"));
    assertThat(context().isOnline(), is(true));

    // more output than the channel window holds, while stderr is read to its end
    rec = check(PASSWORD, "seq 1 300000\n");
    assertThat(rec.getString("error"), rec.getBoolean("successful"), is(true));
    // seq writes about 2 MB, more than one channel window, so ending in 300000 shows that stdout
    // was drained to its end.
    assertThat(rec.getString("result"), endsWith("\r\n300000"));
  }

  @Test
  public void remoteScriptFunctionFromTheConsole() throws Exception
  {
    String answer = run("call . executeRemoteScript [address=127.0.0.1, port=" + sshd.getPort() + ", timeout=5000, userName=" + USER + ", password=" + PASSWORD + ", script=" + hex("echo remote") + "]");
    assertThat(answer, containsString("successful=true"));
    assertThat(answer, containsString("result=remote"));
  }

  @Test
  public void badPasswordGivesAnOutageThatEndsWithTheNextGoodRun() throws Exception
  {
    DataRecord rec = check("wrong", "echo hello");
    assertThat(rec.getBoolean("successful"), is(false));
    assertThat(rec.getString("error"), startsWith("Error authenticating"));
    assertThat(context().isOnline(), is(false));
    assertThat(context().getStatus(), containsString("Error authenticating"));

    assertThat(check(PASSWORD, "echo hello").getBoolean("successful"), is(true));
    // The device's events still hold the earlier authentication error after the good run has ended
    // the outage.
    assertThat(run("events " + device), containsString("Error authenticating"));
  }

  @Test
  public void stderrOutputOrAFailingCommandFailsTheRun() throws Exception
  {
    // ls on a missing directory writes to stderr and exits nonzero, and the error text must
    // include that path.
    DataRecord rec = check(PASSWORD, "echo out\nls /no/such/dir\n");
    assertThat(rec.getBoolean("successful"), is(false));
    assertThat(rec.getString("error"), startsWith("Error executing: "));
    assertThat(rec.getString("error"), containsString("/no/such/dir"));
    assertThat(context().isOnline(), is(false));

    rec = check(PASSWORD, "echo out\nexit 3\n");
    assertThat(rec.getBoolean("successful"), is(false));
    // With clean output but exit status 3, the error is exactly the exit-status message.
    assertThat(rec.getString("error"), equalTo("Error executing: Command exit status: 3"));
  }

  @Test
  public void execCommandWaitsForTheExitStatus() throws Exception
  {
    Connection conn = new Connection("127.0.0.1", sshd.getPort());
    try
    {
      // Ganymed's connect takes no host key verifier, a connect timeout of 0 and a key exchange
      // timeout of 5000 ms.
      conn.connect(null, 0, 5000);
      assertThat(conn.authenticateWithPassword(USER, PASSWORD), is(true));
      assertThat(SSHHelper.execCommand(conn, "exit 3"), equalTo("Command exit status: 3"));
      // A command that exits with status 0 gives null instead of a message.
      assertThat(SSHHelper.execCommand(conn, "true"), equalTo(null));

      // the echo fallback keeps quotes at either end of a line or side by side, and empty lines
      String script = "'a' \"b\"\n\necho x''y\"\"\"\n";
      // The file is written into home, and the comparison below is exact, so any changed quote or
      // lost empty line fails it.
      SSHHelper.writeScriptViaSSH(conn, new ByteArrayInputStream(script.getBytes()), "echoed.sh");
      assertThat(Files.readString(home.resolve("echoed.sh")), equalTo(script));
    }
    finally
    {
      // The connection is closed in finally so that a failed assertion still releases it.
      conn.close();
    }
  }
}
