/*
 * Declares the DNS service: its identifiers, field names and table formats, and the wiring to
 * DnsService and DnsDiscoverableService. The full settings format is cloned from the short
 * discovery format, capped to one record, and extended with requests, an enabled switch and a
 * timeout whose editability follows that switch. Discovery uses only the short format with port
 * and protocol. The class also supplies default synchronization options for the result variable
 * and the settings variable, which only managers may write.
 */
package com.renretec.linkserver.plugin.device.ip.dns;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xbill.DNS.Type;

public class DnsServiceDefinition extends AbstractServiceDefinition
{

  public static final String SERVICE_ID = "dns";
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("dns");
  public static final String V_DNS = "dns";
  public static final String V_DNS_SETTINGS = "dnsSettings";
  public static TableFormat VFT_DNS_SETTINGS;
  public static TableFormat VFT_DNS_SETTINGS_SHORT;
  public static TableFormat VFT_DNS_REQUESTS;
  public static final String VF_DNS_SETTINGS_REQUESTS = "requests";
  public static final String VF_DNS_SETTINGS_REQUEST = "request";
  public static final String VF_DNS_SETTINGS_RESULT = "result";
  public static final String VF_DNS_SETTINGS_ERROR = "error";
  public static final String VF_DNS_SETTINGS_TYPE = "type";
  public static final String VF_DNS_SETTINGS_PORT = "port";
  public static final String VF_DNS_ADDRESS = "address";

  public static final int DNS_PORT = 53;
  /**
   * In milliseconds, matching how createResolver splits the stored timeout.
   */
  public static int DEFAULT_DNS_TIMEOUT = 60000;
  public static final String DEFAULT_DNS_REQUEST = "www.sample-vendor.example";

  static
  {
    // The short format holds only port, defaulting to 53, and protocol; discovery settings tables
    // use it as is.
    VFT_DNS_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
    VFT_DNS_SETTINGS_SHORT.addField(CommonFieldFormat.port("port", Cres.get().getString("port"), DNS_PORT));
    VFT_DNS_SETTINGS_SHORT.addField(CommonFieldFormat.protocol("protocol", Lres.get().getString("protocol")));

    // At least one request row is required.
    VFT_DNS_REQUESTS = new TableFormat(1, Integer.MAX_VALUE);
    VFT_DNS_REQUESTS.addField(FieldFormat.create("<type><I><D=" + Lres.get().getString("requestType") + ">").setSelectionValues(DnsServiceDefinition.getDnsRequestTypeSV()));
    VFT_DNS_REQUESTS.addField(FieldFormat.create("<request><S><D=" + Lres.get().getString("request") + ">").setDefault(DEFAULT_DNS_REQUEST));

    // Cloned only after the short format is complete; setting the maximum to one on the clone
    // leaves the short format unlimited.
    VFT_DNS_SETTINGS = VFT_DNS_SETTINGS_SHORT.clone();
    VFT_DNS_SETTINGS.setMaxRecords(1);
    // The default requests table has one row, whose request defaults to DEFAULT_DNS_REQUEST.
    VFT_DNS_SETTINGS.addField(FieldFormat.create("<requests><T><D=" + Lres.get().getString("requests") + ">").setDefault(new DataTable(VFT_DNS_REQUESTS, 1)));
    // Inserted at index 0 so the enabled switch comes first, off by default.
    VFT_DNS_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
    VFT_DNS_SETTINGS.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), DEFAULT_DNS_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));

    // These bindings tie the enabled state of each field to the value of the enabled field, so
    // settings are editable only while the service is on.
    VFT_DNS_SETTINGS.addBinding("port#enabled", "{enabled}");
    VFT_DNS_SETTINGS.addBinding("protocol#enabled", "{enabled}");
    VFT_DNS_SETTINGS.addBinding("timeout#enabled", "{enabled}");
    VFT_DNS_SETTINGS.addBinding("requests#enabled", "{enabled}");
  }

  public DnsServiceDefinition()
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }

  @Override
  public Service createService(DeviceContext deviceContext)
  {
    return new DnsService(deviceContext, this);
  }

  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // One year synchronization period, five minutes ahead
    return Collections.singletonMap(V_DNS, new SettingSynchronizationOptions(31536000000L, 300000L, true));
  }

  @Override
  public VariableDefinition createSettingsVariableDefinition()
  {
    VariableDefinition vd = new VariableDefinition(V_DNS_SETTINGS, VFT_DNS_SETTINGS, true, true, Lres.get().getString("dnsServerSettings"), "access");
    vd.setHelpId("ls_drivers_ip_host_dns_settings");
    // Anyone may read the settings, but writing needs manager permissions.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

    return vd;
  }

  /**
   * Maps dnsjava type codes to display names, in insertion order, and builds a new map on each
   * call. Both the request rows and the detail rows use it as their selection values.
   */
  public static Map<Integer, String> getDnsRequestTypeSV(){
    Map map = new LinkedHashMap<>();

    map.put(Type.A, "A");
    map.put(Type.AAAA, "AAAA");
    map.put(Type.CNAME, "CNAME");
    map.put(Type.NS, "NS");
    map.put(Type.MX, "MX");

    return map;
  }

  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider)
  {
    // The anonymous subclass creates each discovery probe from the definition's current connection
    // options.
    return new DiscoverableIpServiceDefinition(discoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySetttingsTable(discoveryProvider), IpHostDeviceDriver.DEFAULT_DISCOVERY_TIMEOUT, 1)
    {
      @Override
      public DiscoverableService createServiceInstance()
      {
        return new DnsDiscoverableService(getConnectionOptions());
      }
    };
  }

  @Override
  public String getSettingsVariableName() {
    return V_DNS_SETTINGS;
  }

  @Override
  public DataTable createDefaultDiscoverySettingsTable()
  {
    // One record of the short format, so it holds port and protocol but no timeout or requests.
    return new DataTable(VFT_DNS_SETTINGS_SHORT, 1);
  }

  @Override
  public String getDefaultDiscoverySettingsVariableDescription() {
    return Lres.get().getString("dnsServerSettings");
  }

  @Override
  public TableFormat getDefaultDiscoverySettingsVariableFormat() {
    return VFT_DNS_SETTINGS_SHORT;
  }

  @Override
  public String getDefaultDiscoverySettingsVariableName() {
    return "dnsDiscoverySettings";
  }

  @Override
  public String getResultVariableName()
  {
    // The same variable that DnsService declares and fills with results.
    return DnsServiceDefinition.V_DNS;
  }
}
