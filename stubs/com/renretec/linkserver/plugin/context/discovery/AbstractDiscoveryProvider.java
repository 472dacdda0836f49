// Stand-in for the host discovery plug-in's provider base: names the driver it discovers devices for, keeps the discovery settings, probes an address with each service and makes a device of what it found.
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractDiscoveryProvider implements DiscoveryProvider {
  private static final Logger LOG = Logger.getLogger("ag.discovery");
  public static final String SETTINGS_PROPERTY_PREFIX = "discovery.";

  private final String name;
  private final String description;
  private final String driverId;
  private final Map<String, DataTable> discoverySettings = new HashMap<String, DataTable>();

  public AbstractDiscoveryProvider(DeviceDriver driver) {
    this(driver.getId(), driver.getDescription(), driver.getId());
  }

  public AbstractDiscoveryProvider(String name, String description, String driverId) {
    this.name = name;
    this.description = description;
    this.driverId = driverId;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  /**
   * The value set here, else the system property "discovery.&lt;variable&gt;" in the table text form
   * of the variable's format, else null.
   */
  @Override
  public synchronized DataTable getDiscoverySettings(String variable) {
    DataTable value = discoverySettings.get(variable);
    String text = System.getProperty(SETTINGS_PROPERTY_PREFIX + variable);
    if(value == null && text != null) {
      for(VariableDefinition vd : getDiscoverySettingsVariableDefinitions()) {
        if(vd.getName().equals(variable)) {
          value = DataTable.parse(vd.getFormat(), text);
        }
      }
    }
    return value == null ? null : value.clone();
  }

  public synchronized void setDiscoverySettings(String variable, DataTable value) {
    discoverySettings.put(variable, value);
  }

  /**
   * Probes the address with each available service, or only with those named, each with its
   * definition's timeout and tries. Gives the findings of each service probed, in the provider's
   * order, null for a service not found; a probe that fails finds nothing.
   */
  public Map<DiscoverableServiceDefinition, List<DiscoveryResultItem>> discover(String address, Collection<String> services) {
    Map<DiscoverableServiceDefinition, List<DiscoveryResultItem>> findings = new LinkedHashMap<DiscoverableServiceDefinition, List<DiscoveryResultItem>>();
    for(DiscoverableServiceDefinition def : getAvailableServices()) {
      if(services != null && !services.isEmpty() && !services.contains(def.getId())) {
        continue;
      }
      List<DiscoveryResultItem> items = null;
      try {
        items = def.createServiceInstance().check(def, address, def.getTimeout(), def.getTries());
      } catch(Exception ex) {
        LOG.debug("Probe of " + def.getId() + " at " + address + " failed", ex);
      }
      findings.put(def, items == null || items.isEmpty() ? null : items);
    }
    return findings;
  }

  /**
   * Makes a device of the provider's driver for the address as the server does, then, through
   * configureService, enables each service found with the parameters of its first finding and
   * disables each probed service that was not found.
   */
  public DefaultDeviceContext createDevice(String user, String deviceName, String address, Map<DiscoverableServiceDefinition, List<DiscoveryResultItem>> findings) throws ContextException, PluginException {
    DefaultDeviceContext dc = LinkServer.getDeviceManager().addDevice(user, deviceName, driverId);
    CallerController caller = LinkServer.getCallerController();
    DataTable connection = dc.getVariable("connectionProperties", caller);
    connection.rec().setValue("address", address);
    dc.setVariable("connectionProperties", caller, connection);
    for(Map.Entry<DiscoverableServiceDefinition, List<DiscoveryResultItem>> finding : findings.entrySet()) {
      List<DiscoveryResultItem> items = finding.getValue();
      configureService(finding.getKey().getId(), items != null, dc, items != null ? items.get(0).getParameters().wrap() : null, caller);
    }
    return dc;
  }
}
