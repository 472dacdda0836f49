// Stand-in for the host server's device context: keeps the driver's variables with their last synchronized values, runs synchronizations and the device's own periodic ones.
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.device.sync.NormalSynchronizationHandler;
import com.renretec.linkserver.user.UserContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DefaultDeviceContext extends BaseServerContext implements DeviceContext {
  private static final Logger LOG = Logger.getLogger("ag.device");
  public static final String V_STATUS = "status";
  private static final long TICK = 1000;
  private static final int MAX_SAMPLES = 1000;
  private static final String STATUS_ERROR = "error";

  private static final TableFormat VFT_STATUS = new TableFormat(1, 1);

  static {
    VFT_STATUS.addField(FieldFormat.create("online", 'B', "Online"));
    VFT_STATUS.addField(FieldFormat.create("status", 'S', "Status").setNullable(true));
    VFT_STATUS.addField(FieldFormat.create("lastSynchronization", 'D', "Last synchronization").setNullable(true));
  }

  private final DeviceDriver driver;
  private String deviceType;
  private long defaultSynchronizationPeriod = 24 * 60 * 60 * 1000L;
  private final Map<String, SettingSynchronizationOptions> synchronizationOptions = new HashMap<String, SettingSynchronizationOptions>();
  private final Map<String, NormalSynchronizationHandler> handlers = new HashMap<String, NormalSynchronizationHandler>();
  private final Map<String, VariableDefinition> deviceVariables = new LinkedHashMap<String, VariableDefinition>();
  private final Map<String, DataTable> deviceValues = new HashMap<String, DataTable>();
  private final Map<String, VariableStatus> variableStatuses = new HashMap<String, VariableStatus>();
  private final Map<String, Long> lastReads = new HashMap<String, Long>();
  private final Map<String, List<Object[]>> statistics = new HashMap<String, List<Object[]>>();
  private volatile boolean online;
  private volatile String status;
  private volatile Date lastSynchronization;
  private volatile boolean definitionsOutdated = true;
  private ScheduledExecutorService scheduler;

  public DefaultDeviceContext(String name, DeviceDriver driver) {
    super(name, name);
    this.driver = driver;
  }

  /**
   * A device of the user, outside the context tree until it is added to one.
   */
  public DefaultDeviceContext(DeviceDriver driver, UserContext owner, String name) {
    this(name, driver);
  }

  /**
   * Sets the device up with the context manager when it is not in the server's tree.
   */
  public void setup(ContextManager contextManager) throws ContextException {
    if(getContextManager() == null) {
      setContextManager(contextManager);
    }
    setup();
  }

  @Override
  public DeviceDriver getDriver() {
    return driver;
  }

  /**
   * Adds the status variable and lets the driver add its settings, events and actions.
   */
  public void setup() throws ContextException {
    VariableDefinition vd = new VariableDefinition(V_STATUS, VFT_STATUS, true, false, "Device status", "status");
    vd.setGetter((con, def, caller, request) -> new DataRecord(VFT_STATUS, online, status, lastSynchronization).wrap());
    addVariableDefinition(vd);
    driver.setupDeviceContext(this);
  }

  @Override
  public String getAddress() {
    try {
      DataRecord rec = getVariable("connectionProperties", getContextManager().getCallerController()).rec();
      return rec == null ? null : rec.getString("address");
    } catch(ContextException ex) {
      return null;
    }
  }

  @Override
  public void setDeviceType(String type) {
    deviceType = type;
  }

  @Override
  public void setDefaultSynchronizationPeriod(long period) {
    defaultSynchronizationPeriod = period;
  }

  @Override
  public synchronized void setDefaultSynchronizationOptions(String variable, SettingSynchronizationOptions options) {
    synchronizationOptions.put(variable, options);
  }

  /**
   * With keepExisting, options already given for the variable stay.
   */
  @Override
  public synchronized void setDefaultSynchronizationOptions(String variable, boolean keepExisting, SettingSynchronizationOptions options) {
    if(!keepExisting || !synchronizationOptions.containsKey(variable)) {
      synchronizationOptions.put(variable, options);
    }
  }

  public synchronized long getSynchronizationPeriod(String variable) {
    SettingSynchronizationOptions options = synchronizationOptions.get(variable);
    return options != null ? options.getSynchronizationPeriod() : defaultSynchronizationPeriod;
  }

  @Override
  public synchronized void setCustomSynchronizationHandler(String variable, NormalSynchronizationHandler handler, boolean replace) {
    if(replace || !handlers.containsKey(variable)) {
      handlers.put(variable, handler);
    }
  }

  public void setOnline(boolean online) {
    this.online = online;
  }

  public boolean isOnline() {
    return online;
  }

  public String getStatus() {
    return status;
  }

  /**
   * The samples [time, value] taken for the statistics channel, oldest first.
   */
  public synchronized List<Object[]> getStatistics(String channel) {
    List<Object[]> samples = statistics.get(channel);
    return samples == null ? new LinkedList<Object[]>() : new ArrayList<Object[]>(samples);
  }

  /**
   * A variable read from the device gives its last synchronized value.
   */
  @Override
  protected DataTable getVariableImpl(VariableDefinition def, CallerController caller) throws ContextException {
    synchronized(this) {
      if(deviceVariables.containsKey(def.getName())) {
        DataTable value = deviceValues.get(def.getName());
        return value != null ? value.clone() : new DataTable(def.getFormat(), true);
      }
    }
    return super.getVariableImpl(def, caller);
  }

  /**
   * A stored device variable is written to the device; a stored setting is handed to the driver,
   * and the variable definitions are read again in the next synchronization.
   */
  @Override
  protected void variableUpdated(String variable) throws ContextException {
    VariableDefinition deviceVariable;
    synchronized(this) {
      deviceVariable = deviceVariables.get(variable);
    }
    if(deviceVariable != null) {
      DataTable value = super.getVariableImpl(deviceVariable, null);
      try {
        driver.writeVariableValue(deviceVariable, value, getVariableImpl(deviceVariable, null));
      } catch(Exception ex) {
        throw new ContextException("Error writing " + variable + ": " + ex.getMessage(), ex);
      }
      synchronized(this) {
        deviceValues.put(variable, value);
      }
      return;
    }
    driver.accessSettingUpdated(variable);
    definitionsOutdated = true;
  }

  /**
   * One synchronization as the server runs it: asks the driver whether to go on, starts, reads the
   * assets and the variable definitions, reads each readable variable that is due (all in a full
   * synchronization), finishes, then takes the statuses.
   */
  public synchronized void synchronize(SynchronizationParameters parameters) throws ContextException {
    try {
      if(!driver.shouldSynchronize(parameters)) {
        return;
      }
      driver.startSynchronization();
      try {
        List<DeviceAssetDefinition> assets = driver.isUsesAssets() ? driver.readAssets() : null;
        List<VariableDefinition> definitions = assets != null ? driver.readVariableDefinitions(assets) : driver.readVariableDefinitions();
        updateDeviceVariables(definitions);
        for(VariableDefinition vd : definitions) {
          if(vd.isReadable() && (parameters.includes(vd.getName()) || !lastReads.containsKey(vd.getName()))) {
            readVariable(vd);
          }
        }
      } finally {
        driver.finishSynchronization();
      }
      for(Map.Entry<String, NormalSynchronizationHandler> entry : handlers.entrySet()) {
        VariableStatus custom = deviceVariables.containsKey(entry.getKey()) ? entry.getValue().getCustomStatus() : null;
        if(custom != null && !readFailed(entry.getKey())) {
          variableStatuses.put(entry.getKey(), custom);
        }
      }
      List<String> problems = new LinkedList<String>();
      String driverStatus = driver.getStatus();
      if(driverStatus != null && !driverStatus.isEmpty()) {
        problems.add(driverStatus);
      }
      // A variable whose last read threw keeps its error, and the device does not count as online
      for(String variable : deviceVariables.keySet()) {
        if(readFailed(variable)) {
          online = false;
          problems.add(variable + ": " + variableStatuses.get(variable).getComment());
        }
      }
      status = String.join(", ", problems);
    } catch(ContextException ex) {
      status = ex.getMessage();
      throw ex;
    } catch(Exception ex) {
      status = ex.getMessage();
      throw new ContextException(ex.getMessage(), ex);
    } finally {
      lastSynchronization = new Date();
    }
  }

  private void updateDeviceVariables(List<VariableDefinition> definitions) {
    Set<String> names = new HashSet<String>();
    for(VariableDefinition vd : definitions) {
      names.add(vd.getName());
      deviceVariables.put(vd.getName(), vd);
      addVariableDefinition(vd);
    }
    for(String old : new ArrayList<String>(deviceVariables.keySet())) {
      if(!names.contains(old)) {
        deviceVariables.remove(old);
        deviceValues.remove(old);
        variableStatuses.remove(old);
        lastReads.remove(old);
        removeVariableDefinition(old);
      }
    }
  }

  private void readVariable(VariableDefinition vd) {
    lastReads.put(vd.getName(), System.currentTimeMillis());
    try {
      DataTable value = driver.readVariableValue(vd);
      deviceValues.put(vd.getName(), value);
      variableStatuses.put(vd.getName(), new VariableStatus("ok", null));
      for(DeviceManager.StatisticsChannel channel : LinkServer.getDeviceManager().getStatisticsChannels()) {
        if(channel.getVariable().equals(vd.getName())) {
          List<Object[]> samples = statistics.computeIfAbsent(channel.getName(), k -> new LinkedList<Object[]>());
          samples.add(new Object[] { new Date(), channel.getProperties().evaluate(value) });
          if(samples.size() > MAX_SAMPLES) {
            samples.remove(0);
          }
        }
      }
    } catch(Exception ex) {
      LOG.warn("Error reading " + vd.getName() + " of " + getPath() + ": " + ex);
      variableStatuses.put(vd.getName(), new VariableStatus(STATUS_ERROR, ex.getMessage() != null ? ex.getMessage() : ex.toString()));
    }
  }

  private boolean readFailed(String variable) {
    VariableStatus vs = variableStatuses.get(variable);
    return vs != null && STATUS_ERROR.equals(vs.getStatus());
  }

  /**
   * Starts the device's own synchronization: each second, the variables whose period from their
   * synchronization options has passed are read, and the definitions again after a setting changed.
   */
  public synchronized void start() {
    if(scheduler != null) {
      return;
    }
    scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "sync " + getPath());
      t.setDaemon(true);
      return t;
    });
    scheduler.scheduleWithFixedDelay(this::synchronizeDue, TICK, TICK, TimeUnit.MILLISECONDS);
  }

  public synchronized void stop() {
    if(scheduler != null) {
      scheduler.shutdownNow();
      scheduler = null;
    }
  }

  private void synchronizeDue() {
    Set<String> due = new HashSet<String>();
    long now = System.currentTimeMillis();
    synchronized(this) {
      for(String variable : deviceVariables.keySet()) {
        Long last = lastReads.get(variable);
        if(last == null || now - last >= getSynchronizationPeriod(variable)) {
          due.add(variable);
        }
      }
    }
    if(due.isEmpty() && !definitionsOutdated) {
      return;
    }
    definitionsOutdated = false;
    try {
      synchronize(new SynchronizationParameters(false, due));
    } catch(Exception ex) {
      LOG.debug("Synchronization of " + getPath() + " failed", ex);
    }
  }

  /**
   * The text the console prints after a synchronization: each device variable with its value and
   * status, then the device's online flag and status.
   */
  public synchronized String describe() throws ContextException {
    StringBuilder sb = new StringBuilder();
    for(VariableDefinition vd : deviceVariables.values()) {
      sb.append(vd.getName()).append(" = ").append(getVariable(vd.getName(), null)).append("  [").append(variableStatuses.get(vd.getName())).append("]\n");
    }
    return sb.append("online: ").append(online).append("; status: ").append(status == null || status.isEmpty() ? "ok" : status).toString();
  }
}
