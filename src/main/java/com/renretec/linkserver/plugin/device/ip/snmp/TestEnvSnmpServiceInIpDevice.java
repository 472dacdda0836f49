/*
 * Tests the IP host device driver against one live SNMP agent: reading MIB-II scalars and tables,
 * writing a value and restoring it, and detecting outages. setUp runs in a fixed order: base
 * setup, clear the shared MIBDirectory, load the driver, store connection and SNMP settings in the
 * context, load the MIB files, then start sync. tearDown stops sync and unloads all MIBs. Most
 * tests go through readVariableValue, which rereads the variable definitions on each call and then
 * reads one variable through the driver. The outage tests change the SNMP port between stopSync
 * and startSync and call accessSettingUpdated, so the driver sees the new setting.
 */
package com.renretec.linkserver.plugin.device.ip.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.ping.PingService;
import com.renretec.linkserver.plugin.device.snmp.SnmpService;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.tests.DriverTestCase;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * The expected values in the reading tests belong to the single device set in
 * setConnectionProperties, so they hold only against that agent.
 */
@RunWith(BlockJUnit4ClassRunner.class)
public class TestEnvSnmpServiceInIpDevice extends DriverTestCase {

    /**
     * Written into connectionProperties by setConnectionProperties; every test in the class talks
     * to this one host.
     */
    private static final String SNMP_DEVICE_ADDRESS = "192.168.1.4";

    /**
     * Loads the listed MIB files by name into the MIBDirectory singleton, using an anonymous
     * LinkedList with an instance initializer to build the list inline; sysName, ifTable and
     * tcpConnTable, which the tests look up, are MIB-II objects.
     */
    public static void loadMibs() {
        MIBDirectory.getMibDirectory().loadMibsFromFiles(new LinkedList<String>() {{
            this.add("RFC1155-SMI.mib");
            this.add("RFC-1212.mib");
            this.add("RFC1213-MIB.mib");
            this.add("MSFT-MIB.mib");
            this.add("SNMPv2-SMI.mib");
            this.add("SNMPv2-CONF.mib");
            this.add("SNMPv2-TC.mib");
            this.add("INET-ADDRESS-MIB.mib");
            this.add("TCP-MIB.mib");
        }});
    }

    static {
        // Once for the class: JUnit makes an instance for each test, and each configure adds an appender.
        BasicConfigurator.configure();
    }

