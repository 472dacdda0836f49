// Stand-in for the host discovery plug-in's provider base: names the driver it discovers devices for and keeps the discovery settings.
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDiscoveryProvider implements DiscoveryProvider {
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

  public String getDriverId() {
    return driverId;
  }

  @Override
  public synchronized DataTable getDiscoverySettings(String variable) {
    DataTable value = discoverySettings.get(variable);
    return value == null ? null : value.clone();
  }

  public synchronized void setDiscoverySettings(String variable, DataTable value) {
    discoverySettings.put(variable, value);
  }
}
