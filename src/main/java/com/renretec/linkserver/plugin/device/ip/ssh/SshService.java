/*
 * Exposes an SSH script check as a device variable. When the service is enabled it declares the
 * ssh variable in a one-record result format. Each read of that variable loads the device's ssh
 * settings, runs the configured script through SSHHelper.executeScript, and fills the table with
 * the success flag, error and output. A successful run ends an outage and a failed one starts an
 * outage with the error text.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.List;

public class SshService extends SimpleService {
    
    /**
     * Shared by all instances and filled once by the static block below. sshCheck and
     * readVariableValue depend on the field names "successful", "error" and "result".
     */
    public static TableFormat VFT_SSH_RESULT = new TableFormat(1, 1);
    
    public static final String VF_SSH_RESULT = "result";
    
    static {
        VFT_SSH_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
        VFT_SSH_RESULT.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
        
        FieldFormat sshResF = FieldFormat.create("<" + VF_SSH_RESULT + ">" + "<S><D=" + Lres.get().getString("result") + "><F=N>");
        // A textarea is used because the output can span lines, which SSHHelper joins with CRLF.
        sshResF.setEditor("textarea");
        VFT_SSH_RESULT.addField(sshResF);

        // The record is named by the localized OK text when error is null, and by the error text
        // otherwise.
        VFT_SSH_RESULT.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':" + "{" + "error" + "}"));
    }    
    
    public SshService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition) {
        super(aDeviceContext, aServiceDefinition);
    }
    
    
    /**
     * Must match the enabled field name in the SSH settings format, which SshServiceDefinition
     * keeps private.
     */
    public String getEnabledFieldName() {
        return "enabled";
    }


    public String getServiceVariableName() {
        return SshServiceDefinition.V_SSH_SETTINGS;
    }


    @Override
    public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException {
        // A disabled service declares no variables, so the ssh variable is not offered at all.
        if (!isEnabled()) {
            return Collections.emptyList();
        }
    
        VariableDefinition vd = new VariableDefinition(SshServiceDefinition.V_SSH, VFT_SSH_RESULT, true, false, Lres.get().getString("ssh"), "remote");
        vd.setHelpId("ls_drivers_ip_host_ssh_results");
        return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
    }


    @Override
    public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException {
        // Only the ssh variable is served here; any other name returns null.
        if (!vd.getName().equals(SshServiceDefinition.V_SSH)) {
            return null;
        }
        // Each read connects to the host and runs the script again, so a read takes as long as the
        // whole SSH session.
        DataTable dt = sshCheck(getDeviceContext());

        if (dt.rec().getBoolean("successful")) {
            finishOutage();
        } else {
            startOutage(dt.rec().getString("error"));
        }
        return dt;
    }

    /**
     * Reads the settings as the current caller, then calls fetchData on the script before passing
     * it on. executeScript does not throw, so the table always gets one record: error is null on
     * success and the result is null on failure.
     */
    private DataTable sshCheck(DeviceContext aDeviceContext) throws ContextException {
        String address = getAddress();
        DataTable settings = aDeviceContext.getVariable(SshServiceDefinition.V_SSH_SETTINGS, LinkServer.getCallerController());

        String userName = settings.rec().getString("userName");
        String password = settings.rec().getString("password");
        int port = settings.rec().getInt("port");
        long timeout = settings.rec().getLong("timeout");
        Data scriptData = settings.rec().getData(SshServiceDefinition.VF_SSH_SETTINGS_SCRIPT);
        scriptData.fetchData(LinkServer.getContextManager(), LinkServer.getCallerController());

        SSHResult result = SSHHelper.executeScript(address, port, userName, password, timeout, scriptData);

        DataTable dt = new DataTable(VFT_SSH_RESULT);
        DataRecord rec = dt.addRecord();
        rec.setValue("successful", result.isSuccessful());
        rec.setValue("error", result.getError());
        rec.setValue(VF_SSH_RESULT, result.getResult());
        return dt;
    }
}
