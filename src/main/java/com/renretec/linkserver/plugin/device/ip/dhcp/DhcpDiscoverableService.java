/*
 * Runs a DHCP check for a device. execute reads the device's address and DHCP settings, runs check
 * through the base class, and fills a one-record result table with either the offered address or
 * an error that names the failing stage. Each call to
 * checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise opens its own DhcpClient. That
 * client stays in the client field after it is stopped, so getReply reads the reply of the most
 * recent check.
 */
package com.renretec.linkserver.plugin.device.ip.dhcp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class DhcpDiscoverableService extends MultiSettingsDiscoverableService
{
  private DhcpClient client;

  public DhcpDiscoverableService(DataTable serviceProperties)
  {
    super(serviceProperties);
  }

  @Override
  public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String address, long timeout, int triesCount, DataRecord serviceProperties)
  {
    // Reset first, so that a failed construction leaves no earlier client for getReply or the
    // finally block.
    client = null;
    try
    {
      String macAddress = serviceProperties.getString(DhcpServiceDefinition.VF_SETTINGS_MAC_ADDRESS);
      client = new DhcpClient(macAddress, timeout);
      // A matching reply yields one result item that carries the given settings record. No reply,
      // or a reply with another xid, yields null, and so does any exception caught below.
      return client.discover(address) ? Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, serviceProperties)) : null;
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.device.ip").debug("DHCP check at " + address + " failed", ex);
      return null;
    }
    finally
    {
      // Closes the socket on every path, which frees the port for the next check; the stopped
      // client's answer can still be read.
      if (client != null)
      {
        client.stop();
      }
    }
  }

  public String getReply()
  {
    if (client == null)
      return null;
    else
      return client.getReply();
  }

  public static DataTable execute(DeviceContext deviceContext)   
  {
    DataTable dt = new DataTable(DhcpService.VFT_RESULT);
    DataRecord rec = dt.addRecord();
    rec.setValue("successful", false);
    // Tracks the step in progress so the error text shows where the check failed. A missing
    // variable reports the parameter stage, and a failed check reports the checking stage.
    String stage = "";
    DhcpDiscoverableService service = null;
    try
    {
      stage = Lres.get().getString("stageGettingParameters");

      String address = deviceContext.getVariable("connectionProperties", LinkServer.getCallerController()).rec().getString("address");
      DataTable settings = deviceContext.getVariable("dhcpSettings", LinkServer.getCallerController());
      long timeout = settings.rec().getLong("timeout");

      stage = Lres.get().getString("stageChecking");
      service = new DhcpDiscoverableService(settings);

      Logger.getLogger("ag.device.ip").debug("Checking DHCP @ " + address);
      // A null result from check counts as failure and becomes an exception, so the catch block
      // writes the error record.
      if (service.check(null, address, timeout, 1) == null)
        throw new IOException(Lres.get().getString("checkFailed"));

      stage = Lres.get().getString("stageFinishing");

      rec.setValue("reply", service.getReply());

      rec.setValue("successful", true);
      Logger.getLogger("ag.device.ip").debug("Finished");
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.device.ip").error("Exception while monitoring DHCP", ex);
      rec.setValue("successful", false);
      rec.setValue("error", Lres.get().getString("dhcpStageError") + " " + stage + ": " + ex.getMessage());
    }
    return dt;
  }
}
