/*
 * Tests the DNS service and its discoverable helper against a local DnsResponder on the loopback
 * address. Result-record building is checked with mocked dnsjava records, direct reads are run
 * against the responder port, a silent port and port 1, and the variable definitions are checked
 * while the service is enabled and disabled. Outage start and finish are checked through the
 * service. setUp builds a driver context and creates the service through its definition, and the
 * responder is closed after each test.
 */
package com.renretec.linkserver.plugin.device.ip.dns;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.tests.DriverTestCase;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

@RunWith(JMock.class)
public class TestDnsService extends DriverTestCase
{

    /**
     * Every read targets this host; the tests vary only the port.
     */
    private static final String DNS_ADDRESS = "127.0.0.1";
    private DnsResponder responder;
    private DnsService service;
    private DefaultDeviceContext deviceContext;
    private CallerController caller;
    private JUnit4Mockery context;

    @Override
    @Before
    public void setUp() throws Exception
    {
	super.setUp();
	responder = new DnsResponder();
	deviceContext = setUpDriver("com.renretec.linkserver.plugin.device.ip");
    	
	ServiceDefinition serviceDefinition = new DnsServiceDefinition();
	service = (DnsService) serviceDefinition.createService(deviceContext);
	caller = deviceContext.getContextManager().getCallerController();
	// The class imposteriser lets jMock mock Record, which is an abstract class rather than an
	// interface.
	context = new JUnit4Mockery()
	{
	    {
		setImposteriser(ChaetalClassImposteriser.INSTANCE);
	    }
	};
    }

    /**
     * Runs after each test so the responder's port is released before the next setUp opens a new
     * one.
     */
    @After
    public void closeResponder()
    {
	responder.close();
    }

    /**
     * Each call gets a fresh oneOf expectation, because prepareResultRecords reads rdataToString
     * once per record; two records need two calls.
     */
    @Test
    public void testPrepareResultRecords()
    {
	String requestedAddress = "company.example";
	Record[] records;
	
	String errorString = null;
	
	Record record = context.mock(Record.class,
		"resultRecord");

	records = new Record[1];
	records[0] = record;
	
	context.checking(new Expectations()
	{
	    {
		oneOf(record).rdataToString();
		will(returnValue("someString"));
	    }
	});
	
	// With the fourth argument false and a null error string, the error field must equal that
	// null.
	DataRecord[] results = DnsDiscoverableService.prepareResultRecords(
		requestedAddress, Type.A, false, records, errorString);
	
	assertNotNull(results);
	assertEquals(1, results.length);
	assertEquals(requestedAddress, results[0].getValue("request"));
	assertEquals(Type.A, results[0].getValue("type"));
	assertEquals("someString", results[0].getValue("result"));
	assertEquals(errorString,
		results[0].getValue("error"));

	context.checking(new Expectations()
	{
	    {
		oneOf(record).rdataToString();
		will(returnValue("someString"));
	    }
	});
	
	// The same single record with the flag set to true still leaves the error field null.
	results = DnsDiscoverableService.prepareResultRecords(
		requestedAddress, Type.A, true, records, errorString);
	
	assertNull(results[0].getValue("error"));

	// Both entries point at the same mock, so two rdataToString calls are expected and two result
	// records come back.
	records = new Record[2];
	records[0] = record;
	records[1] = record;
	
	context.checking(new Expectations()
	{
	    {
		oneOf(record).rdataToString();
		will(returnValue("someString"));
		oneOf(record).rdataToString();
		will(returnValue("someString"));
	    }
	});
	
	results = DnsDiscoverableService.prepareResultRecords(
		requestedAddress, Type.A, true, records, errorString);
	
	assertEquals(2, results.length);
    }

    /**
     * These reads send real queries to the loopback resolver at DNS_ADDRESS.
     */
    @Test
    public void testReadVariableValue() throws ContextException, DeviceException, IOException
    {
	// successful read
	int port = responder.getPort();
	// Ten seconds leaves ample time for the local responder to answer.
	long timeout = 10000L;
	int requestType = Type.A;
	String requestedAddress = "company.example";

	DataTable dt = executeReadVariableValue(port, timeout, requestType,
		requestedAddress);
	// Errors sit in the nested details table; null means the query succeeded.
	String error = getErrorFromResultTable(dt);
	assertNull(error);

	// timeout reached, at a port that does not answer
	timeout = 500;

	// Binding port 0 on loopback takes a free port, and the socket stays open but never replies.
	// The query therefore gets no answer before the 500 ms timeout runs out, and
	// try-with-resources closes the socket after the read.
	try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
	{
	    dt = executeReadVariableValue(silent.getLocalPort(), timeout, requestType,
		    requestedAddress);
	}
	error = getErrorFromResultTable(dt);
	assertNotNull(error);

	// incorrect port
	port = 1;
	// The timeout is restored to ten seconds, so the failure expected from port 1 comes from
	// getting no DNS reply, not from a short timeout.
	timeout = 10000;

	dt = executeReadVariableValue(port, timeout, requestType,
		requestedAddress);
	error = getErrorFromResultTable(dt);
	assertNotNull(error);
    }

