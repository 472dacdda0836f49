/*
 * Drives the HTTP service of an IP-host device through Console commands, against an in-process JDK
 * HttpServer on a free loopback port. setUp starts the server and adds a fresh device. It then
 * stops the device's scheduled synchronization and sets the device's address. Each test writes
 * httpSettings with set, runs sync and reads the first record of the http variable. /echo sends
 * back the method, User-Agent, X-Test header and body, and /secret requires Basic authorization.
 * Devices accumulate in the shared server, so the static counter gives every setUp its own device
 * name.
 */
package com.renretec.linkserver.plugin.device.http;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Console;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The HTTP service of an IP host, run through the console of the start command against a loopback
 * server: /echo answers with the request it got, /secret needs Basic authorization.
 */
public class TestHttpService {
  private static final AtomicInteger DEVICES = new AtomicInteger();
  private static final String LOOPBACK = "127.0.0.1";

  private final ByteArrayOutputStream output = new ByteArrayOutputStream();
  private final Console console = new Console(new BufferedReader(new StringReader("")), new PrintStream(output, true));
  private HttpServer server;
  private DefaultDeviceContext device;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default. Tests
    // read the real port from server.getAddress().
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(LOOPBACK), 0), 0);
    server.createContext("/echo", this::echo);
    // Only user "user" with a password that contains a space is accepted. That checks that the
    // space survives both the settings parsing and the Basic header.
    server.createContext("/secret", exchange -> reply(exchange, "secret page")).setAuthenticator(new BasicAuthenticator("test") {
      @Override
      public boolean checkCredentials(String user, String password) {
        return user.equals("user") && password.equals("pass word");
      }
    });
    server.start();
    // Drivers must be loaded before "device add" so that the IP-host driver ID is known.
    LinkServer.loadDeviceDrivers();
    // Gives web1, web2 and so on across setUps, because the counter is static.
    String name = "web" + DEVICES.incrementAndGet();
    run("device add " + name + " " + IpHostDeviceDriver.ID);
    device = (DefaultDeviceContext) LinkServer.getContextManager().get("users.admin.devices." + name, null);
    // synchronized from the console only
    device.stop();
    set("connectionProperties", "[address=" + LOOPBACK + "]");
  }

  @After
  public void tearDown() {
    // server.stop(0) closes at once, without waiting for exchanges still in progress.
    device.stop();
    server.stop(0);
  }

  private void echo(HttpExchange exchange) throws IOException {
    // The body is read whole and decoded as UTF-8, so a multibyte value such as Müller comes back
    // as it was sent.
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    // The extra response header lets a test check that response headers reach the result's headers
    // table.
    exchange.getResponseHeaders().add("X-Method", exchange.getRequestMethod());
    // Reply format, for example "POST Tester/1.0 yes a=1&b=2". An absent header appears as the
    // literal text "null".
    reply(exchange, exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " " + exchange.getRequestHeaders().getFirst("X-Test") + " " + body);
  }

  private static void reply(HttpExchange exchange, String page) throws IOException {
    byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
    // The content length is the UTF-8 byte count, not the character count, so non-ASCII replies
    // are not cut short.
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private String run(String line) throws Exception {
    output.reset();
    // A limit of 4 keeps the last token whole, so the value of a set command keeps the spaces
    // inside its brackets.
    console.execute(line.trim().split("\\s+", 4));
    return output.toString();
  }

  private void set(String variable, String value) throws Exception {
    run("set " + device.getPath() + " " + variable + " " + value);
  }

  /**
   * The http variable holds the last synchronization's result: successful, replyCode, reply, time,
   * error and headers.
   */
  private DataRecord http() throws ContextException {
    return device.getVariable(HttpServiceDefinition.V_HTTP, null).rec();
  }

  private String sync() throws Exception {
    return run("sync " + device.getPath());
  }

  /**
   * more is inserted before the closing bracket and must begin with ", ". For example,
   * settings(8080, "/echo", "") gives "[enabled=true, port=8080, url=/echo, timeout=2000]".
   */
  private String settings(int port, String url, String more) {
    return "[enabled=true, port=" + port + ", url=" + url + ", timeout=2000" + more + "]";
  }

  @Test
  public void postWithAgentAndHeadersGivesCodeHeadersBodyAndTime() throws Exception {
    set("httpSettings", settings(server.getAddress().getPort(), "/echo", ", requestType=POST, postData=a=1&b=2, agent=Tester/1.0, additionalHeaders=X-Test: yes"));

    // sync prints each synchronized variable, and the http line starts with its successful flag.
    assertThat(sync(), containsString("http = [successful=true"));
    DataRecord result = http();
    assertThat(result.getInt("replyCode"), equalTo(200));
    assertThat(result.getString("reply"), equalTo("POST Tester/1.0 yes a=1&b=2"));
    assertThat(result.getInt("time"), greaterThanOrEqualTo(0));
    assertThat(result.getString("error"), nullValue());
    String method = null;
    // The JDK server changes the case of header names, so the name is compared ignoring case.
    for (DataRecord header : result.getDataTable("headers")) {
      if (header.getString("name").equalsIgnoreCase("X-Method")) {
        method = header.getString("value");
      }
    }
    assertThat(method, equalTo("POST"));
    assertThat(device.isOnline(), is(true));

    // Empty additional headers add no line; the length counts the body's UTF-8 bytes.
    set("httpSettings", settings(server.getAddress().getPort(), "/echo", ", requestType=POST, postData=name=Müller, agent=Tester/1.0, additionalHeaders="));
    sync();
    // No X-Test header was sent this time, so the echo shows "null" in its place.
    assertThat(http().getString("reply"), equalTo("POST Tester/1.0 null name=Müller"));
  }

  @Test
  public void closedPortGivesErrorOutageAndOfflineDeviceUntilServerAnswers() throws Exception {
    // Binding and then closing leaves a port with no listener, so the connection attempt is
    // refused.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK));
    closed.close();
    set("httpSettings", settings(closed.getLocalPort(), "/echo", ""));
    sync();

    assertThat(http().getBoolean("successful"), is(false));
    assertThat(http().getString("error"), equalTo(Lres.get().getString("httpErrorUnableToConnect")));
    // No connection means no reply code at all, not a code of zero.
    assertThat(http().getInt("replyCode"), nullValue());
    assertThat(device.isOnline(), is(false));
    assertThat(device.getStatus(), containsString(Lres.get().getString("httpErrorUnableToConnect")));
    DataTable services = device.getVariable("services", null);
    // The services table shows the failed HTTP service in the offline colour.
    assertThat(services.rec().getColor("http"), equalTo(IpHostDeviceDriver.COLOR_OFFLINE));

    set("httpSettings", settings(server.getAddress().getPort(), "/echo", ""));
    sync();
    assertThat(http().getBoolean("successful"), is(true));
    assertThat(device.isOnline(), is(true));
    // Scans every stored event and keeps the last outage for this device's path. Outages from
    // other tests' devices are skipped by the path check.
    Event outage = null;
    for (Event each : LinkServer.getDaoFactory().getEventDao().getEvents()) {
      if (each.getContext().equals(device.getPath()) && each.getName().equals("outage")) {
        outage = each;
      }
    }
    assertThat(outage, notNullValue());
    assertThat(outage.getData().rec().getString("service"), equalTo(HttpServiceDefinition.SERVICE_DESCRIPTION));
    assertThat(outage.getData().rec().getString("reason"), containsString(Lres.get().getString("httpErrorUnableToConnect")));
  }

  @Test
  public void protectedUrlIsAskedAgainWithBasicAuthorization() throws Exception {
    int port = server.getAddress().getPort();
    set("httpSettings", settings(port, "/secret", ", userName=user, password=pass word"));
    sync();
    // without authorization enabled the 401 itself is the reply
    assertThat(http().getInt("replyCode"), equalTo(401));

    set("httpSettings", settings(port, "/secret", ", enableAuthorization=true, userName=user, password=pass word"));
    sync();
    // With enableAuthorization the 401 is not the final result: the request is sent again with
    // Basic credentials and gets the page.
    assertThat(http().getBoolean("successful"), is(true));
    assertThat(http().getInt("replyCode"), equalTo(200));
    assertThat(http().getString("reply"), equalTo("secret page"));
  }

  @Test
  public void serverThatNeverAnswersFailsAfterTimeout() throws Exception {
    // The socket accepts connections into its backlog but never reads or writes. The client
    // connects but gets no response and must give up after the 300 ms timeout.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK))) {
      set("httpSettings", "[enabled=true, port=" + silent.getLocalPort() + ", timeout=300]");
      long start = System.currentTimeMillis();
      sync();
      // 5000 ms is far above the 300 ms timeout, so passing this check shows the timeout was
      // applied.
      assertThat(System.currentTimeMillis() - start < 5000, is(true));
    }
    // Checked after the socket is closed. The result was stored during sync, so it reflects the
    // silent peer.
    assertThat(http().getBoolean("successful"), is(false));
    assertThat(http().getString("error"), equalTo(Lres.get().getString("httpErrorUnableToGetResponse")));
    assertThat(device.isOnline(), is(false));
  }
}
