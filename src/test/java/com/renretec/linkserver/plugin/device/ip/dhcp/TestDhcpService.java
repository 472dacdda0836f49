package com.renretec.linkserver.plugin.device.ip.dhcp;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.matchesPattern;

import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DHCP check of an IP host device, run by the start's program (the host stand-in and its
 * console) in a network namespace of its own. The client binds UDP 67 as a relay agent and puts
 * the address its host name resolves to into giaddr, so it runs in namespace "client" whose hosts
 * file maps the host name to 10.199.8.2. dnsmasq runs in namespace "server" at 10.199.8.1, reached
 * over a veth pair; 10.199.8.3 is held by nobody. Both namespaces are made and removed here, and
 * the test is skipped when they cannot be made (not root, no "ip netns"). dnsmasq and iproute2 must be
 * installed. A third device asks 127.0.0.1, where no server runs.
 */
public class TestDhcpService
{
  private static final String SUFFIX = Long.toString(ProcessHandle.current().pid());
  private static final String SERVER_NS = "dhcps" + SUFFIX;
  private static final String CLIENT_NS = "dhcpc" + SUFFIX;
  private static final Path HOSTS_DIR = Paths.get("/etc/netns", CLIENT_NS);

  private static Process dnsmasq;
  private static Path work;
  private static boolean madeNetnsDir;

  @BeforeClass
  public static void setUpNamespaces() throws Exception
  {
    Assume.assumeTrue("needs root", "root".equals(System.getProperty("user.name")));
    Assume.assumeTrue("needs ip netns", run("ip", "netns", "add", SERVER_NS) == 0);
    work = Files.createTempDirectory("dhcp");
    String s = "v-dhcps" + SUFFIX, c = "v-dhcpc" + SUFFIX;
    exec("ip", "netns", "add", CLIENT_NS);
    exec("ip", "link", "add", s, "netns", SERVER_NS, "type", "veth", "peer", "name", c, "netns", CLIENT_NS);
    exec("ip", "-n", SERVER_NS, "addr", "add", "10.199.8.1/24", "dev", s);
    exec("ip", "-n", SERVER_NS, "link", "set", s, "up");
    exec("ip", "-n", CLIENT_NS, "addr", "add", "10.199.8.2/24", "dev", c);
    exec("ip", "-n", CLIENT_NS, "link", "set", c, "up");
    exec("ip", "-n", CLIENT_NS, "link", "set", "lo", "up");
    madeNetnsDir = !Files.exists(HOSTS_DIR.getParent());
    Files.createDirectories(HOSTS_DIR);
    String host = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname")), StandardCharsets.US_ASCII).trim();
    Files.write(HOSTS_DIR.resolve("hosts"), ("127.0.0.1 localhost\n10.199.8.2 " + host + "\n").getBytes(StandardCharsets.US_ASCII));

    File log = work.resolve("dnsmasq.log").toFile();
    dnsmasq = new ProcessBuilder("ip", "netns", "exec", SERVER_NS, "dnsmasq", "--keep-in-foreground", "--log-facility=-", "--conf-file=/dev/null",
        "--no-resolv", "--no-hosts", "--port=0", "--no-ping", "--user=root", "--pid-file=", "--interface=" + s, "--bind-interfaces",
        "--dhcp-range=10.199.8.100,10.199.8.150,255.255.255.0,1h", "--dhcp-leasefile=" + work.resolve("leases"))
        .redirectErrorStream(true).redirectOutput(log).start();
    long end = System.currentTimeMillis() + 10000;
    while (!new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("DHCP, IP range"))
    {
      if (!dnsmasq.isAlive() || System.currentTimeMillis() > end)
        throw new IOException("dnsmasq did not start: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
      Thread.sleep(50);
    }
  }

  @AfterClass
  public static void tearDownNamespaces() throws Exception
  {
    if (work == null)
      return;
    if (dnsmasq != null)
    {
      dnsmasq.destroy();
      dnsmasq.waitFor(5, TimeUnit.SECONDS);
    }
    run("ip", "netns", "del", SERVER_NS);
    run("ip", "netns", "del", CLIENT_NS);
    Files.deleteIfExists(HOSTS_DIR.resolve("hosts"));
    Files.deleteIfExists(HOSTS_DIR);
    if (madeNetnsDir)
      Files.deleteIfExists(HOSTS_DIR.getParent());
    for (File f : work.toFile().listFiles())
      f.delete();
    Files.delete(work);
  }

  @Test(timeout = 90000)
  public void testDhcpOfferAndOutage() throws Exception
  {
    String d = "users.admin.devices.";
    String out = console("device add d1 com.renretec.linkserver.plugin.device.ip",
        "set " + d + "d1 connectionProperties [address=10.199.8.1]",
        "set " + d + "d1 dhcpSettings [enabled=true, macAddress=02:00:00:00:08:01, timeout=1000]",
        "sync " + d + "d1",
        "device add d2 com.renretec.linkserver.plugin.device.ip",
        "set " + d + "d2 connectionProperties [address=10.199.8.3]",
        "set " + d + "d2 dhcpSettings [enabled=true, macAddress=02:00:00:00:08:02, timeout=1000]",
        "sync " + d + "d2",
        "device add d3 com.renretec.linkserver.plugin.device.ip",
        "set " + d + "d3 connectionProperties [address=127.0.0.1]",
        "set " + d + "d3 dhcpSettings [enabled=true, macAddress=02:00:00:00:08:03, timeout=1000]",
        "sync " + d + "d3");
    int split = out.indexOf("added " + d + "d2"), split3 = out.indexOf("added " + d + "d3");
    assertThat(out, split > 0 && split3 > split);
    String d1 = out.substring(0, split), d2 = out.substring(split, split3), d3 = out.substring(split3);

    assertThat(d1, matchesPattern("(?s).*dhcp = \\[successful=true, error=null, reply=10\\.199\\.8\\.1([0-4][0-9]|50)\\].*online: true.*"));
    assertThat(d2, containsString("dhcp = [successful=false, error=" + Lres.get().getString("dhcpStageError") + " "
        + Lres.get().getString("stageChecking") + ": " + Lres.get().getString("checkFailed") + ", reply=null]"));
    assertThat(d2, containsString("online: false"));
    // nothing serves DHCP on this host: the client's own request, heard on port 67, is no answer
    assertThat(d3, containsString("dhcp = [successful=false"));
  }

  /**
   * Runs the start's program in the client namespace with these console lines and returns what it
   * printed.
   */
  private static String console(String... lines) throws Exception
  {
    File out = work.resolve("console.txt").toFile();
    Process p = new ProcessBuilder("ip", "netns", "exec", CLIENT_NS, Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "--add-exports", "java.base/sun.net.dns=ALL-UNNAMED", "--add-exports", "java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED",
        "-cp", System.getProperty("java.class.path"), "com.renretec.linkserver.LinkServer")
        .redirectOutput(out).redirectError(Redirect.DISCARD).start();
    try (OutputStream in = p.getOutputStream())
    {
      in.write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
    }
    if (!p.waitFor(60, TimeUnit.SECONDS))
      p.destroyForcibly();
    return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
  }

  private static int run(String... command) throws InterruptedException
  {
    try
    {
      Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
      if (!p.waitFor(10, TimeUnit.SECONDS))
      {
        p.destroyForcibly();
        return -1;
      }
      return p.exitValue();
    }
    catch (IOException ex)
    {
      return -1;
    }
  }

  private static void exec(String... command) throws Exception
  {
    if (run(command) != 0)
      throw new IOException("Failed: " + String.join(" ", command));
  }
}
