/*
 * Probes and reads POP3 servers, both for discovery and for polling. The discovery check opens a
 * TCP socket and tests for a generic open service, returning a one-item list that carries the
 * tried connection properties, or null when nothing answers. The read connects with the stored
 * credentials, opens INBOX read-only and reports message count and total size in a one-record
 * mail-folder-info table. Failures there are recorded as an error string in that table rather than
 * thrown.
 */
package com.renretec.linkserver.plugin.device.ip.email.pop3;

import com.sun.mail.pop3.POP3Folder;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.util.SocketHelper;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.email.EmailHelper;
import com.renretec.linkserver.plugin.device.ip.services.TCPServiceHelper;

import java.net.Socket;
import java.util.Collections;
import java.util.List;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Store;

import org.apache.log4j.Logger;

public class Pop3DiscoverableService extends MultiSettingsDiscoverableService
{
    public Pop3DiscoverableService(DataTable connectionProperties)
    {
        super(connectionProperties);
    }
    
    public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(
            DiscoverableServiceDefinition aDiscoverableServiceDefinition, String host, long discoveryTimeout, int triesCount, DataRecord connectionProperties)
    {
        int port = connectionProperties.getInt("port");
        // A zero or negative discovery timeout falls back to the record's own timeout; a positive
        // one, such as 5000, overrides it.
        long timeout = discoveryTimeout <= 0 ? connectionProperties.getLong("timeout") : discoveryTimeout;
        Socket socket = null;
        try
        {
            socket = SocketHelper.createSocket(host, port, timeout);
            return TCPServiceHelper.isGenericServiceOpen(socket) ? Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, connectionProperties)) : null;
        }
        catch (Exception ex)
        {
            // Any failure, including an unreachable host, is reported as null, meaning no service
            // was found on this port.
            return null;
        }
        finally
        {
            // Runs on every path, including when createSocket threw and socket is still null.
            disconnectSocket(socket, host, port, "POP3");
        }
    }

    public DataTable readPop3VariableValue(String addressString)
    {
        // All connection settings come from the first record of the connection properties table.
        int port = getConnectionProperties().rec().getInt("port");
        long timeout = getConnectionProperties().rec().getLong("timeout");
        String username = getConnectionProperties().rec().getString("userName");
        String password = getConnectionProperties().rec().getString("password");


        // POP3 mailboxes expose only the INBOX folder.
        String folderName = "INBOX";

        int messages = 0;
        int size = 0;
        String error = null;

        Store store = null;

        try
        {
            store = TCPServiceHelper.connectStore(addressString, "pop3", port, timeout, username, password);
        }
        catch (Exception ex)
        {
            Logger.getLogger("ag.device.ip").debug("Error connecting pop3 server: " + ex.toString(), ex);

            // A connect failure is stored with toString, which includes the exception class, while
            // a read failure below keeps only the message.
            error = ex.toString();
        }

        // Reading is skipped entirely once connecting has failed, leaving messages and size at 0.
        if (store != null && error == null)
        {
            try
            {
                Folder folder = store.getFolder(folderName);
                folder.open(Folder.READ_ONLY);
                messages = folder.getMessageCount();
                // The cast reaches the POP3-specific getSize, which plain Folder lacks.
                size = ((POP3Folder) folder).getSize();

                // Passing false closes without expunging, so the read-only check never deletes
                // messages.
                folder.close(false);
                store.close();
            }
            catch (MessagingException ex)
            {
                Logger.getLogger("ag.device.ip").debug("Error reading pop3 server variable: " + ex.getMessage(), ex);

                error = ex.getMessage();
            }
        }
        
        // The result always has exactly one record: counts when error is null, otherwise
        // successful=false plus the error text.
        DataTable dt = new DataTable(EmailHelper.VFT_MAIL_FOLDER_INFO);
        DataRecord dr = dt.addRecord();
        
        if(error == null)
        {
            dr.setValue("successful", true);
            dr.setValue("messages", messages);
            dr.setValue("size", (long) size);
        }
        else
        {
            dr.setValue("successful", false);            
            dr.setValue("error", error);
        }
        return dt;
    }
    
}
