/*
 * Checks during discovery whether a host accepts a RADIUS PAP login, using the port, user name,
 * password and shared secret from one connection-properties record. Each check builds a client for
 * the address, sends one Access-Request and closes the client. It returns the tried record as the
 * discovery result only when the reply is an Access-Accept. Host lookup, socket and authentication
 * errors all give null. The static factory builds a discoverable definition with the id "radius",
 * the caller's timeout and one retry, whose instances wrap the definition's connection options.
 */
package com.renretec.linkserver.plugin.device.ip.radius;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import net.jradius.client.RadiusClient;
import net.jradius.client.auth.PAPAuthenticator;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.RadiusResponse;

import org.apache.log4j.Logger;

public class RadiusDiscoverableService extends MultiSettingsDiscoverableService
{
  public RadiusDiscoverableService(DataTable connectionProperties)
  {
    super(connectionProperties);
  }

  @Override
  public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition discoverableServiceDefinition, String address, long timeout, int triesCount, DataRecord connectionProperties)
  {
    RadiusClient radiusClient;
    RadiusResponse reply;
    // All four field names must exist in the record's format.
    int port = connectionProperties.getInt("authenticationPort");
    String userName = connectionProperties.getString("userName");
    String password = connectionProperties.getString("password");
    String secret = connectionProperties.getString("radiusSecret");

    try
    {
      // Timeout is converted from milliseconds to whole seconds with truncation: 2500 becomes 2.
      // It is at least 1, since 0 would wait for ever: 500 becomes 1.
      radiusClient = new RadiusClient(InetAddress.getByName(address), secret, port, -1, Math.max(1, (int) (timeout / 1000)));
    }
    catch (UnknownHostException ex)
    {
      return null;
    }
    catch (IOException ex)
    {
      return null;
    }

    // The request carries only the user name and password attributes; the secret is held by the
    // client.
    AccessRequest request = new AccessRequest(radiusClient);
    request.addAttribute(new Attr_UserName(userName));
    request.addAttribute(new Attr_UserPassword(password));

    reply = null;

    try
    {
      // The trailing 5 is the jradius retry count, separate from the triesCount argument.
      reply = radiusClient.authenticate(request, new PAPAuthenticator(), 5);
    }
    catch (Throwable ex)
    {
      Logger.getLogger("ag.device.ip").debug("Exception while radius-authenticating at " + address);
      return null;
    }
    finally
    {
      // Runs on both the success and the failure path, so the client's socket is released before
      // the result is returned.
      radiusClient.close();
    }

    // Compares the exact class, so a rejection or any other response type gives null.
    return reply.getClass() == AccessAccept.class ? Collections.singletonList(new DiscoveryResultItem(discoverableServiceDefinition, connectionProperties)) : null;
  }

  public static DiscoverableServiceDefinition getDiscoverableServiceDefinition(DiscoveryProvider provider, DataTable radiusProps, int defaultDiscoveryTimeout)
  {
    // Uses one retry; the timeout comes from the caller.
    return new DiscoverableIpServiceDefinition(provider, "radius",
        RadiusServiceDefinition.SERVICE_DESCRIPTION, radiusProps, defaultDiscoveryTimeout, 1)
    {
      public DiscoverableService createServiceInstance()
      {
        return new RadiusDiscoverableService(getConnectionOptions());
      }
    };
  }
}
