/*
 * Checks during discovery whether a host answers one ping, using the packet data size from an
 * options table, and returns that options record as the discovered connection properties when it
 * does. The options table comes from the constructor or, in the no-argument form, is built from
 * the short ping settings format. Each call to check reads the table's first record. A failure
 * carried inside the ping request is only logged at debug level, while a DeviceException from the
 * ping helper is logged as an error. Both lead to a null result.
 */
package com.renretec.linkserver.plugin.device.ip.ping;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.util.ping.PingHelper;
import com.renretec.linkserver.util.ping.PingRequest;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class PingDiscoverableService implements DiscoverableService
{
  /**
   * Default value of the packetDataSize field in getPingOptionsFormat.
   */
  static final int DEFAULT_DATASIZE = 64;
  /**
   * Discovery defaults that PingServiceDefinition passes to the discoverable definition: timeout
   * in milliseconds and retry count.
   */
  static final int DEFAULT_TIMEOUT = 500;
  public static final int DEFAULT_RETRIES = 2;

  private DataTable options;

  public static final String FN_PING_DATASIZE = "packetDataSize";

  public PingDiscoverableService(DataTable optionsDataTable)
  {
    options = optionsDataTable;
  }

  public PingDiscoverableService()
  {
    this(defaultDataTable());
  }

  @Override
  public List<DiscoveryResultItem> check(DiscoverableServiceDefinition discoverableServiceDefinition, String hostAddress, long timeout, int triesCount)
  {
    Logger.getLogger("ag.device.ip").debug("Checking ping @ " + hostAddress);

    // The same record supplies the data size and becomes the result's connection properties, so
    // the caller gets exactly the settings the ping used.
    DataRecord connectionProperties = options.rec();

    try
    {
      PingRequest request = PingHelper.pingHost(hostAddress, timeout, PingHelper.getNewProcessID(), dataSize(connectionProperties));

      Exception exception = request.getException();

      if (exception != null)
      {
        Logger.getLogger("ag.device.ip").debug("Exception while pinging " + hostAddress + ": " + exception, exception);
      }

      // Success yields a one-element list; failure yields null rather than an empty list.
      return request.isSuccess() ? Collections.singletonList(new DiscoveryResultItem(discoverableServiceDefinition, connectionProperties)) : null;
    }
    catch (DeviceException ex)
    {
      Logger.getLogger("ag.device.ip").error(ex.getMessage(), ex);

      return null;
    }
  }

  private int dataSize(DataRecord connectionProperties)
  {
    // The options table's format must define packetDataSize, since the value is read by that name.
    return connectionProperties.getInt(FN_PING_DATASIZE);
  }

  /**
   * Builds a format with one integer field for the packet data size, defaulting to
   * DEFAULT_DATASIZE (64).
   */
  static TableFormat getPingOptionsFormat()
  {
    TableFormat optionsFormat = new TableFormat(1, 1);

    optionsFormat.addField(FieldFormat.create(FN_PING_DATASIZE, 'I', Lres.get().getString("pingDataSize"), DEFAULT_DATASIZE));

    return optionsFormat;
  }

  /**
   * Shared with PingServiceDefinition.createDefaultDiscoverySettingsTable, so both discovery paths
   * start from the same short settings format.
   */
  static DataTable defaultDataTable()
  {
    return new DataTable(PingHelper.VFT_PING_SETTINGS_SHORT, true);
  }

  /**
   * Passes no discovery provider, so the definition is built with a null provider.
   */
  public static DiscoverableServiceDefinition createDefinition()
  {
    return new PingServiceDefinition().createDiscoverableServiceDefinition(null);
  }
}
