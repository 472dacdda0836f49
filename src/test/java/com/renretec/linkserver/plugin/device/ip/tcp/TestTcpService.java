/*
 * Tests for the generic TCP discovery service and the generic TCP service of the IP driver. setUp
 * loads the IP driver into a device context and sets its address to loopback, which every test
 * relies on. The discovery tests call check with stub definitions whose createServiceInstance
 * returns null. They check that an empty settings table gives a null result, and that a stub
 * socket shared across rows yields one result whose table holds only the rows seen as connected.
 * The service tests cover getValueIn returning null when the communicator throws, and a successful
 * reply from a real loopback server. createSettingsRecord builds the settings rows used here and
 * in TestTcpComplex.
 */
package com.renretec.linkserver.plugin.device.ip.tcp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpService;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.TcpCommunicator;
import com.renretec.linkserver.tests.DriverTestCase;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Before;

/**
 * Tests for the generic TCP service. The discovery and error tests stub sockets and communicators;
 * testSshRepliesItsDescription starts a loopback server that sends an SSH banner.
 */
public class TestTcpService extends DriverTestCase {
    private static final String REMOTE_HOST = "127.0.0.1";

    private DefaultDeviceContext deviceContext;
    private CallerController caller;

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        // Loads the driver from the given plugin package and returns its device context; the
        // caller controller comes from that context's manager.
        deviceContext = setUpDriver("com.renretec.linkserver.plugin.device.ip");
        caller = deviceContext.getContextManager().getCallerController();

        DataTable connectionProperties = deviceContext.getVariable("connectionProperties", caller);
        connectionProperties.rec().setValue("address", REMOTE_HOST);

        deviceContext.setVariable("connectionProperties", caller, connectionProperties);
    }

    public void testCheckReturnsNullWhenNoRecords() {
        DataTable props = new DataTable();
        // The service is built over a table with no records, so there is nothing to probe.
        GenericTcpDiscoverableService service = new GenericTcpDiscoverableService(props);
        DiscoverableServiceDefinition def =
                new DiscoverableIpServiceDefinition(null, null, null, null, 0, 0) {

                    @Override
                    public DiscoverableService createServiceInstance() {
                        return null;
                    }
                };
        List<DiscoveryResultItem> result = service.check(def, REMOTE_HOST, 500, 1);

        // An empty settings table gives null rather than an empty list.
        assertNull(result);
    }

    public void testCheckReturnsAsRecordsAsConnectedSockets() throws ContextException {
        DataTable settings = deviceContext.getVariable("tcpSettings", caller);
        // Eight default settings rows are probed, and the result is expected to hold five of them
        // as connected.
        int connectedSockets = 5;
        int serviceCount = 8;


        // One socket instance is returned for every row, so its counter is shared: isConnected
        // reports true for the first ten calls overall and false from the eleventh on.
        final Socket socket = new Socket() {
            private int counter = 0;

            @Override
            public boolean isConnected() {
                counter++;
                if (counter > 10) {
                    return false;
                }
                return true;
            }

        };

        for (int i = 0; i < serviceCount; i++) {
            // Rows use the format's defaults; only their count matters here.
            settings.addRecord();
        }


        GenericTcpDiscoverableService service =
                new GenericTcpDiscoverableService(settings) {

                    // Overriding createSocket keeps the test off the network and routes every
                    // probe to the shared stub.
                    @Override
                    protected Socket createSocket(String address, long timeout, int port) throws IOException {

                        return socket;
                    }
                };
        DiscoverableServiceDefinition def =
                new DiscoverableIpServiceDefinition(null, null, null, null, 0, 0) {

                    @Override
                    public DiscoverableService createServiceInstance() {
                        return null;
                    }
                };
        List<DiscoveryResultItem> result = service.check(def, REMOTE_HOST, 500, 1);

        // A single discovery item is expected, whose first parameter table has one row per
        // connected socket.
        assertEquals(1, result.size());
        assertEquals(connectedSockets, result.get(0).getParameters().getDataTable(0).getRecordCount());
    }

    public void testGetValueInReturnsNullOnException() {
        ServiceDefinition serviceDefinition = new GenericTcpServiceDefinition();
        // The communicator throws IllegalStateException on every send, so the test checks that
        // getValueIn turns that failure into a null result instead of propagating it.
        GenericTcpService service = new GenericTcpService(deviceContext, serviceDefinition) {

            @Override
            protected TcpCommunicator createTcpCommunicator(String address, int port, long timeout) {
                return new TcpCommunicator(address, port, timeout) {

                    @Override
                    public DataTable sendDataAndGetResponseAsDataTable(Data dataToSend) throws DeviceException {
                        throw new IllegalStateException();
                    }
                };
            }
        };

        DataRecord record = createSettingsRecord(5555, 500);
        DataTable result = service.getValueIn(record);

        assertNull(result);
    }

    public void testSshRepliesItsDescription() throws ContextException {
        DataTable connectionProperties = deviceContext.getVariable("connectionProperties", caller);
        connectionProperties.rec().setValue("address", REMOTE_HOST);

        deviceContext.setVariable("connectionProperties", caller, connectionProperties);

        ServiceDefinition serviceDefinition = new GenericTcpServiceDefinition();
        GenericTcpService service = new GenericTcpService(deviceContext, serviceDefinition);
        DataTable result;
        // The server picks a free loopback port, accepts one pending connection, and is closed by
        // try-with-resources after getValueIn returns.
        try (ServerSocket sshd = new ServerSocket(0, 1, InetAddress.getByName(REMOTE_HOST))) {
            // The thread accepts one connection, writes a single banner line and closes it; an IO
            // error leaves no reply.
            new Thread(() -> {
                try (Socket s = sshd.accept()) {
                    s.getOutputStream().write("SSH-2.0-Test\r\n".getBytes());
                } catch (IOException ex) {
                    // the test fails on the missing reply
                }
            }).start();
            DataRecord record = createSettingsRecord(sshd.getLocalPort(), 5000);
            // Runs while the server is still open, using a 5000 timeout on the server's port.
            result = service.getValueIn(record);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }

        Boolean successful = result.rec().getBoolean("successful");
        String reply = result.rec().getString("reply");
        String error = result.rec().getString("error");

        // A successful probe needs a non-empty reply and no error text.
        assertTrue(successful);
        assertNotNull(reply);
        assertTrue(reply.length() > 0);
        assertNull(error);

    }

    /**
     * Builds a settings row with the given port and timeout and an empty Data payload, in the
     * format the TCP service settings use.
     */
    public static DataRecord createSettingsRecord(int port, long timeout) {
        DataRecord record = new DataRecord(GenericTcpServiceDefinition.VFT_SETTINGS);
        record.setValue("port", port);
        record.setValue("timeout", timeout);
        record.setValue("data", new Data());

        return record;
    }

}
