/*
 * Probes a DNS server and runs configured DNS queries against it through the dnsjava library.
 * Discovery builds a resolver from a connection-properties record, looks up a fixed host name as
 * an A record, and reports the candidate unless that lookup gave back one row carrying an error.
 * Runtime reads build a resolver from the stored settings, run each configured request, and gather
 * one detail row per answer into a result table whose success flag is cleared by any non-empty
 * error. Both paths share the same chain: createResolver, then dnsLookup with an uncached lookup
 * from prepareLookup, then rows from prepareResultRecords.
 */
package com.renretec.linkserver.plugin.device.ip.dns;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsDiscoverableService extends MultiSettingsDiscoverableService
{

  private static final String DEFAULT_HOST = "sample-vendor.example";
  /**
   * Private and never assigned in this class, so prepareLookup always detaches each lookup from
   * the library cache and every query reaches the server.
   */
  private static boolean useCache = false;

  public DnsDiscoverableService(DataTable connectionProperties)
  {
    super(connectionProperties);
  }

  @Override
  public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String address, long discoveryTimeout, int triesCount, DataRecord connectionProperties)
  {
    try
    {
      // True selects UDP; createResolver switches the resolver to TCP only when this is false.
      boolean udp = connectionProperties.getBoolean("protocol");
      int port = connectionProperties.getInt(DnsServiceDefinition.VF_DNS_SETTINGS_PORT);
      // A discovery timeout of zero or below falls back to the timeout stored in the record.
      long timeout = discoveryTimeout <= 0 ? connectionProperties.getLong("timeout") : discoveryTimeout;
      Resolver resolver = createResolver(address, udp, port, timeout);
      DataRecord[] result = dnsLookup(resolver, DEFAULT_HOST, Type.A);
      // prepareResultRecords puts an error on a row only when the lookup returned no records and
      // failed, so only that single-row case rejects the server.
      if ((result.length == 1) && (result[0].getString(DnsServiceDefinition.VF_DNS_SETTINGS_ERROR) != null)){
        return null;
      }
      return Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, connectionProperties));
    }
    catch (Exception ex)
    {
    }
    // Any exception, such as an unresolvable server address or an unreadable field, counts as not
    // found rather than failing discovery.
    return null;
  }

  /**
   * Settings come from this instance's connection table, and every request listed there is run in
   * order on one resolver. An unresolvable server address or an unparsable request name throws
   * DeviceException and aborts the whole read.
   */
  public DataTable readDnsVariableValue(String address) throws DeviceException
  {
    boolean udp = getConnectionProperties().rec().getBoolean("protocol");
    int port = getConnectionProperties().rec().getInt(DnsServiceDefinition.VF_DNS_SETTINGS_PORT);
    long timeout = getConnectionProperties().rec().getLong("timeout");

    Resolver res = createResolver(address, udp, port, timeout);
    DataTable requests = getConnectionProperties().rec().getDataTable(DnsServiceDefinition.VF_DNS_SETTINGS_REQUESTS);

    DataTable dt = new DataTable(DnsService.VFT_RESULT, true);
    // The nested details table is filled in place and then written back into the single result
    // record.
    DataTable details = dt.rec().getDataTable(DnsService.VF_RESULT_DETAILS);

    boolean success = true;

    for (DataRecord requestRecord : requests.getRecords()){
      String request = requestRecord.getString(DnsServiceDefinition.VF_DNS_SETTINGS_REQUEST);
      int type = requestRecord.getInt(DnsServiceDefinition.VF_DNS_SETTINGS_TYPE);

      DataRecord[] results = dnsLookup(res, request, type);

      for (DataRecord result : results){
        String error = result.getString(DnsServiceDefinition.VF_DNS_SETTINGS_ERROR);

        // One row with a non-empty error clears success for the whole table, e.g. two requests
        // where only the second fails still give false.
        success &= error == null || error.isEmpty();
        details.addRecord(result);
      }
    }

    dt.rec().setValue(DnsService.VF_RESULT_SUCCESSFUL, success);
    dt.rec().setValue(DnsService.VF_RESULT_DETAILS, details);
    return dt;
  }

  /**
   * The timeout is kept to the millisecond, so a timeout under 1000 ms is not lost.
   */
  private Resolver createResolver(String address, boolean udp, int port, long timeout) throws DeviceException
  {
    // The millisecond timeout is split for the resolver, e.g. 1500 ms becomes 1 second and 500 ms,
    // and 800 ms becomes 0 seconds and 800 ms.
    Resolver res;
    try
    {
      res = new SimpleResolver(address);
      res.setTCP(udp ? false : true);
    }
    catch (UnknownHostException ex)
    {
      throw new DeviceException(ex);
    }

    // Resolver timeout is in seconds and milliseconds, settings are in milliseconds
    res.setTimeout((int) (timeout / 1000), (int) (timeout % 1000));
    res.setPort(port);

    return res;
  }

  /**
   * Builds an uncached lookup bound to the given resolver, runs it, and turns its answers or its
   * failure into detail rows.
   */
  public DataRecord[] dnsLookup(Resolver res, String request, int type) throws DeviceException
  {
    Lookup lookup = prepareLookup(res, request, type);

    Record[] records = lookup.run();

    // Every result code other than Lookup.SUCCESSFUL makes the error string eligible for the
    // detail row.
    return prepareResultRecords(request, type, lookup.getResult() == Lookup.SUCCESSFUL, records, lookup.getErrorString());
  }

  /**
   * With a non-null records array, each record becomes one row holding its rdata text and no
   * error, so an empty array gives zero rows. With null records, exactly one row is returned with
   * request and type, plus the error string only when success is false.
   */
  public static DataRecord[] prepareResultRecords(String request, int type, boolean success, Record[] records, String errorString)
  {
    DataRecord[] recs;

    if (records != null)
    {
      recs = new DataRecord[records.length];

      for (int i = 0; i < records.length; i++)
      {
        recs[i] = new DataRecord(DnsService.VFT_RESULT_DETAILS);

        recs[i].setValue(DnsServiceDefinition.VF_DNS_SETTINGS_REQUEST, request);
        recs[i].setValue(DnsServiceDefinition.VF_DNS_SETTINGS_TYPE, type);
        recs[i].setValue(DnsServiceDefinition.VF_DNS_SETTINGS_RESULT, records[i].rdataToString());
      }

      return recs;
    }

    // For example, a failed lookup of an unknown name yields one row with its request, type and
    // the lookup's error text, and no result.
    recs = new DataRecord[1];
    recs[0] = new DataRecord(DnsService.VFT_RESULT_DETAILS);
    recs[0].setValue(DnsServiceDefinition.VF_DNS_SETTINGS_REQUEST, request);
    recs[0].setValue(DnsServiceDefinition.VF_DNS_SETTINGS_TYPE, type);

    if (!success){
      recs[0].setValue(DnsServiceDefinition.VF_DNS_SETTINGS_ERROR, errorString);
    }

    return recs;
  }

  protected Lookup prepareLookup(Resolver res, String request, int type) throws DeviceException
  {
    Lookup lookup;

    try
    {
      // An unparsable request name surfaces as DeviceException.
      lookup = new Lookup(request, type);
    }
    catch (TextParseException ex)
    {
      throw new DeviceException(ex);
    }

    if (!useCache){
      lookup.setCache(null);
    }

    lookup.setResolver(res);
    return lookup;
  }
}
