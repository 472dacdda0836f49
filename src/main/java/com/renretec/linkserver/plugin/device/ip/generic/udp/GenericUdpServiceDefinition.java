/*
 * Declares the generic UDP service type: its id, the settings format whose rows each give a port,
 * a timeout and a raw payload, the variable that stores those rows, and the discovery hooks.
 * createService makes a GenericUdpService for monitoring a device.
 * createDiscoverableServiceDefinition makes a discovery definition whose instances are
 * GenericUdpDiscoverableService objects, and each of these probes every row of its connection
 * options table. VFT_SETTINGS_SHORT backs the default discovery settings, while VFT_SETTINGS,
 * cloned from it, backs the per-device settings variable.
 */
package com.renretec.linkserver.plugin.device.ip.generic.udp;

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

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Class GenericUdpServiceDefinition.
 */
public class GenericUdpServiceDefinition extends GenericServiceDefinition
{
  /**
   * Service ID.
   */
  public static final String SERVICE_ID = "genericUdp";
  
  /** The Constant SERVICE_DESCRIPTION. */
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("genericUdp");
  
  /** The Constant V_UDP. */
  public static final String V_UDP = "genericUdp";
  
  /** The Constant V_SETTINGS. */
  public static final String V_SETTINGS = "udpSettings";
  
  /** The Constant VF_SETTINGS_DATA. */
  public static final String VF_SETTINGS_DATA = "data";
  
  /** The Constant VF_SETTINGS_PORT. */
  public static final String VF_SETTINGS_PORT = "port";
  
  /** The Constant VF_SETTINGS_TIMEOUT. */
  public static final String VF_SETTINGS_TIMEOUT = "timeout";

  /** The short settings format. */
  public static TableFormat VFT_SETTINGS_SHORT = new TableFormat();

  /** The settings format. */
  public static TableFormat VFT_SETTINGS;

  /**
   * Runs at class load. getServicePortValues is called from here, so it has to stay static and
   * free of instance state.
   */
  static
  {
    // The port list is only a suggestion: because the selection values are extendable, the user
    // can enter ports that are not in the map.
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.port(VF_SETTINGS_PORT, Cres.get().getString("port"), 0).setSelectionValues(getServicePortValues()).setExtendableSelectionValues(true));
    // Defaults and lower bound come from the common constants. The value ends up as the socket
    // read timeout in milliseconds, cast to int by checkService.
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.timeout(VF_SETTINGS_TIMEOUT, Cres.get().getString("timeout"), CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));
    // The 'A' field holds the payload bytes sent as the datagram body and is edited as hex. When
    // it holds no bytes, checkService sends an empty datagram.
    VFT_SETTINGS_SHORT.addField(FieldFormat.create(VF_SETTINGS_DATA, 'A', Lres.get().getString("udpData")).setInlineData(true).setEditor("hex"));
    VFT_SETTINGS_SHORT.setReorderable(true);
    // Rows are checked by TableKeyFieldsValidator against the format's key fields.
    VFT_SETTINGS_SHORT.addTableValidator(new TableKeyFieldsValidator());

    // Cloned only after all fields, the reorderable flag and the validator are set, so the full
    // settings format starts with all of them.
    VFT_SETTINGS = VFT_SETTINGS_SHORT.clone();
  }

  /**
   * This Constructor.
   */
  public GenericUdpServiceDefinition()
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }

  /* (non-Javadoc)
   * @see com.renretec.linkserver.device.service.ServiceDefinition#createService(com.renretec.aggregate.common.device.DeviceContext)
   */
  public Service createService(DeviceContext deviceContext)
  {
    return new GenericUdpService(deviceContext, this);
  }

  /* (non-Javadoc)
   * @see com.renretec.linkserver.plugin.device.ip.generic.GenericServiceDefinition#getDefaultSynchronizationOptions()
   */
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // Returns a new empty map on each call, so no setting gets its own synchronization options,
    // and a caller that changes the map affects only its own copy.
    return new HashMap<String, SettingSynchronizationOptions>();
  }

  /* (non-Javadoc)
   * @see com.renretec.linkserver.plugin.device.ip.generic.GenericServiceDefinition#createSettingsVariableDefinition()
   */
  public VariableDefinition createSettingsVariableDefinition()
  {

    // Stored under V_SETTINGS with the full VFT_SETTINGS format in the "access" group; writing it
    // requires manager permissions.
    VariableDefinition vd = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, true, Lres.get().getString("udpSettings"), "access");
    vd.setHelpId("ls_drivers_ip_host_udp_settings");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }
  
  /**
   * Gets the well-known port selection values for the port field.
   *
   * @return the service port values
   */
  private static Map getServicePortValues()
  {
    // LinkedHashMap keeps insertion order, so the selection list shows the ports in the ascending
    // order they are put here. The keys are boxed ints to match the port field's values.
    Map<Object, String> map = new LinkedHashMap<Object, String>();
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
    map.put(5190, "ICQ");
    map.put(5632, "PCAnywhere");
    map.put(5900, "VNC (5900)");
    map.put(6000, "X Windowing System");
    map.put(8080, "HTTP (8080)");
    
    return map;
  }
  
  
  /* (non-Javadoc)
   * @see com.renretec.linkserver.plugin.device.ip.generic.GenericServiceDefinition#createDiscoverableServiceDefinition(com.renretec.aggregate.common.discovery.DiscoveryProvider)
   */
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider)
  {
    // The default discovery settings table comes from the provider, or is created from
    // VFT_SETTINGS_SHORT when absent. The anonymous subclass only adds how each probing instance
    // is built.
    return new DiscoverableIpServiceDefinition(aDiscoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySetttingsTable(aDiscoveryProvider), IpHostDeviceDriver.DEFAULT_DISCOVERY_TIMEOUT, 1)
      {
        public DiscoverableService createServiceInstance()
        {
          // Each instance gets this definition's connection options table. Every row in it is
          // probed separately, and the rows that answer are returned together in a single
          // discovery result item.
          return new GenericUdpDiscoverableService(getConnectionOptions());
        }
      };
  }

  /* (non-Javadoc)
   * @see com.renretec.linkserver.plugin.device.ip.generic.GenericServiceDefinition#getSettingsVariableName()
   */
  public String getSettingsVariableName()
  {
    return V_SETTINGS;
  }

  /* (non-Javadoc)
   * @see com.renretec.linkserver.plugin.device.ip.generic.GenericServiceDefinition#getSettingsFormat()
   */
  public TableFormat getSettingsFormat()
  {
    return VFT_SETTINGS;
  }
  
  /**
   * The table starts with no rows. With no rows, discovery sends nothing and checkUnsafe returns
   * null for every host, so users must add port rows before UDP discovery finds anything.
   */
  public DataTable createDefaultDiscoverySettingsTable()
  {
    return new DataTable(VFT_SETTINGS_SHORT);
  }

  public String getResultVariableName()
  {
    return null;
  }

  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return Lres.get().getString("udpSettings");
  }

  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return VFT_SETTINGS_SHORT;
  }

  /**
   * This variable holds the discovery settings table. Its name differs from V_SETTINGS, so
   * discovery settings and per-device settings are kept apart.
   */
  public String getDefaultDiscoverySettingsVariableName()
  {
    return "genericUdpDiscoverySettings";
  }
}
