package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests against a loopback server that redirects requests for host "localhost" and serves the pages
 * for host "127.0.0.1". Subclasses choose the settings variable name and isAlone through
 * createServiceDefinition.
 */
public abstract class HttpServiceSuccessTestCase extends HttpServiceTestCase {

  /**
   * Only the about page carries this string, and isAboutPage searches the reply text for it.
   */
  static final String ABOUT_MARKER = "<img src=\"http://i1.vendor-cdn.example/images/tstuff/logo-empty-yellow.png\" alt=\"Corporate\" width=\"464\" height=\"94\" border=\"0\">";

  private HttpServer server;

  public HttpServiceSuccessTestCase() throws Exception {
  }

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port, so repeated runs do not collide. A backlog of 0
    // means the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/", this::serve);
    server.start();
    // The real bound port is read back from the server, since port 0 was requested.
    changeVariable(serviceDefinition.getSettingsVariableName(), HttpServiceDefinition.VF_HTTP_SETTINGS_PORT, server.getAddress().getPort());
  }

  @After
  public void stopServer() {
    // A delay of 0 stops the server at once, without waiting for open exchanges.
    server.stop(0);
  }

  private void serve(HttpExchange exchange) throws IOException {
    // Any path but the about page gets the home page, so "/" yields "<p>Home</p>".
    String page = exchange.getRequestURI().getPath().equals("/corporate/about.html") ? "<p>About</p>" + ABOUT_MARKER : "<p>Home</p>";
    if (exchange.getRequestHeaders().getFirst("Host").startsWith("localhost")) {
      exchange.getResponseHeaders().add("Location", "http://127.0.0.1/");
      // Length -1 tells the server that no response body follows.
      exchange.sendResponseHeaders(301, -1);
    } else {
      // The content length is the character count, which equals the byte count only because both
      // pages are ASCII.
      exchange.sendResponseHeaders(200, page.length());
      exchange.getResponseBody().write(page.getBytes());
    }
    // Closing the exchange completes the response for the client.
    exchange.close();
  }
  
  @Test
  public void testRedirect() throws Exception {
    // The test expects the 301 itself as the result, with successful set to true.
    connectAndCheckSuccess("localhost", "/", 301);
  }
  
  @Test
  public void testRequestWithDefaultPath() throws Exception {
    DataTable result = connectAndCheckSuccess("127.0.0.1", "/", 200);
    assertFalse(isAboutPage(result)); 
  }
  
  @Test
  public void testRequestWithPath() throws Exception {
    DataTable result = connectAndCheckSuccess("127.0.0.1", "/corporate/about.html", 200);
    assertTrue(isAboutPage(result));
  }
  
  /**
   * Synchronization is started before connect and finished after the read. The result must report
   * success with the expected code, and the service must be online.
   */
  private DataTable connectAndCheckSuccess(String address, String path, int expectedReplyCode) throws ContextException, DeviceException, DisconnectionException {
    setAddress(address);
    setPath(path);
    service.startSynchronization();
    service.connect();
    assertTrue("Service is not connected", service.isConnected());
    
    VariableDefinition vd = new VariableDefinition(HttpServiceDefinition.V_HTTP, HttpService.VFT_HTTP_RESULT, true, false, Lres.get().getString("httpServer"), "remote");
    DataTable result = service.readVariableValue(vd, false);

    service.finishSynchronization();
    
    assertNotNull(result);
    assertTrue("Unexpected failure", result.rec().getBoolean("successful"));
    // getInt returns an Integer, so the expected code is boxed and assertEquals compares two
    // objects.
    assertEquals("Unexpected reply code", new Integer(expectedReplyCode), result.rec().getInt("replyCode"));
    assertTrue("Service is offline", service.isOnline());
    return result;
  }
  
  /**
   * Only the about page contains this tag, so the default path must not match it.
   */
  private boolean isAboutPage(DataTable result) {
    return result.rec().getString("reply")
        .contains(ABOUT_MARKER);
  }

  /**
   * For failure cases: a failed read yields successful=false, a null replyCode and an offline
   * service.
   */
  protected void readAndCheckResult() throws ContextException, DeviceException, DisconnectionException {
    VariableDefinition vd = new VariableDefinition(HttpServiceDefinition.V_HTTP, HttpService.VFT_HTTP_RESULT, true, false, Lres.get().getString("httpServer"), "remote");
    DataTable result = service.readVariableValue(vd, false);
    assertNotNull(result);
    assertFalse(result.rec().getBoolean("successful"));
    assertNull(result.rec().getInt("replyCode"));
    assertFalse(service.isOnline());
  }
  
}
