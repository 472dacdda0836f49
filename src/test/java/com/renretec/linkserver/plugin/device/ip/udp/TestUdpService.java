/*
 * JUnit tests that drive the generic UDP service and its discoverable variant against two loopback
 * sockets opened in setUp: one echoes every datagram back, the other is bound but never replies.
 * setUp starts the echo thread, loads the driver context, builds the service and points the
 * context's connectionProperties address at loopback. configureUdpService then adds a settings
 * record holding a port, a 500 ms timeout and the test string as payload. Some tests read the
 * result table's fields; others use subclasses that override checkService or checkAllServices to
 * count calls or fake results. tearDown closes both sockets, which also ends the echo thread.
 */
package com.renretec.linkserver.plugin.device.ip.udp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.generic.udp.GenericUdpDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.generic.udp.GenericUdpService;
import com.renretec.linkserver.plugin.device.ip.generic.udp.GenericUdpServiceDefinition;
import com.renretec.linkserver.tests.DriverTestCase;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/**
 * Tests against a UDP echo server started on REMOTE_HOST (loopback) at echoPort. silentPort is
 * bound but never replies.
 */
public class TestUdpService extends DriverTestCase {

	private static final String REMOTE_HOST = "127.0.0.1";
	public static final String TEST_STRING = "testString";

	private DefaultDeviceContext deviceContext;
	private CallerController caller;
	private GenericUdpService service;
	private DatagramSocket echo;
	private DatagramSocket silent;
	private int echoPort;
	private int silentPort;

	@Override
	@Before
	public void setUp() throws Exception
	{
		super.setUp();
		// Port 0 lets the system pick a free port, so the real port numbers are read back with
		// getLocalPort below.
		echo = new DatagramSocket(0, InetAddress.getByName(REMOTE_HOST));
		// Keeping this port bound means requests sent to it go unanswered, and the client waits
		// out its timeout.
		silent = new DatagramSocket(0, InetAddress.getByName(REMOTE_HOST));
		echoPort = echo.getLocalPort();
		silentPort = silent.getLocalPort();
		new Thread(() -> {
			try {
				while (true) {
					// A fresh 8192-byte buffer is used for each datagram; anything longer would be
					// truncated.
					DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
					echo.receive(p);
					// The reply copies exactly the received length and goes back to the sender's
					// socket address.
					echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
				}
			} catch (Exception ex) {
				// closed in tearDown
			}
		}).start();
		this.deviceContext = setUpDriver("com.renretec.linkserver.plugin.device.ip");

		ServiceDefinition serviceDefinition = new GenericUdpServiceDefinition();
		this.service = new GenericUdpService(deviceContext, serviceDefinition);

		caller = deviceContext.getContextManager().getCallerController();

		// The address is set on the fetched table and then stored with setVariable, so the service
		// targets loopback.
		DataTable connectionProperties = deviceContext.getVariable("connectionProperties", caller);
		connectionProperties.rec().setValue("address", REMOTE_HOST);
		deviceContext.setVariable("connectionProperties", caller, connectionProperties);
	}

	@Override
	@After
	public void tearDown() throws Exception
	{
		// Closing the echo socket makes its blocked receive throw, which ends the echo thread's
		// loop.
		echo.close();
		silent.close();
		super.tearDown();
	}

	public void testGetValueIn() throws ContextException
	{
		// It is expected that UDP Echo server is running on REMOTE_HOST

		DataRecord record = configureUdpService(echoPort);
		DataTable res = service.getValueIn(record);
		String answer = res.rec().getString("answer");
		Boolean successful = res.rec().getBoolean("successful");
		String error = res.rec().getString("error");
		Integer time = res.rec().getInt("time");

		assertTrue(successful);
		assertEquals(TestUdpService.TEST_STRING, answer);
		assertNull(error);
		assertTrue(time >= 0);

		// Test that unsuccessful response has default value:

		record.setValue("port", silentPort);
		res = service.getValueIn(record);
		answer = res.rec().getString("answer");
		successful = res.rec().getBoolean("successful");
		error = res.rec().getString("error");

		assertFalse(successful);
		// On failure the answer field holds the default value from the result format.
		assertEquals(res.getFormat("answer").getDefaultValue(), answer);
		assertNotNull(error);
	}

