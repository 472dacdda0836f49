/*
 * Runtime POP3 check for a device. While enabled it exposes a single result variable. Each read of
 * that variable builds a Pop3DiscoverableService from the current settings variable, polls the
 * server, and turns the outcome into starting or ending an outage.
 */
package com.renretec.linkserver.plugin.device.ip.email.pop3;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.email.EmailHelper;

import java.util.Collections;
import java.util.List;

public class Pop3Service extends SimpleService
{
    public Pop3Service(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
    {
        super(aDeviceContext, aServiceDefinition);
    }
    
    public String getEnabledFieldName()
    {
        return "enabled";
    }
    
    public String getServiceVariableName()
    {
        return Pop3ServiceDefinition.V_POP3_SETTINGS;
    }
    
    @Override
    public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
    {
        // A disabled check publishes no variables, so nothing is polled.
        if (isEnabled() == false)
        {
            return Collections.emptyList();
        }
        // The result uses the shared mail-folder-info format in the remote group.
        VariableDefinition vd = new VariableDefinition(Pop3ServiceDefinition.V_POP3, EmailHelper.VFT_MAIL_FOLDER_INFO, true, false, Lres.get().getString("pop3Server"), "remote");
        vd.setHelpId("ls_drivers_ip_host_pop3_results");
        
        return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
    }
    
    @Override
    public DataTable readVariableValue(VariableDefinition vd, boolean synchronous) throws ContextException, DeviceException, DisconnectionException
    {
        // Only the pop3 variable is served here; any other name yields null.
        if (!vd.getName().equals(Pop3ServiceDefinition.V_POP3))
        {
            return null;
        }
        // Settings are read afresh on every poll, so edits take effect at the next read.
        DataTable settings = getDeviceContext().getVariable(Pop3ServiceDefinition.V_POP3_SETTINGS, LinkServer.getCallerController());
        Pop3DiscoverableService service = new Pop3DiscoverableService(settings);
        DataTable dt = service.readPop3VariableValue(getAddress());
        // The successful flag picks the branch: true closes any open outage, false opens one with
        // the error text as its reason.
        if(dt.rec().getBoolean("successful"))
        {
            finishOutage();
        }
        else
        {
            startOutage(dt.rec().getString("error"));
        }
        return dt;
    }
}
