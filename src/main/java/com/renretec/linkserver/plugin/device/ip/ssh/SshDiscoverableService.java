/*
 * Probes one port per settings row for an SSH server by reading the first text the server sends. A
 * socket is opened with the discovery timeout, and its input is read with a limit argument of 255.
 * The row is returned as the result only if that text starts with SSH-.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.util.SocketHelper;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Finds an SSH server by its identification banner ("SSH-...") on each configured port.
 */
public class SshDiscoverableService extends MultiSettingsDiscoverableService {

    public SshDiscoverableService(DataTable connectionProperties) {
        super(connectionProperties);
    }

    @Override
    public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String address, long timeout, int triesCount, DataRecord connectionProperties) {
        // The row's port column picks the port, so each row is a separate probe.
        int port = connectionProperties.getInt("port");
        Socket socket = null;
        try {
            socket = SocketHelper.createSocket(address, port, timeout);
            String banner = SocketHelper.readSocketInput(new BufferedReader(new InputStreamReader(socket.getInputStream())), 255);
            // A null banner or any other text, such as another service's greeting, falls through
            // to return null.
            if (banner != null && banner.startsWith("SSH-")) {
                return Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, connectionProperties));
            }
        } catch (Exception ex) {
            // Any failure, from a refused connection to a read timeout, counts as no server and is
            // logged only at debug.
            Logger.getLogger("ag.device.ip").debug("No SSH server at " + address + " : " + port, ex);
        } finally {
            // Runs on every path, including when createSocket threw and socket is still null.
            disconnectSocket(socket, address, port, "SSH");
        }
        return null;
    }
}
