/*
 * Installs the NetFlow collector into the server. install creates a global config context holding
 * one config variable, resolves the "netmanagement" context, and has NetFlowExtractor add the
 * netflow event and the query function there. It then registers repository builders for a per-user
 * event filter and a widget, starts the UDP collector if the config enables it, and adds the
 * createNetFlowView action to the admin widgets context. deinstall stops the collector before the
 * base deinstall runs. The manager and workingContext fields are set only during install.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.filter.EventFilterContext;
import com.renretec.linkserver.filter.EventFilterManager;
import com.renretec.linkserver.plugin.context.netflow.protocol.NetFlowPacket;
import com.renretec.linkserver.widget.Widget;
import com.renretec.linkserver.widget.WidgetManager;

import org.apache.log4j.Logger;

public class NetFlowContextPlugin extends AbstractContextPlugin {

  /**
   * Serves as the event name for the consumer, the extractor and the filter rule, and also as the
   * resource key for the plugin's own description.
   */
  public static final String E_NETFLOW = "netflow";
  
  private static final String V_CONFIG = "config";
  private static final String VF_CONFIG_ENABLED = "enabled";
  private static final String VF_CONFIG_PORT = "port";
  private static final String VF_CONFIG_TIMEOUT = "timeout";
  private static final String VF_CONFIG_BUFFER_SIZE = "bufferSize";
  private static final String VF_CONFIG_VIEWS = "views";
  /**
   * getConfigDataRecord reads this table as a single record through rec().
   */
  private static final TableFormat VFT_CONFIG = new TableFormat(1, 1);

  private static final String NETFLOW_FILTER_NAME = "neflowFilter";
  public static final String LOG = "ag.context.netflow";

  public static final String VOLUME_SOURCE_WIDGET = "netflowVolumeBySource";
  private static final String VOLUME_SOURCE_WIDGET_TEMPLATE_NAME = "netFlowVolumeBySource.xml";

  /**
   * Stays null unless the config enables the collector and the UdpManager is built, so deinstall
   * checks it first.
   */
  private UdpManager manager;
  private ServerContext workingContext;

  static {
    // Defaults: enabled true, port 2055, timeout 15000 with a period editor, buffer size 100 *
    // 1024 = 102400, and the predefined views table.
    VFT_CONFIG.addField(FieldFormat.create(VF_CONFIG_ENABLED, 'B', Lres.get().getString("netflowEnabled"), true));
    VFT_CONFIG.addField(FieldFormat.create(VF_CONFIG_PORT, 'I', Lres.get().getString("netflowPort"), 2055));
    VFT_CONFIG.addField(FieldFormat.create(VF_CONFIG_TIMEOUT, 'L', Lres.get().getString("netflowTimeout"), 15000L).setEditor("period"));
    VFT_CONFIG.addField(FieldFormat.create(VF_CONFIG_BUFFER_SIZE, 'I', Lres.get().getString("netflowBufferSize"), 100 * 1024));
    VFT_CONFIG.addField(FieldFormat.create(VF_CONFIG_VIEWS, 'T', Lres.get().getString("netflowViews"), NetFlowView.PREDEFINED_VIEWS));
  }

  public NetFlowContextPlugin() {
    super(Lres.get().getString(E_NETFLOW));
  }

  @Override
  public void install(ContextManager cm) throws ContextException, PluginException {
    CallerController callerController = LinkServer.getCallerController();

    VariableDefinition vd = new VariableDefinition(V_CONFIG, VFT_CONFIG, true, true, Lres.get().getString("netflowConfig"), "default");
    // This step must come before buildAndStartServerIfNeeded, because the config record is read
    // back from this global config context.
    createGlobalConfigContext(cm.getRoot(), new VariableDefinition[] { vd });

    // The working context must be resolved before the extractor and the consumer are created,
    // since both keep a reference to it.
    workingContext = (ServerContext) LinkServer.getContextManager().get("netmanagement", callerController);

    NetFlowExtractor extractor = new NetFlowExtractor(workingContext);
    extractor.createAndInstallEventDefinition();
    extractor.createFunction();
    buildAndAddEventFilter();
    buildAndStartServerIfNeeded();
    ServerActionDefinition createView = new NetFlowedLinkServerActionDefinition("createNetFlowView", CreateNetFlowView.class, this);
    createView.setDescription(Lres.get().getString("createView"));
    createView.setAcceptedContextTypes(new String[] { "*" });
    createView.setPermissions(ServerPermissionChecker.getManagerPermissions());
    ((ServerContext) LinkServer.getContextManager().get(ContextUtils.widgetsContextName("admin"),
        LinkServer.getCallerController())).addActionDefinition(createView);
    ensureVolumeBySourceWidgetExists();
  }

  /**
   * Registers a builder for the widgets context of every user (the "%" pattern). For each user,
   * build creates a widget whose template is imported from an XML resource. Because the anonymous
   * class lives in this package, the resource is found relative to this package. Import failures
   * become a ContextException.
   */
  private void ensureVolumeBySourceWidgetExists() {
    String pattern = ContextUtils.widgetsContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, VOLUME_SOURCE_WIDGET,
        Cres.get().getString("widget"), Lres.get().getString("volumeSourceWidget")) {

      @Override
      public void build(String username) throws ContextException {
        Widget widget = new Widget(getName(), getDescription());
        widget.setResourceBundle(Lres.class.getName());
        try {
          widget.setTemplate(WidgetExport.importWidget(this.getClass()
              .getResourceAsStream(VOLUME_SOURCE_WIDGET_TEMPLATE_NAME)));
        } catch(Exception ex) {
          throw new ContextException(ex);
        }
        WidgetManager.get().create(username, widget);
      }
    });
  }

  /**
   * Returns quietly when there is no config or the collector is disabled. A failure to build the
   * UdpManager aborts install with an exception, while a failure to start it is only logged, so
   * install still goes on.
   */
  private void buildAndStartServerIfNeeded() throws ContextException {
    DataRecord configData = getConfigDataRecord();
    if(configData == null || !configData.getBoolean(VF_CONFIG_ENABLED)) {
      return;
    }
    int port = configData.getInt(VF_CONFIG_PORT);
    long timeout = configData.getLong(VF_CONFIG_TIMEOUT);
    int bufferSize = configData.getInt(VF_CONFIG_BUFFER_SIZE);
    try {
      manager = new UdpManager(new NetFlowParser(), new AggreGateNetFlowConsumer(workingContext), port, timeout,
          bufferSize);
    } catch(Exception ex) {
      throw new ContextException("Unable to create UdpManager", ex);
    }
    try {
      manager.start();
    } catch(Exception ex) {
      getLogger().error("Unable to start Netflow collector", ex);
    }
  }

  public static Logger getLogger() {
    return Logger.getLogger(LOG);
  }

  /**
   * Returns null when the global config context does not exist. It also returns null, after
   * logging an error, when the config variable cannot be read.
   */
  public DataRecord getConfigDataRecord() throws ContextException {
    Context globalConfigContext = getGlobalConfigContext();
    
    if(globalConfigContext == null) {
      return null;
    }
    
    DataTable configDataTable = globalConfigContext.getVariable(V_CONFIG, LinkServer.getCallerController());
    if(configDataTable == null) {
      getLogger().error("Unable to get netflow config");
      return null;
    }
    return configDataTable.rec();
  }

  @Override
  public void deinstall(ContextManager cm) throws ContextException, PluginException {
    if(manager != null) {
      manager.stop();
    }
    super.deinstall(cm);
  }

  /**
   * Registers a per-user event filter builder. Each filter gets one rule that matches netflow
   * events from the "netmanagement" context.
   */
  private void buildAndAddEventFilter() {
    String pattern = ContextUtils.eventFiltersContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, NETFLOW_FILTER_NAME,
        Cres.get().getString("efEventFilter"), Lres.get().getString("netflowEvents")) {

      @Override
      public void build(String username) throws ContextException {
        EventFilterManager eventFilterManager = EventFilterManager.get();

        EventFilter filter = new EventFilter(getName(), getDescription());
        EventFilterContext fc = eventFilterManager.create(username, filter);

        EventFilterRule rule = new EventFilterRule(getDescription(), "netmanagement",
            E_NETFLOW);
        rule.setLevel(1);
        eventFilterManager.addRule(fc, rule);

        PrimaryVisibleFields pf = new PrimaryVisibleFields();

        // The standard context, event, data, level and acknowledgement columns are switched off.
        // The packet fields listed by NetFlowPacket are set below as additional visible fields.
        pf.setContext(false);
        pf.setEvent(false);
        pf.setData(false);
        pf.setLevel(false);
        pf.setAck(false);
        
        eventFilterManager.setPrimaryVisibleFields(fc, pf);

        eventFilterManager.setAdditionalVisibleFields(fc, NetFlowPacket.getAdditionalVisibleFields());
      }
    });
  }

  /**
   * Expects the config record to be present. Its caller, CreateNetFlowView, wraps any exception in
   * a ContextException.
   */
  public DataTable getViews() throws ContextException {
    return getConfigDataRecord().getDataTable(VF_CONFIG_VIEWS);
  }

}
