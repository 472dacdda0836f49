/*
 * Tracks the health of a set of user-configured services on one device, one per record in a
 * settings table whose "port" field names each variable: prefix "genericTcp" plus port 8080 gives
 * "genericTcp8080". Reading definitions builds one ServiceMonitor per record and swaps them into
 * the shared monitors map, keeping monitors that already existed. Reading a value probes the
 * service through the subclass's getValueIn and marks its monitor online or offline. After
 * synchronization, the offline monitors decide whether an outage starts, with a reason listing
 * them, or ends. The map is built lazily by reading the definitions, so any accessor may trigger
 * that read.
 */
package com.renretec.linkserver.plugin.device.ip.generic;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.linkserver.device.service.AbstractService;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.device.sync.NormalSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class GenericService extends AbstractService
{
  /**
   * Keyed by per-port variable name; null until first fetched through getServiceMonitors, which
   * fills it.
   */
  private Map<String, ServiceMonitor> serviceMonitors;
  
  public GenericService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
  {
    super(aDeviceContext, aServiceDefinition);
  }

  /**
   * Each record of this table is one monitored service, and its "port" field drives naming and
   * lookup.
   */
  protected DataTable getServicesTable() throws ContextException
  {
    return getDeviceContext().getVariable(getSettingsVariableName(), getDeviceContext().getContextManager().getCallerController());
  }
  
  @Override
  public boolean isOnline(){
    // Fetching the map may run the lazy definition read.
    Map<String, ServiceMonitor> monitors = getServiceMonitors();
    // With no monitors at all the service counts as offline rather than vacuously online.
    if (monitors == null || monitors.isEmpty())
    {
      return false;
    }
    return getOfflineServiceMonitors().isEmpty();
  }
  
  @Override
  public boolean isEnabled()
  {
    try
    {
      // Enabled means at least one service is configured; a failed read is logged and treated as
      // disabled.
      return getServicesTable().getRecordCount() > 0;
    }
    catch (ContextException ex)
    {
      Logger.getLogger("ag.device.ip").error("Unable to read generic " + getProtocol() + " services table", ex);
      return false;
    }
  }
  
  public abstract String getVariableName();
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
  {
    // Linear scan of the settings table; null means the variable matches no configured port, and
    // then no monitor is touched.
    DataRecord serviceRecord = findServiceRecord(vd);
    
    if (serviceRecord == null)
    {
      return null;
    }
    DataTable valueDataTable = getValueIn(serviceRecord);
    // A null value table marks the monitor offline, so a failed probe shows up in isOnline and
    // finishSynchronization.
    setServiceMonitorOnlineStatus(vd.getName(), valueDataTable);
    return valueDataTable;
  }
  
  public DataRecord findServiceRecord(VariableDefinition vd) throws ContextException
  {
    for (Iterator iterator = getServicesTable().iterator(); iterator.hasNext();)
    {
      DataRecord serviceRecord = (DataRecord)iterator.next();
      // Matching is by built name, so two records with the same port resolve to the first one.
      if (getServiceMonitorVariableName(serviceRecord).equals(vd.getName()))
        return serviceRecord;
    }
    return null;
  }
    
  public String getServiceMonitorVariableName(DataRecord aDataRecord)
  {
    Integer port = aDataRecord.getInt("port");
    return getServiceMonitorVariableName(port);
  }

  public String getServiceMonitorVariableName(Integer portInteger)
  {
    return getVariableName() + portInteger;
  }

  public void setServiceMonitorOnlineStatus(String variableNameString, DataTable aDataTable)
  {
    boolean online = getSubserviceOnlineStatus(aDataTable);
    getServiceMonitor(variableNameString).setOnline(online);
  }

  private boolean getSubserviceOnlineStatus(DataTable aDataTable)
  {
    // Online status comes from the "successful" field of the first record; a missing table counts
    // as offline.
    return aDataTable == null ? false : aDataTable.rec().getBoolean("successful");
  }
  
  private ServiceMonitor getServiceMonitor(String variableNameString)
  {
    ServiceMonitor serviceMonitor = getServiceMonitors().get(variableNameString);
    // A value read for a name with no monitor gets a placeholder monitor, registered in the map so
    // later reads reuse it.
    if (serviceMonitor == null)
    {
      serviceMonitor = createServiceMonitor(variableNameString);
    }
    return serviceMonitor;
  }
  
  private ServiceMonitor createServiceMonitor(String variableNameString) {
    Logger.getLogger("ag.device.ip").error("Creating unknown monitor for " + variableNameString);
    ServiceMonitor monitor = new ServiceMonitor("unknownPort");
    getServiceMonitors().put(variableNameString,monitor);
    return monitor;
  }
  
  public abstract DataTable getValueIn(DataRecord serviceRecord);

  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
  {
    List<VariableDefinitionWithSynchronizationHandler> valueDefinitions = new LinkedList<VariableDefinitionWithSynchronizationHandler>();
    Map<String, ServiceMonitor> currentMonitors = new HashMap<String, ServiceMonitor>();
    for (DataRecord serviceRecord : getServicesTable().getRecords())
    {
      int port = serviceRecord.getInt("port");
      String varName = getServiceMonitorVariableName(port);
      VariableDefinition vd = new VariableDefinition(varName, getMonitoringResultFormat(), true, false, getMonitoringResultDescription(port), "remote");
      // Default synchronization options for each variable: 365*24*60*60*1000 = 31,536,000,000 ms
      // (one year) and 5*60*1000 = 300,000 ms (five minutes).
      getDeviceContext().setDefaultSynchronizationOptions(varName, true, new SettingSynchronizationOptions(365 * 24 * 60 * 60 * 1000L, 5 * 60 * 1000L));
      valueDefinitions.add(new VariableDefinitionWithSynchronizationHandler(vd, new GenericSynchronizationHandler(varName)));
      // The new monitor starts from the last stored value of the variable, so the previous online
      // state carries over.
      boolean previousState = getSavedStateOf(port);
      currentMonitors.put(varName, new ServiceMonitor(String.valueOf(port), previousState));
    }
    // Replaces the shared map; updateMonitors decides which monitor objects survive.
    updateMonitors(currentMonitors);
    return valueDefinitions;
  }
  
   public boolean getSavedStateOf(int portInteger){
    try
    {
      // Reads the stored variable and applies the same "successful" test; any failure, including
      // an unreadable variable, is logged and yields offline.
      return getSubserviceOnlineStatus(getDeviceContext().getVariable(getServiceMonitorVariableName(portInteger), getDeviceContext().getContextManager().getCallerController()));
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.device.ip").error("Exception while getting saved state of Generic Service at port " + portInteger,ex);
    }
    return false;
  }
  
  // Monitors that already existed for the same variable are kept instead of the new ones
  public void updateMonitors(Map<String, ServiceMonitor> newMonitors){
    Map<String, ServiceMonitor> oldMonitors = getServiceMonitors();
    // Monitors for ports no longer configured are dropped, since only keys of the new map are
    // kept.
    setServiceMonitors(newMonitors);
    // On the first build there is nothing to carry over, so the freshly made monitors stand.
    if (oldMonitors == null || oldMonitors.isEmpty()){
      return;
    }
    for (String id : newMonitors.keySet()){
      ServiceMonitor oldMonitor = oldMonitors.get(id);
      // Reusing the old object keeps its current status, which wins over the saved state read for
      // the new one.
      if (oldMonitor != null)
        getServiceMonitors().put(id, oldMonitor);
    }

  }
  
 @Override
  public void finishSynchronization()
  {
    // An empty offline list ends any outage; otherwise an outage starts naming every offline
    // monitor.
    List<ServiceMonitor> offlineServiceMonitors = getOfflineServiceMonitors();
    if (offlineServiceMonitors.isEmpty())
    {
      finishOutage();
    }
    else
    {
      startOutage(getOfflineReason(offlineServiceMonitors));
    }
  }

  private List<ServiceMonitor> getOfflineServiceMonitors()
  {
    List<ServiceMonitor> offlineMonitors = new LinkedList<ServiceMonitor>();
    // Guards against a map set to null through setServiceMonitors.
    if (getServiceMonitors() == null)
    {
      return offlineMonitors;
    }
    for (ServiceMonitor each : getServiceMonitors().values())
    {
      if (each.isOffline())
      {
        offlineMonitors.add(each);
      }
    }
    return offlineMonitors;
  }
  
  public String getOfflineReason(List<ServiceMonitor> offlineServiceMonitors)
  {
    String portsList = "";
    String separator = ", ";
    for (ServiceMonitor each : offlineServiceMonitors)
    {
      // Each entry is followed by the separator, so the last one is trimmed below: descriptions
      // "80" and "443" build "80, 443, " and end as "80, 443".
      portsList += each.getDescription() + separator;
    }
    if (!portsList.isEmpty())
    {
      portsList = portsList.substring(0, portsList.length() - separator.length());
    }
    // The localized pattern receives this service's description and the joined list.
    return MessageFormat.format(Lres.get().getString("genericServiceOfflineReason"), getDescription(), portsList);
  }
  
  public abstract String getMonitoringResultDescription(int port);

  public abstract TableFormat getMonitoringResultFormat();

  public abstract String getMonitoringResultHelpId();

  public abstract String getProtocol();

  protected void setServiceMonitors(Map<String, ServiceMonitor> aMap)
  {
    serviceMonitors = aMap;
  }

  protected Map<String, ServiceMonitor> getServiceMonitors()
  {
    if (serviceMonitors == null)
    {
      initializeServiceMonitors();
    }
    return serviceMonitors;
  }

  // Reading the definitions fills the monitors map as a side effect
  private void initializeServiceMonitors()
  {
    // Set before reading so the nested getServiceMonitors calls in updateMonitors see an empty,
    // non-null map instead of recursing back here; with it empty, updateMonitors simply installs
    // the new map.
    serviceMonitors = new HashMap<String, ServiceMonitor>();
    try
    {
      readVariableDefinitionsWithHandlers();
    }
    catch (Exception ex)
    {
      // On failure the map stays empty, so isOnline reports offline.
      Logger.getLogger("ag.device.ip").error("Exception while getting value definitions in lazy initialization", ex);
    }
  }
  
  public abstract String getSettingsVariableName();
  
  /**
   * Reports the status of one per-port variable from its monitor in the shared map.
   */
  protected final class GenericSynchronizationHandler extends NormalSynchronizationHandler
  {
    private String variableName;
    
    public GenericSynchronizationHandler(String variableNameString)
    {
      super();
      variableName = variableNameString;
    }

    public VariableStatus getCustomStatus()
    {
      // Both the status id and the localized text are chosen by the monitor's state.
      return new VariableStatus(isOnline() ? "vs_service_online" : "vs_service_offline", isOnline() ? Cres.get().getString("online") : Cres.get().getString("offline"));
    }

    private boolean isOnline()
    {
      // A missing monitor, or one whose state is still unknown, counts as offline.
      ServiceMonitor serviceMonitor = getServiceMonitors().get(variableName);
      if (serviceMonitor == null)
        return false;
      Boolean online = serviceMonitor.isOnline();
      if (online == null)
        return false;
      return online;
    }
  }

  @Override
  public void setupSynchronizationHandlers()
  {
    // Nothing is configured, so no handlers are installed.
    if (!isEnabled())
      return;
    for (VariableDefinition each : getDeviceContext().getVariableDefinitions())
    {
      String variableName = each.getName();
      // Prefix match selects this service's per-port variables, such as "genericTcp8080" for
      // prefix "genericTcp".
      if (!variableName.startsWith(getVariableName()))
        continue;
      getDeviceContext().setCustomSynchronizationHandler(variableName, new GenericSynchronizationHandler(variableName), true);
    }
  }
}
