/*
 * Defines the generic TCP service for IP host devices. It builds two shared settings formats once
 * in a static block, creates a GenericTcpService for each device context, and gives discovery a
 * definition whose instances are GenericTcpDiscoverableService objects. The short format holds
 * port and timeout and is used for discovery settings. The full format is cloned from it, adds a
 * data-to-send field, and backs the per-device settings variable, which is named tcpSettings. No
 * default synchronization options are supplied.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.generic.GenericServiceDefinition;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GenericTcpServiceDefinition extends GenericServiceDefinition {
  public static final String SERVICE_ID = "genericTcp";     //$NON-NLS-1$
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("genericTcp");  //$NON-NLS-1$
  public static final String TCP_SERVICE = "tcpService"; //$NON-NLS-1$
  /**
   * V_TCP holds the same text as SERVICE_ID.
   */
  public static final String V_TCP = "genericTcp";     //$NON-NLS-1$
  public static final String V_SETTINGS = "tcpSettings";
  public static final String VF_SETTINGS_PORT = "port";
  
  /**
   * Public, mutable static format that the static block fills in, and that discovery receives as
   * the same instance rather than a copy.
   */
  public static TableFormat VFT_SETTINGS_SHORT = new TableFormat();
  /**
   * Stays null until the static block clones the short format into it.
   */
  public static TableFormat VFT_SETTINGS;
  
  public static final String VF_TCP_SERVICES_TIMEOUT = "timeout";
  public static final String VF_TCP_SERVICES_DATA = "data";

  static {
   // The port field defaults to 23, which is the first entry in the port selection list, so the
   // field starts on Telnet.
   VFT_SETTINGS_SHORT.addField(CommonFieldFormat.port(GenericTcpServiceDefinition.VF_SETTINGS_PORT, Cres.get().getString(VF_SETTINGS_PORT), 23).setSelectionValues(getServicePortsValues()));
   FieldFormat timeoutMF = CommonFieldFormat.timeout(GenericTcpServiceDefinition.VF_TCP_SERVICES_TIMEOUT, Cres.get().getString(VF_TCP_SERVICES_TIMEOUT),
       CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS);
   VFT_SETTINGS_SHORT.addField(timeoutMF);
   // The table gets a key-fields validator and is marked reorderable.
   VFT_SETTINGS_SHORT.addTableValidator(new TableKeyFieldsValidator());
   VFT_SETTINGS_SHORT.setReorderable(true);

    // full settings format contains all the fields of the short one plus extra fields
    VFT_SETTINGS = VFT_SETTINGS_SHORT.clone();
    // This field is added only after cloning, so the discovery format never carries it. It is
    // nullable, so a row may leave it empty, and it is edited as hex.
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_TCP_SERVICES_DATA + "><A><F=I><D=" + Lres.get().getString("dataToSend") + ">").setNullable(true).setEditor("hex"));
 }
  
  public GenericTcpServiceDefinition() {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }

  @Override
  public Service createService(DeviceContext deviceContext) {
    return new GenericTcpService(deviceContext, this);
  }
  
  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions() {
    // No settings are synchronized by default. Collections.emptyMap is immutable, so callers
    // cannot add entries to the returned map.
    return Collections.emptyMap();
  }
  
  @Override
  public VariableDefinition createSettingsVariableDefinition() {
    // Per-device settings use the full format, including the data field, and only manager
    // permissions may write them.
    VariableDefinition vd = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, true, Lres.get().getString("genericTCPServMonitors"), "access");
    vd.setHelpId("ls_drivers_ip_host_tcp_settings");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }
  
  /**
   * LinkedHashMap keeps insertion order, so the selection list shows the ports in the order they
   * are put here. A new map is built on every call, and each Integer port number maps to its
   * display name.
   */
  public static Map getServicePortsValues() {
    Map<Object, String> map = new LinkedHashMap<>();
    map.put(23, "Telnet");
    map.put(37, "Time");
    map.put(42, "Nameserver");
    map.put(43, "whois");
    map.put(69, "TFTP");
    map.put(79, "Finger");
    map.put(115, "SFTP");
    map.put(119, "NNTP");
    map.put(123, "NTP/SNTP");
    map.put(137, "NetBIOS-ns");
    map.put(138, "NetBIOS-dgm");
    map.put(139, "NetBIOS");
    map.put(179, "BGP");
    map.put(194, "IRC");
    map.put(213, "IPX");
    map.put(443, "Secure HTTP");
    map.put(445, "Microsoft-ds");
    map.put(535, "IIOP");
    map.put(993, "SIMAP");
    map.put(995, "SPOP");
    map.put(1352, "Lotus Notes");
    map.put(1433, "Microsoft SQL Server");
    map.put(1494, "Citrix ICA Protocol");
    map.put(1521, "Oracle");
    map.put(1604, "Citrix ICA / Microsoft Terminal Server");
    map.put(2049, "NFS");
    map.put(3306, "MySQL");
    map.put(4889, "Radmin");
    map.put(5010, "Yahoo! Messenger");
    map.put(5190, "ICQ");
    map.put(5632, "PCAnywhere");
    map.put(5800, "VNC (5800)");
    map.put(5900, "VNC (5900)");
    map.put(6000, "X Windowing System");
    map.put(7070, "RealServer / QuickTime");
    map.put(8080, "HTTP (8080)");
    return map;
  }

  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider) {
    // The anonymous subclass supplies the factory that turns the current connection options into a
    // GenericTcpDiscoverableService.
    return new DiscoverableIpServiceDefinition(aDiscoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySetttingsTable(aDiscoveryProvider), IpHostDeviceDriver.DEFAULT_DISCOVERY_TIMEOUT, 1)
    {
      public DiscoverableService createServiceInstance() {
        return new GenericTcpDiscoverableService(getConnectionOptions());
      }
    };
  }

  @Override
  public TableFormat getSettingsFormat() {
    return VFT_SETTINGS;
  }

  @Override
  public String getSettingsVariableName() {
    return V_SETTINGS;
  }

  /**
   * Creates an empty table in the short format, so discovery starts with no rows and no data
   * field.
   */
  public DataTable createDefaultDiscoverySettingsTable() {
    return new DataTable(VFT_SETTINGS_SHORT);
  }

  public String getDefaultDiscoverySettingsVariableDescription() {
    return Lres.get().getString("genericTCPServMonitors");
  }

  public TableFormat getDefaultDiscoverySettingsVariableFormat() {
    return VFT_SETTINGS_SHORT;
  }

  public String getDefaultDiscoverySettingsVariableName() {
    return "genericTcpDiscoverySettings";
  }

  public String getResultVariableName() {
    // No result variable name is supplied.
    return null;
  }
}
