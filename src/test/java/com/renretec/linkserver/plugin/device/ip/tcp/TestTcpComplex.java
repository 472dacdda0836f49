/*
 * Integration test that checks the generic TCP service probes two ports of one device and reports
 * both as successful. setUp opens two loopback listeners that accept each connection and close it,
 * then builds a device context with the IP host driver under a new context manager, turns SNMP off
 * and starts the device. testComplex points the device at loopback, writes one TCP settings row
 * per listener port and polls until the service has created a variable for each port with
 * successful set. tearDown stops the device and closes both listeners, which ends their accept
 * threads.
 */
package com.renretec.linkserver.plugin.device.ip.tcp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpServiceDefinition;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;

public class TestTcpComplex extends ServerTestCase{
    DefaultDeviceContext deviceContext;
    private DefaultContextManager contextManager;
    private ServerSocket first;
    private ServerSocket second;

    public TestTcpComplex() {
        super(SetupType.NORMAL);
    }

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        // Both listeners exist before setupEnvironment starts the device, so their ports are open
        // when the test writes the settings.
        first = listen();
        second = listen();

        setupEnvironment();
    }

    /**
     * A loopback port that accepts each connection and closes it at once.
     */
    private static ServerSocket listen() throws IOException {
        // Port 0 lets the system pick a free port, read later through getLocalPort; the socket is
        // bound to loopback with a backlog of five.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                // The loop only ends when accept throws, which happens once tearDown closes the
                // socket.
                while (true) {
                    server.accept().close();
                }
            } catch (IOException ex) {
                // closed in tearDown
            }
        }).start();
        return server;
    }

    @Override
    @After
    public void tearDown() throws Exception {
        // The device is stopped before the listeners it was probing are closed.
        deviceContext.stop();
        first.close();
        second.close();
    }

    protected void setupEnvironment() throws ContextException {

        // Each getUser call returns a fresh User.
        final UserContext userContext = new UserContext("admin") {
            @Override
            public User getUser() {
                return new User();
            }
        };
        deviceContext = new DefaultDeviceContext(new IpHostDeviceDriver(), userContext, "deviceContext");

        // The root context with an empty name becomes the root of the manager that the device is
        // set up under.
        BaseServerContext root = new BaseServerContext("");

        contextManager = new DefaultContextManager(root, true);

        // setup attaches the device to the manager and must precede start; SNMP is switched off
        // between the two.
        deviceContext.setup(contextManager);
        disableSnmp(deviceContext, getCaller());
        deviceContext.start();
    }

    public void testComplex() throws ContextException {
        DataTable connectionProperties = deviceContext.getVariable("connectionProperties", getCaller());
        connectionProperties.rec().setValue("address", "127.0.0.1");

        // Written back so the TCP probes target the loopback listeners.
        deviceContext.setVariable("connectionProperties", getCaller(), connectionProperties);

        // Two settings rows, the two listeners' ports with timeout 5000 each; the condition below
        // expects one variable per port, named genericTcp plus the port.
        DataTable dt = new DataTable(GenericTcpServiceDefinition.VFT_SETTINGS);
        dt.addRecord(TestTcpService.createSettingsRecord(first.getLocalPort(), 5000));
        dt.addRecord(TestTcpService.createSettingsRecord(second.getLocalPort(), 5000));
        final String genericTcpFirst = "genericTcp" + first.getLocalPort();
        final String genericTcpSecond = "genericTcp" + second.getLocalPort();

        deviceContext.setVariable("tcpSettings", getCaller(), dt);

        final IpHostDeviceDriver driver = (IpHostDeviceDriver)deviceContext.getDriver();
        // The service is looked up by its id so the condition can wait until it reports enabled.
        final Service tcpService = driver.getService("genericTcp");

        Condition cond = new Condition() {
            @Override
            public boolean check() {
                if (tcpService.isEnabled()) {
                    // Definitions are checked first so getVariable is only called once the service
                    // has created both per-port variables.
                    VariableDefinition defFirst = deviceContext.getVariableDefinition(genericTcpFirst, getCaller());
                    VariableDefinition defSecond = deviceContext.getVariableDefinition(genericTcpSecond, getCaller());
                    if(defFirst != null && defSecond != null){
                        DataTable resultSecond, resultFirst;
                        try {
                            resultSecond = deviceContext.getVariable(genericTcpSecond, getCaller());
                            resultFirst = deviceContext.getVariable(genericTcpFirst, getCaller());
                        } catch (ContextException e) {
                            throw new IllegalStateException(e);
                        }
                        Boolean successfulSecond = resultSecond.rec().getBoolean("successful");
                        Boolean successfulFirst = resultFirst.rec().getBoolean("successful");
                        // Both ports must report success in the same poll for the wait to end.
                        if(successfulSecond && successfulFirst) {
                            return true;
                        }
                    }
                }

                return false;
            }};

        // If the wait gives up, both variables are read once more and the test fails.
        if (!TestUtils.wait(5000, 300, cond)) {
            deviceContext.getVariable(genericTcpSecond, getCaller());
            deviceContext.getVariable(genericTcpFirst, getCaller());
            fail("Ports still wasn't successfully scanned");
        }
    }

    /**
     * Enables SSH on the device, stores the script text as bytes in the platform default charset,
     * sets the credentials and writes the settings back in one call.
     */
    public static void createSshScriptOnDevice(DeviceContext deviceContext, String script, CallerController caller, String username, String password)
            throws ContextException {
        DataTable settings = deviceContext.getVariable("sshSettings", caller);
        settings.rec().setValue("enabled", new Boolean(true));
        settings.rec().setValue("script", new Data(script.getBytes()));
        settings.rec().setValue("password", password);
        settings.rec().setValue("userName", username);
        deviceContext.setVariable("sshSettings", caller, settings);
    }

    /**
     * Reads, edits and writes back snmpSettings with enabled set to false.
     */
    private void disableSnmp(DeviceContext deviceContext, CallerController caller) throws ContextException {
        DataTable settings = deviceContext.getVariable("snmpSettings", caller);
        settings.rec().setValue("enabled", new Boolean(false));
        deviceContext.setVariable("snmpSettings", caller, settings);
    }
}