	public void testLastAnswer() throws ContextException
	{
		GenericUdpDiscoverableService dService =
				new GenericUdpDiscoverableService(new DataTable(configureUdpService(echoPort)));
		// A single echo service on loopback is expected to produce exactly one discovery item.
		List<DiscoveryResultItem> result = dService.checkUnsafe(null, REMOTE_HOST, 800);
		assertEquals(1, result.size());
		DataRecord params = result.get(0).getParameters();
		// The payload is field 2 of the first record in the item's nested table, and it must match
		// the bytes of the last answer.
		byte[] data = params.getDataTable(0).rec().getData(2).getData();
		assertTrue(Arrays.equals(data, dService.getLastAnswer().getBytes()));
		assertEquals(TEST_STRING, dService.getLastAnswer());
	}

	private DataRecord configureUdpService(int port) throws ContextException
	{
		DataTable settings = deviceContext.getVariable(service.getSettingsVariableName(), caller);
		// Each call appends a new record to the settings table rather than reusing an earlier one.
		DataRecord record = settings.addRecord();
		record.setValue("port", port);
		record.setValue("timeout", 500);
		Data data = new Data();
		data.setData(TEST_STRING.getBytes());
		record.setValue("data", data);
		return record;
	}


	public void testCheckServiceIsCalledForEachPort()
			throws ContextException
	{
		final int successfulChecks = 50;
		// With 51 configured entries and 50 allowed successes, every entry must be checked but
		// only 50 records may appear in the result.
		final int configuredServices = successfulChecks + 1;

		// Port -1 is never used on the network, because the subclass overrides checkService.
		DataRecord record = configureUdpService(-1);
		DataTable props = new DataTable();
		for (int i = 0; i < configuredServices; i++) {
			props.addRecord(record);
		}
		GenericUdpDiscoverableServiceExtension dService =
				new GenericUdpDiscoverableServiceExtension(props, successfulChecks);
		DataTable result = dService.checkAllServices(null, 500);

		assertEquals(successfulChecks, result.getRecordCount());
		assertEquals(configuredServices, dService.methodCalls);
	}

	public void testCheckUnsafe()
			throws ContextException
	{
		DataRecord record = configureUdpService(echoPort);
		DataTable props = new DataTable().addRecord(record);
		GenericUdpDiscoverableService dService =
				new GenericUdpDiscoverableService(props) {
					@Override
					public DataTable checkAllServices(InetAddress address, long timeout) {
						return new DataTable();
					}
				};
		List<DiscoveryResultItem> result = dService.checkUnsafe(null, REMOTE_HOST, 500);
		// An empty table from checkAllServices makes checkUnsafe return null instead of an empty
		// list.
		assertNull(result);

		final int expectedCount = 10;

		dService =
			new GenericUdpDiscoverableService(props) {
				@Override
				public DataTable checkAllServices(InetAddress address, long timeout) {
					DataTable dt = new DataTable();
					for (int i=0; i<expectedCount; ++i) {
						dt.addRecord();
					}
					return dt;
				}
			};
		result = dService.checkUnsafe(null, REMOTE_HOST, 500);
		// The ten fake records come back wrapped in one item whose parameters use SERVICES_FORMAT.
		assertEquals(1, result.size());
		assertEquals(GenericUdpDiscoverableService.SERVICES_FORMAT,
				result.get(0).getParameters().getFormat() );
		DataTable dataTable = result.get(0).getParameters().getDataTable(0);
		assertEquals(expectedCount, dataTable.getRecordCount());

		// This name cannot resolve, so checkUnsafe returns null even though checkAllServices would
		// return records.
		String unknownHost = "[unknown.host]";
		result = dService.checkUnsafe(null, unknownHost, 500);
		assertNull(result);
	}

	private final class GenericUdpDiscoverableServiceExtension
			extends GenericUdpDiscoverableService {

		private final int successfulChecks;

		GenericUdpDiscoverableServiceExtension(DataTable connectionProperties, int successfulChecksInt)
		{
			super(connectionProperties);
			this.successfulChecks = successfulChecksInt;
		}

		public int methodCalls = 0;

		@Override
		public boolean checkService(InetAddress address, int port, Data packetData, long timeout) {
			methodCalls ++;
			// With 50 allowed successes, calls 1 to 50 return true and call 51 returns false,
			// because methodCalls is incremented before the comparison.
			if (methodCalls > successfulChecks) {
				return false;
			}
			return true;
		}

	}

}
