/*
 * Builds a one-row summary table describing a device context for a dashboard. execute reads a
 * context path from the first parameter table, resolves that context for the calling controller
 * and hands it to createTable. createFormat builds the column layout anew on each call. It fills
 * selection lists from the device connection and sync status comment maps and from the installed
 * device plugins, and it binds the device column's options to an expression over the context, icon
 * and status columns. createTable walks the target's variable definitions to copy status, address
 * and system values into the single record. It then adds icon, status, path and description, and
 * falls back to the context's own name and description when sysName or sysDescr is not defined.
 */
package com.renretec.linkserver.plugin.device.ip.tests.sandbox;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataTableCreator implements Script {

    public static final String INFO_VARIABLE = "info";

    public static final String SYS_CONTACT = "sysContact";
    public static final String SYS_DESCR = "sysDescr";
    public static final String SYS_NAME = "sysName";
    public static final String SYS_LOCATION = "sysLocation";
    public static final String SYS_UP_TIME = "sysUpTime";

    public static final String ICON_FIELD = "icon";
    public static final String CONTEXT_FIELD = "context";
    public static final String STATUS_FIELD = "status";
    public static final String DEVICE_FIELD = "device";
    public static final String UP_TIME_FIELD = "upTime";

    /**
     * Insertion-ordered label lookup read through getResource; keys are a system field name plus
     * "Descr", and a key not put here yields null.
     */
    public static final Map<String, String> RESOURCES = new LinkedHashMap<String, String>();

    static {
        RESOURCES.put("sysNameDescr", "System Name");
        RESOURCES.put("sysContactDescr", "Contact");
        RESOURCES.put("sysUptimeDescr", "Uptime");
    }


    public Object execute(ScriptExecutionEnvironment environment, Object... parameters)
            throws ScriptException {
        // Rejects a missing parameter array, an empty array, a null first table or a first table
        // with no records; a first parameter that is not a DataTable fails on the cast with
        // ClassCastException instead.
        if (parameters == null || parameters.length == 0 || (DataTable)parameters[0] == null
                || ((DataTable)parameters[0]).getRecordCount() == 0) {
            throw new ScriptException(
                    "This script is not intended to be run directly. It is used by 'Network Device' dashboard.");
        }

        CallerController cc = environment.getCallerController();
        DataTable para = (DataTable)parameters[0];
        // The value returned by get() on the parameter table is converted to text and used as the
        // path of the context to summarise.
        String ctxPath = para.get().toString();
        // The lookup goes through the script's own context with the caller controller, so the
        // caller's access applies.
        Context target = environment.getScriptContext().get(ctxPath, cc);
        try {
            DataTable dt = createTable(cc, target);
            return dt;
        } catch (ContextException e) {
            throw new ScriptException(e);
        }
    }

    /**
     * Static and rebuilt on every call, so the driver selection list reflects the plugins present
     * at that moment.
     */
    public static TableFormat createFormat() {

        // createTable adds exactly one record to a table of this format.
        TableFormat tableFormat = new TableFormat(1, 1);

        tableFormat.addField(FieldFormat.create("<" + ICON_FIELD + "><S><F=H>"));
        tableFormat.addField(FieldFormat.create("<" + CONTEXT_FIELD + "><S><F=H>"));
        tableFormat.addField(FieldFormat.create("<" + STATUS_FIELD + "><S><F=H>"));

        tableFormat.addField(FieldFormat.create("<" + DEVICE_FIELD + "><S><D=" + Cres.get().getString(DEVICE_FIELD)
                + "><E=" + "reference" + ">"));

        tableFormat.addField(FieldFormat.create("<" + "address" + "><S><D="
                + Cres.get().getString("address") + ">"));

        // connection status
        FieldFormat<Object> ff = FieldFormat.create(
                "<" + "connectionStatus" + "><I><D=" + Lsres.get().getString(
                        "devConnectionStatus") + ">");
        // Each integer key becomes a stored connectionStatus value and its text becomes the label
        // shown for it.
        for (Map.Entry<Integer, String> e : DefaultDeviceContext.CONNECTION_STATUS_COMMENTS.entrySet()) {
            ff.addSelectionValue(e.getKey(), e.getValue());
        }
        tableFormat.addField(ff);


        // driver
        FieldFormat driverF = FieldFormat.create(
                "<" + "driver" + "><S><F=N>" + "<D=" + Lsres.get().getString(
                        "devDeviceDriver") + ">");
        // Stores the plugin id and shows its description, so the driver id copied from the status
        // variable is displayed by description.
        for (DeviceDriver dp : LinkServer.getPluginDirector().getDevicePlugins()) {
            driverF.addSelectionValue(dp.getId(), dp.getDescription());
        }
        tableFormat.addField(driverF);

        // Label comes from RESOURCES: "sysNameDescr" gives "System Name"; the contact column below
        // uses "sysContactDescr" the same way.
        tableFormat.addField(
                "<" + SYS_NAME + "><S><F=N>" + "<D=" + getResource(SYS_NAME + "Descr") + ">");

        tableFormat.addField(
                "<" + SYS_DESCR + "><S><F=N>" + "<D=" + Cres.get().getString("description") + ">");

        tableFormat.addField(
                "<" + SYS_LOCATION + "><S><F=N>" + "<D=" + Cres.get().getString("location") + ">");

        tableFormat.addField(
                "<" + SYS_CONTACT + "><S><F=N>" + "<D=" + getResource(SYS_CONTACT + "Descr") + ">");

        tableFormat.addField(
                FieldFormat.create("<" + "driverStatus" + "><S><F=N><D=" + Lsres.get().getString(
                        "devDriverStatus") + ">"));

        tableFormat.addField(FieldFormat.create(
                "<" + "syncTime" + "><D><F=N><D=" + Lsres.get().getString(
                        "devLastSyncTime") + ">"));

        // Editor options for the upTime column, which receives the sysUpTime value in createTable.
        String periodOptions = LongFieldFormat.encodePeriodEditorOptions(1, 8);
        tableFormat.addField(FieldFormat.create(
                "<" + UP_TIME_FIELD + "><L><F=N><D=" + getResource("sysUptimeDescr") + "><E="
                        + "period" + "><O=" + periodOptions + ">"));

        // sync status
        ff = FieldFormat.create(
                "<" + "syncStatus" + "><I><D=" + Lsres.get().getString(
                        "devSyncStatus") + ">");
        // Same pattern as connection status: integer keys are stored values, their texts are the
        // labels.
        for (Map.Entry<Integer, String> e : DefaultDeviceContext.SYNC_STATUS_COMMENTS.entrySet()) {
            ff.addSelectionValue(e.getKey(), e.getValue());
        }
        tableFormat.addField(ff);

        tableFormat.addField(FieldFormat.create(
                "<" + "syncDetails" + "><S><D=" + Lsres.get().getString(
                        "devSyncDetails") + ">"));

        // The expression reads the context, icon and status columns of the same record. With
        // context "a.b", icon "dev" and status "1" it yields "action/a.b:configure$dev_1"; with a
        // null status the "_" suffix is dropped, giving "action/a.b:configure$dev".
        tableFormat.addBinding("device#options",
                "'action/'+{context}+':configure$' + {icon} + ({status} != null ? '_' + {status} : '')");

        return tableFormat;
    }

    /**
     * Fills one record from the target's variables, reading only the variables the caller can see
     * defined plus info and contextStatus; any column whose variable is absent keeps its default.
     */
    public DataTable createTable(CallerController cc, Context target) throws ContextException {
        TableFormat tableFormat = createFormat();

        DataTable dt = new DataTable(tableFormat);
        DataRecord record = dt.addRecord();
        List<VariableDefinition> vds = target.getVariableDefinitions(cc);

        // in case System Name not in variables
        boolean sysName = false;
        // Same fallback flag for sysDescr; both flags are checked after the loop.
        boolean sysDescr = false;

        // Dispatch is by exact variable name; definitions with any other name are ignored.
        for (VariableDefinition vd : vds) {
            if (vd.getName().equals("status")) {
                // Six columns are copied from the first record of the status variable.
                DataTable value = target.getVariable("status", cc);

                String driver = value.rec().getString("driver");
                Date syncTime = value.rec().getDate("syncTime");
                String driverStatus = value.rec().getString("driverStatus");
                int connectionStatus = value.rec().getInt("connectionStatus");
                int syncStatus = value.rec().getInt("syncStatus");
                String syncDetails = value.rec().getString("syncDetails");

                record.setValue("connectionStatus", connectionStatus);
                record.setValue("driver", driver);
                record.setValue("driverStatus", driverStatus);
                record.setValue("syncTime", syncTime);
                record.setValue("syncStatus", syncStatus);
                record.setValue("syncDetails", syncDetails);
            } else if (vd.getName().equals("connectionProperties")) {
                DataTable value = target.getVariable("connectionProperties", cc);
                // The address column takes the value returned by get() on connectionProperties.
                record.setValue("address", value.get());
            } else if (vd.getName().equals(SYS_NAME)) {
                DataTable value = target.getVariable(SYS_NAME, cc);
                record.setValue(SYS_NAME, value.get());
                sysName = true;
            } else if (vd.getName().equals(SYS_DESCR)) {
                DataTable value = target.getVariable(SYS_DESCR, cc);
                record.setValue(SYS_DESCR, value.get());
                sysDescr = true;
            } else if (vd.getName().equals(SYS_LOCATION)) {
                DataTable value = target.getVariable(SYS_LOCATION, cc);
                record.setValue(SYS_LOCATION, value.get());
            } else if (vd.getName().equals(SYS_CONTACT)) {
                DataTable value = target.getVariable(SYS_CONTACT, cc);
                record.setValue(SYS_CONTACT, value.get());
            } else {
                // sysUpTime goes into the upTime column, not a sysUpTime column, and is skipped
                // when the read returns null.
                if (vd.getName().equals(SYS_UP_TIME)) {
                    DataTable value = target.getVariable(SYS_UP_TIME, cc);
                    if (value != null) {
                        record.setValue(UP_TIME_FIELD, value.get());
                    }
                }
            }
        }

        // icon
        DataTable infoData = (DataTable)target.getVariable(INFO_VARIABLE, cc);
        if (infoData != null) {
            record.setValue(ICON_FIELD, infoData.rec().getValue(ICON_FIELD));
        }

        // The contextStatus value feeds the status column that the device options binding appends
        // after the icon.
        DataTable statData = (DataTable)target.getVariable("contextStatus", cc);
        if (statData != null) {
            record.setValue(STATUS_FIELD, statData.rec().getValue("status"));
        }

        // The path fills the context column used at the start of the binding expression.
        record.setValue(CONTEXT_FIELD, target.getPath());

        record.setValue(DEVICE_FIELD, target.getDescription());

        // Fallbacks run after the loop so a defined sysName or sysDescr variable always takes
        // precedence over the context's name or description.
        if (!sysName) {
            record.setValue(SYS_NAME, target.getName());
        }
        if (!sysDescr) {
            record.setValue(SYS_DESCR, target.getDescription());
        }

        return dt;
    }

    /**
     * Returns null for any key not put into RESOURCES.
     */
    public static String getResource(String key) {
        return RESOURCES.get(key);
    }

}