    @Test
    public void testResultVariables() throws ContextException, DeviceException
    {
	int port = responder.getPort();
	long timeout = 9000L;
	int requestType = Type.A;
	String requestedAddress = "company.example";

	// Called for its side effect: it writes enabled dnsSettings into the device context, and the
	// service reads them through isEnabled.
	createDnsDiscoverableService(port,
		timeout, requestType, requestedAddress);

	assertTrue(this.service.isEnabled());

	List<VariableDefinitionWithSynchronizationHandler> vDefs = this.service.readVariableDefinitionsWithHandlers();

	assertEquals(1, vDefs.size());

	VariableDefinitionWithSynchronizationHandler oneDef = vDefs.get(0);

	assertEquals("dns", oneDef.getVariableDefinition()
		.getName());

	// The dns variable format is expected to have exactly two fields.
	assertEquals(2, oneDef.getVariableDefinition().getFormat()
		.getFieldCount());
	
	assertFalse(this.service.getOutage().isStarted());

	DataTable settings = deviceContext.getVariable(
		this.service.getServiceVariableName(), caller);

	// The change is written back through setVariable before isEnabled and the definitions are
	// checked again.
	settings.rec().setValue("enabled", false);

	deviceContext.setVariable("dnsSettings", caller,
		settings);

	assertFalse(this.service.isEnabled());

	vDefs = this.service.readVariableDefinitionsWithHandlers();

	assertEquals(0, vDefs.size());
	
    }
    
    /**
     * The first read at port 1 must fail, start an outage with a reason, set successful to false
     * and leave the detail result null. After the settings are switched to the responder port, a
     * second read must end the outage, clear its reason and return a non-empty result.
     */
    @Test
    public void testOutageStart() throws ContextException, DeviceException, DisconnectionException{
	
	int port = 1;
	long timeout = 10000L;
	int requestType = Type.A;
	String requestedAddress = "company.example";

	createDnsSettings(deviceContext, caller, port, timeout, requestType, requestedAddress);
	
	// The same definition is used for both reads; only the stored settings change between them.
	VariableDefinition vd = this.service.readVariableDefinitionsWithHandlers().get(0).getVariableDefinition();
	
	DataTable result = service.readVariableValue(vd, false);

	String error = getErrorFromResultTable(result);
	
	assertNotNull(error);	
	
	assertTrue(service.getOutage().isStarted());
	
	assertNotNull(service.getOutage().getReason());
	
	DataTable details = result.rec().getDataTable("details");
	Boolean success = result.rec().getBoolean("successful");
	String res = details.rec().getString("result");
	
	assertFalse(success);
	assertNull(res);
	
	// Rewriting the settings is enough to switch ports, since the service takes the new port
	// without being recreated.
	port = responder.getPort();
	createDnsSettings(deviceContext, caller, port, timeout, requestType, requestedAddress);
	result = service.readVariableValue(vd, false);
	
	assertFalse(service.getOutage().isStarted());
	assertNull(service.getOutage().getReason());
	
	error = getErrorFromResultTable(result);
	
	assertNull(error);
	
	details = result.rec().getDataTable("details");
	success = result.rec().getBoolean("successful");
	res = details.rec().getString("result");
	
	assertTrue(success);
	assertNotNull(res);
	
	assertTrue(res.length() > 0);
    }

    /**
     * The error lives in the first record of the nested details table, not in the top-level
     * record.
     */
    private String getErrorFromResultTable(DataTable dt)
    {
	DataTable details = dt.rec().getDataTable("details");

	return details.rec().getString("error");
    }

    /**
     * Queries DNS_ADDRESS directly through a discoverable service, so no outage state is touched.
     */
    private DataTable executeReadVariableValue(int port, long timeout,
	    int requestType, String requestedAddress) throws ContextException,
	    DeviceException
    {
	DnsDiscoverableService service = createDnsDiscoverableService(port, timeout, requestType, requestedAddress);

	return service.readDnsVariableValue(DNS_ADDRESS);
    }

    private DnsDiscoverableService createDnsDiscoverableService(int port,
	    long timeout, int requestType, String requestedAddress)
	    throws ContextException
    {
	DataTable settings = createDnsSettings(deviceContext, caller, port, timeout,
		requestType, requestedAddress);

	return new DnsDiscoverableService(settings);
    }

    /**
     * Points connectionProperties at DNS_ADDRESS, writes dnsSettings with a single request row
     * (address and record type), and returns the settings table that was stored.
     */
    private static DataTable createDnsSettings(DefaultDeviceContext deviceContext,
	    CallerController caller, int port, long timeout, int requestType,
	    String requestedAddress) throws ContextException
    {
	// Request rows reuse the result-details format, with only request and type filled in.
	DataTable requests = new DataTable(DnsService.VFT_RESULT_DETAILS);

	DataRecord rec = requests.addRecord();

	rec.setValue("request", requestedAddress);
	rec.setValue("type", requestType);

	DataTable connectionProperties = deviceContext.getVariable(
		"connectionProperties", caller);
	// The modified table is written back so that later reads of connectionProperties see the
	// loopback address.
	connectionProperties.rec().setValue("address", DNS_ADDRESS);

	deviceContext.setVariable("connectionProperties",
		caller, connectionProperties);

	DataTable settings = deviceContext.getVariable(
		"dnsSettings", caller);
	// Enabling is set on every call, so each helper call also turns the service back on after a
	// test has disabled it.
	settings.rec().setValue("enabled", true);
	settings.rec().setValue("protocol", true);
	settings.rec().setValue("port", port);
	settings.rec().setValue("timeout", timeout);
	settings.rec().setValue("requests", requests);
	deviceContext.setVariable("dnsSettings", caller,
		settings);

	return settings;
    }
}
