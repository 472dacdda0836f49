/*
 * Publishes a "ping" variable on a device whose value summarises a window of recent pings to the
 * device address, and marks device outages from that summary. Each read fetches pingSettings and
 * sends one new ping. The ping is appended to a per-service cache trimmed to requestCount entries,
 * and PingHelper combines the cached requests with offlineCriterion into a PingInfo bean that is
 * converted to a table. Reading and clearing the cache both synchronise on the service instance.
 * Changes to connectionProperties or pingSettings empty the cache, so requests made with old
 * parameters are not mixed with new ones.
 */
package com.renretec.linkserver.plugin.device.ip.ping;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.util.ping.PingHelper;
import com.renretec.linkserver.util.ping.PingInfo;
import com.renretec.linkserver.util.ping.PingRequest;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PingService extends SimpleService
{
  /**
   * Drawn once in the constructor and used for every ping this service sends.
   */
  private final int pingIdentifier;
  /**
   * Oldest request at index 0. Guarded by this service's monitor.
   */
  private final List<PingRequest> pingRequestCache = new LinkedList<PingRequest>();

  /**
   * Named "ping", the only name readVariableValue answers to.
   */
  public static VariableDefinition createResultVariableDefinition()
  {
    return new VariableDefinition("ping", PingHelper.VFT_PING, true, false, Lres.get().getString("ping"), "remote");
  }

  public PingService(DeviceContext deviceContext, ServiceDefinition serviceDefinition)
  {
    super(deviceContext, serviceDefinition);
    pingIdentifier = PingHelper.getNewProcessID();
  }

  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException
  {
    // A disabled service publishes no variables.
    if (!isEnabled())
      return Collections.emptyList();

    VariableDefinition vd = createResultVariableDefinition();
    vd.setHelpId("ls_drivers_ip_host_ping_results");

    return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
  }

  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException
  {
    // A null definition, or any name other than "ping", yields null.
    if (vd == null || vd.getName() == null || !vd.getName().equals("ping"))
      return null;

    // Settings are read on every call, so edits take effect at the next read.
    DataTable ps = getDeviceContext().getVariable("pingSettings", LinkServer.getCallerController());
    int requestCount = ps.rec().getInt("requestCount");
    long timeout = ps.rec().getLong("timeout");
    int packetDataSize = ps.rec().getInt("packetDataSize");
    int offlineCriterion = ps.rec().getInt("offlineCriterion");

    return performRequestSequence(requestCount, timeout, packetDataSize, offlineCriterion);
  }

  private synchronized DataTable performRequestSequence(int requestCount, long timeout, int packetDataSize, int offlineCriterion) throws DeviceException, DataTableException
  {
    PingRequest request = PingHelper.pingHost(getDeviceContext().getAddress(), timeout, pingIdentifier, packetDataSize);

    pingRequestCache.add(request);
    // At most one request is removed per call. Example: requestCount 3 and cache [a,b,c]; adding d
    // gives four entries, so a is dropped and [b,c,d] remains. With requestCount 0, the request
    // just added is removed again and an empty list is summarised.
    if (pingRequestCache.size() > requestCount)
      pingRequestCache.remove(0);

    PingInfo pi = PingHelper.handlePingRequests(pingRequestCache, offlineCriterion);

    DataTable dt = DataTableConversion.beanToTable(pi, PingHelper.VFT_PING, true);

    // The converted table's successful field decides the outage state.
    boolean success = dt.rec().getBoolean("successful");

    if (success)
      finishOutage();
    else
      startOutage(Cres.get().getString("unavailable"));

    return dt;
  }

  @Override
  public void accessSettingUpdated(String name)
  {
    // The superclass handles the update first; the cache is cleared afterwards.
    super.accessSettingUpdated(name);

    if (name.equals("connectionProperties") || name.equals("pingSettings"))
    {
      // Clear the cache as some request parameters have changed, under the lock that guards a
      // running read
      synchronized (this)
      {
        pingRequestCache.clear();
      }
    }
  }

  public String getEnabledFieldName()
  {
    return "enabled";
  }

  /**
   * Matches PingServiceDefinition.V_PING_SETTINGS, the variable that holds the enabled flag and
   * request parameters.
   */
  public String getServiceVariableName()
  {
    return "pingSettings";
  }
}