    /**
     * The root logger is set to WARN but "ag.device.snmp" to DEBUG, so SNMP detail is logged while
     * other output stays quiet.
     */
    public TestEnvSnmpServiceInIpDevice() {
        super(ServerTestCase.SetupType.NORMAL);
        Logger.getRootLogger().setLevel(Level.WARN);
        Logger.getLogger("ag.device.snmp").setLevel(Level.DEBUG);
    }

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        // Clears MIB state left by an earlier test before this test loads its own MIBs.
        MIBDirectory.reset();
        setUpDriver("com.renretec.linkserver.plugin.device.ip");
        // Settings must be in the context before startSync so that the driver connects with them.
        setConnectionProperties();
        loadMibs();
        // Sync starts last, after the driver, settings and MIBs are all in place.
        startSync(true);
    }

    @After
    public void tearDown() throws DeviceException {
        // Sync is stopped before the MIBs are unloaded, and the unload leaves the directory empty
        // for the next setUp.
        stopSync();
        MIBDirectory.getMibDirectory().unloadAll();
    }

    @Test
    public void testHasAllSnmpVariablesAfterFirstPass() throws DeviceException, ContextException, DisconnectionException {
        // No result definitions are added here; the definitions come from the device's assets.
        Map<String, VariableDefinition> definitionsByName = readSnmpDefinitionsAndGetNamedMap(false, true);
        // More than two definitions, that is at least three.
        assertTrue(2 < definitionsByName.size());
        assertNotNull(definitionsByName.get("sysDescr"));
        assertNotNull(definitionsByName.get("sysName"));
        assertNotNull(definitionsByName.get("sysContact"));
        assertNotNull(definitionsByName.get("ifTable"));
        assertNotNull(definitionsByName.get("tcpConnTable"));
    }

    @Test
    public void testHasMoreSnmpVariablesIfThereAreVariablesInContext() throws DeviceException, ContextException, DisconnectionException {
        // Same checks as the first-pass test, but the ping and SNMP result definitions are added
        // to the context before the definitions are read.
        Map<String, VariableDefinition> definitionsByName = readSnmpDefinitionsAndGetNamedMap(true, true);
        assertTrue(2 < definitionsByName.size());

        assertNotNull(definitionsByName.get("sysDescr"));
        assertNotNull(definitionsByName.get("sysName"));
        assertNotNull(definitionsByName.get("sysContact"));
        assertNotNull(definitionsByName.get("ifTable"));
        assertNotNull(definitionsByName.get("tcpConnTable"));
    }

    @Test
    public void testReadingSysName() throws ContextException, DeviceException, DisconnectionException {
        String expectedName = "RSB-A26EF7";
        // rec() is the first record; column 0 holds the scalar value.
        String actualName = readVariableValue("sysName", true).rec().getString(0);
        assertEquals(expectedName, actualName);
    }

    @Test
    public void testReadingSysDescr() throws ContextException, DeviceException, DisconnectionException {
        String expectedValue = "Hirschmann Railswitch";
        String actualValue = readVariableValue("sysDescr", true).rec().getString(0);
        assertEquals(expectedValue, actualValue);
    }

    @Test
    public void testReadingIfTable() throws ContextException, DeviceException, DisconnectionException {
        DataTable ifTable = readVariableValue("ifTable", true);
        assertTrue(ifTable.getRecordCount() > 0);
        // Row 0 of ifTable is the first interface; its ifDescr field must match the known port
        // description.
        assertEquals("Module: 1 Port: 1 - 10/100 Mbit TX", ifTable.getRecord(0).getString("ifDescr"));
    }

    @Test
    public void testReadingTcpConnTable() throws ContextException, DeviceException, DisconnectionException {
        DataTable tcpConnTable = readVariableValue("tcpConnTable", true);
        assertTrue(tcpConnTable.getRecordCount() > 0);
    }

    @Test
    public void testReadingSysContact() throws ContextException, DeviceException, DisconnectionException {
        String expectedValue = "Hirschmann Automation and Control GmbH";
        String actualValue = readVariableValue("sysContact", true).rec().getString(0);
        assertEquals(expectedValue, actualValue);
    }

    @Test
    public void testWritingSysContact() throws ContextException, DeviceException, DisconnectionException {
        // The original table is kept so that the device can be restored after the check.
        DataTable originalContactTable = readVariableValue("sysContact", true);
        String originalContactValue = originalContactTable.rec().getString(0);
        String newContactValue = generateNewContactValue(originalContactValue);

        // Cloned so that originalContactTable keeps the old value for the restore write.
        DataTable newContactTable = originalContactTable.clone();
        newContactTable.rec().setValue(0, newContactValue);

        Map<String, VariableDefinition> definitionsByName = buildVariableDefinitionsByName();
        getDriver().writeVariableValue(definitionsByName.get("sysContact"), newContactTable, null);

        // Sync is restarted so that the read below goes through a freshly started sync, not the
        // state left by the write.
        stopSync();
        startSync(true);

        // Passes false because the first read in this test already asked for the result
        // definitions.
        String actualContactValue = readVariableValue("sysContact", false).rec().getString(0);
        // restore original value
        getDriver().writeVariableValue(definitionsByName.get("sysContact"), originalContactTable, null);

        // The assertion comes after the restore write, so a failure still leaves the device with
        // its original contact.
        assertEquals(newContactValue, actualContactValue);
    }

    @Test
    public void testStartsOutage() throws ContextException, DeviceException, DisconnectionException {
        // Sync must be stopped before the setting changes; accessSettingUpdated then tells the
        // driver that snmpSettings changed.
        stopSync();

        final int port = 5555;
        // The test expects no SNMP agent to answer on this port, so every request fails.
        changeSnmpSetting("port", port);
        getDriver().accessSettingUpdated("snmpSettings");

        startSync(true);

        readSnmpDefinitionsAndGetNamedMap(true, false);
        assertFalse(((IpHostDeviceDriver)getDriver()).isOnline());
        // The variable named "snmp" holds the last SNMP result, with "successful" and "error"
        // fields; after the failed pass successful is false and an error is set.
        DataTable result = readVariableValue("snmp", false);
        assertFalse(result.rec().getBoolean("successful"));
        assertNotNull(result.rec().getString("error"));
        // A failed SNMP pass must leave the service with a started outage that records a reason.
        assertTrue(getSnmpService().getOutage().isStarted());
        assertNotNull(getSnmpService().getOutage().getReason());
    }

    @Test
    public void testStartsNewOutageOnSnmpSettingsChange() throws ContextException, DeviceException, DisconnectionException {
        stopSync();

        changeSnmpSetting("port", 5555);
        getDriver().accessSettingUpdated("snmpSettings");

        startSync(true);

        readSnmpDefinitionsAndGetNamedMap(true, false);
        stopSync();

        // time1 is taken after the first failing run on 5555, so an outage kept from that run
        // would start before it.
        long time1 = System.currentTimeMillis();

        final int port = 7777;
        changeSnmpSetting("port", port);
        getDriver().accessSettingUpdated("snmpSettings");

        startSync(true);

        readSnmpDefinitionsAndGetNamedMap(false, false);
        assertFalse(((IpHostDeviceDriver)getDriver()).isOnline());
        DataTable result = readVariableValue("snmp", false);

        long time2 = System.currentTimeMillis();

        assertFalse(result.rec().getBoolean("successful"));
        assertNotNull(result.rec().getString("error"));
        assertTrue(getSnmpService().getOutage().isStarted());
        long outageStart = getSnmpService().getOutage().getStart();
        // Both bounds are strict: the outage start must lie after time1 and before time2, which
        // shows the second settings change started a new outage.
        assertTrue(outageStart > time1 && outageStart < time2);
        assertNotNull(getSnmpService().getOutage().getReason());
    }

    /**
     * Casts the driver to IpHostDeviceDriver to reach the SNMP service whose outage state the
     * tests inspect.
     */
    public Service getSnmpService() {
        return ((IpHostDeviceDriver)getDriver()).getSnmpService();
    }

    /**
     * Appends an underscore, e.g. "abc" becomes "abc_"; String.valueOf turns a null original into
     * "null_".
     */
    public String generateNewContactValue(String originalContactValue) {
        String newContactValue = new StringBuilder(String.valueOf(originalContactValue))
                .append("_")
                .toString();
        return newContactValue;
    }

    /**
     * With addResultDefinitions, the ping and SNMP result definitions are added to the context
     * first. With useAssets, assets are read and only their definitions are loaded; otherwise all
     * definitions are read. Returns the definitions keyed by name.
     */
    public Map<String, VariableDefinition> readSnmpDefinitionsAndGetNamedMap(boolean addResultDefinitions, boolean useAssets) throws ContextException, DeviceException, DisconnectionException {
        if (addResultDefinitions) {
            getContext().addVariableDefinition(PingService.createResultVariableDefinition());
            getContext().addVariableDefinition(SnmpService.createResultVariableDefinition());
        }

        if (useAssets) {
            List<DeviceAssetDefinition> assets = readAssets();
            readVariableDefinitions(assets);
        } else {
            readVariableDefinitions();
        }

        return buildVariableDefinitionsByName();
    }

    public Map<String, VariableDefinition> buildVariableDefinitionsByName() {
        // If two definitions share a name, the later one in getVariableDefinitions replaces the
        // earlier one.
        Map<String, VariableDefinition> definitionsByName = new HashMap<>();
        for (VariableDefinition each : getVariableDefinitions()) {
            definitionsByName.put(each.getName(), each);
        }
        return definitionsByName;
    }

    /**
     * Rereads all definitions on every call before reading; if variableName is not among them, the
     * driver receives a null definition.
     */
    public DataTable readVariableValue(String variableName, boolean addResultDefinitions) throws ContextException, DeviceException, DisconnectionException {
        Map<String, VariableDefinition> definitionsByName = readSnmpDefinitionsAndGetNamedMap(addResultDefinitions, true);
        DataTable variableTable = getDriver().readVariableValue(definitionsByName.get(variableName));
        return variableTable;
    }

    public void setConnectionProperties() throws ContextException {
        // connectionProperties is set to a one-element array holding the device address.
        getContext().setVariable("connectionProperties", getContext().getCallerController(), new Object[] {SNMP_DEVICE_ADDRESS});
        changeSnmpSetting("writeCommunity", "private");
        changeSnmpSetting("retries", 3);
        // The timeout is passed as a long value, and 3 retries are allowed.
        changeSnmpSetting("timeout", 500L);

        // WMI is turned off so that only SNMP and the other IP services run against the device.
        changeVariableSetting("wmiSettings", "enabled", false);
    }

    public void changeSnmpSetting(String settingName, Object settingValue) throws ContextException {
        changeVariableSetting("snmpSettings", settingName, settingValue);
    }

    /**
     * Read, modify, write: takes the whole settings table as the caller controller, changes one
     * field in its first record and writes the table back.
     */
    public void changeVariableSetting(String variableName, String settingName, Object settingValue) throws ContextException {
        DataTable settings = getContext().getVariable(variableName, getContext().getCallerController());
        settings.rec().setValue(settingName, settingValue);
        getContext().setVariable(variableName, getContext().getCallerController(), settings);
    }

}
