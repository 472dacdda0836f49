/*
 * Registers the SCADA plugin's per-user demo resources and its context actions.
 * install(ContextManager) adds builders to the repository for a virtual demo device, six demo
 * widgets loaded from XML files and grouped under "demoWidgets", a quick start widget, two
 * favourites and a quick start autorun action, then calls the superclass. install(ServerContext)
 * adds a "createHmi" action to widgets contexts and an OPC discovery action to devices contexts.
 * The OPC discovery stages are built once in a static block and shared by every devices context
 * that receives the action.
 */
package com.renretec.linkserver.plugin.context.scada;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.autorun.AutorunAction;
import com.renretec.linkserver.autorun.AutorunManager;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.favourite.Favourite;
import com.renretec.linkserver.favourite.FavouriteManager;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.discovery.ConstantValueStageDescription;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryActionDefinition;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryOptions;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.AddressesStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.DiscoveryStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.RangesStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.ResultsStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.SeedRoutersStage;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.ServicesSelectionStageDefinition;
import com.renretec.linkserver.plugin.context.scada.resource.ResourceClass;
import com.renretec.linkserver.widget.Widget;
import com.renretec.linkserver.widget.WidgetContext;
import com.renretec.linkserver.widget.WidgetManager;
import com.renretec.linkserver.widget.WidgetsContext;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ScadaContextPlugin extends AbstractContextPlugin implements ContextPlugin  {

	public static final String ID = "com.renretec.linkserver.plugin.context.scada";
	
	private static final String A_CREATE_HMI = "createHmi";
	/**
	 * The favourite's name is the action name itself, "createHmi".
	 */
	private static final String CREATE_HMI_FAVOURITE_NAME = A_CREATE_HMI;
	private static final String SCADA_FILTER_PLANT = "filterPlant";
	private static final String CHARTS_DEMO = "chartsDemo";
	private static final String COMPONENTS_DEMO = "componentsDemo";
	private static final String SVG_DEMO = "svgDemo";
	private static final String BINDINGS_DEMO = "bindingsDemo";
	private static final String SCRIPTS_DEMO = "scriptsDemo";
	private static final String FILTER_PLANT_WIDGET_RESOURCE_NAME = "filter_plant_widget.xml";
	private static final String CHARTS_WIDGET_RESOURCE_NAME = "charts_widget.xml";
	private static final String COMPONENTS_WIDGET_RESOURCE_NAME = "components_widget.xml";
	private static final String SVG_WIDGET_RESOURCE_NAME = "svg_widget.xml";
	private static final String BINDINGS_WIDGET_RESOURCE_NAME = "bindings_widget.xml";
	private static final String SCRIPTS_WIDGET_RESOURCE_NAME = "scripts_widget.xml";
	
	public static final String DEVICE_NAME = "demoVirtualDevice";
	
	public static final String VIRTUAL_DEVICE_PLUGIN = "com.renretec.linkserver.plugin.device.virtual";
	
	/**
	 * Anonymous subclass whose instance initializer turns on discovery of devices that fail ping.
	 */
	private static final DiscoveryOptions DISCOVERY_OPTIONS = new DiscoveryOptions() {
		
		{
			setDiscoverPingFailedDevices(true);
		}
	};
	
	/**
	 * Mutable public list, filled in the static block below in stage order from service selection
	 * to results.
	 */
	public static final List<StageDefinition> OPC_STAGE_DEFINITIONS = new LinkedList<>();

	public static final DiscoveryStageDescription OPC_DISCOVERY_STAGE_DEFINITION;
	
	public static final ResultsStageDescription OPC_RESULTS_STAGE_DEFINITION;
	
	static {
		// Service selection for this discovery is limited to the single "opc" service.
		ServicesSelectionStageDefinition selectionStageDescription = 
				new ServicesSelectionStageDefinition(
						com.renretec.linkserver.plugin.context.discovery.Lres.get().getString("servicesSelectionAndSetup"), 
						Collections.singletonList("opc"));
					
		// Constant stage whose value is null.
		AbstractStageDefinition<SeedRoutersStage> seedRoutersStageDescription = 
					new ConstantValueStageDescription<SeedRoutersStage>(
							com.renretec.linkserver.plugin.context.discovery.Lres.get().getString("seedRouterAddresses"), 
							null);
					
		// The ranges stage is built on the seed routers stage, and the addresses stage below on
		// the ranges stage, so each stage is given the one created just before it.
		RangesStageDescription rangesStageDescription = 
				new RangesStageDescription(
						com.renretec.linkserver.plugin.context.discovery.Lres.get().getString("ipRanges"), 
						seedRoutersStageDescription);
			
		AddressesStageDescription addressesStageDescription = 
				new AddressesStageDescription(
						com.renretec.linkserver.plugin.context.discovery.Lres.get().getString("ipAddressesAndHostNames"), 
						rangesStageDescription);
						
		AbstractStageDefinition<ProcessStage<DiscoveryOptions>> optionsStageDescription = 
				new ConstantValueStageDescription<ProcessStage<DiscoveryOptions>>(
						com.renretec.linkserver.plugin.context.discovery.Lres.get().getString("discoveryOptions"), DISCOVERY_OPTIONS);
					
		// Discovery combines the addresses, the OPC-only service selection and the constant
		// options.
		OPC_DISCOVERY_STAGE_DEFINITION = 
				new DiscoveryStageDescription(			
						com.renretec.linkserver.plugin.context.discovery.Lres.get().getString("discovery"), 
						addressesStageDescription,
						selectionStageDescription,
						optionsStageDescription);
								
		// The results stage is given both the discovery stage and the options stage.
		OPC_RESULTS_STAGE_DEFINITION = 
				new ResultsStageDescription(
						com.renretec.linkserver.plugin.context.discovery.Lres.get().getString("discoveryResults"), 
						OPC_DISCOVERY_STAGE_DEFINITION, 
						optionsStageDescription);
		
		// All seven stages go into the list, including the discovery and results stages that are
		// also held in their own fields.
		OPC_STAGE_DEFINITIONS.add(selectionStageDescription);
		OPC_STAGE_DEFINITIONS.add(seedRoutersStageDescription);
		OPC_STAGE_DEFINITIONS.add(rangesStageDescription);
		OPC_STAGE_DEFINITIONS.add(addressesStageDescription);
		OPC_STAGE_DEFINITIONS.add(optionsStageDescription);
		OPC_STAGE_DEFINITIONS.add(OPC_DISCOVERY_STAGE_DEFINITION);
		OPC_STAGE_DEFINITIONS.add(OPC_RESULTS_STAGE_DEFINITION);
	}

	private static void createAutorunActions() {
		// The "%" in the pattern makes the builder apply to every user's autorun actions context.
		String pattern = ContextUtils.autorunActionsContextName("%");
		RepositoryManager.get().add(new DefaultResourceBuilder(pattern, "scadaQuickStart", Lsres.get().getString("autorunAutorunAction"), Lres.get().getString("quickStart")) {
			@Override
			public void build(String username) throws ContextException {
				AutorunManager autorunManager = AutorunManager.get();
				// Targets the widget named "scadaQuickStart", the same name
				// ScadaQuickStartWidgetBuilder gives its widget, and runs its "launch" action at
				// window location 0,0.
				AutorunAction autorunAction = new AutorunAction(getName(), getDescription(), 
						ContextUtils.widgetContextName(username, "scadaQuickStart"), 
						"launch");
				autorunAction.addExecutionParameter("location", new WindowLocation(0, 0).toDataTable());
				autorunManager.create(username, autorunAction);
			}
		});
	}
	
	/**
	 * Shared by every WidgetBuilder; addToGroup creates it per user only when that user's widgets
	 * context lacks a group of this name.
	 */
	private static Group demoWidgetsGroup = new Group("demoWidgets", Lres.get().getString("demoWidgets"), true);
	
	public ScadaContextPlugin() {
		super(Lres.get().getString("scada"));
	}
	
	@Override
	public void install(ContextManager contextManager) throws ContextException, PluginException {
		// These calls only register builders; each builder's build(username) creates its resource
		// for one user.
		RepositoryManager.get().add(virtualDeviceBuilder());
		RepositoryManager.get().add(scadaFilterPlantBuilder());
		RepositoryManager.get().add(chartsDemoBuilder());
		RepositoryManager.get().add(componentsDemoBuilder());
		RepositoryManager.get().add(bindingsDemoBuilder());
		RepositoryManager.get().add(scriptsDemoBuilder());
		RepositoryManager.get().add(svgDemoBuilder());
		RepositoryManager.get().add(new ScadaQuickStartWidgetBuilder());
		installFavourites();

		createAutorunActions();
		
		// The superclass install runs after all builders and favourites are registered.
		super.install(contextManager);
	}
	
	@Override
	public void install(ServerContext context) throws ContextException, PluginException {
		if (context instanceof WidgetsContext) {
			// Registered for widgets contexts only; it accepts every context type and needs
			// manager permissions.
			ServerActionDefinition createHmi = new ServerActionDefinition(A_CREATE_HMI, CreateHMIAction.class); 
			createHmi.setDescription(Lres.get().getString("createHMI"));
			createHmi.setAcceptedContextTypes(new String[] {"*"});
			createHmi.setPermissions(ServerPermissionChecker.getManagerPermissions());
			context.addActionDefinition(createHmi);
		}
		
		if (context instanceof DevicesContext) {
			// The StageHolder takes the shared stage list and names the discovery and results
			// stages; running the action needs admin permissions.
			context.addActionDefinition(
					new DiscoveryActionDefinition(
							"opcDiscovery", 
							Lres.get().getString("opcDiscovery"), 
							new StageHolder(OPC_STAGE_DEFINITIONS, OPC_DISCOVERY_STAGE_DEFINITION, OPC_RESULTS_STAGE_DEFINITION),
							"cm_discover", 
							100, 
							ServerPermissionChecker.getAdminPermissions(),
							true));
		}
		
		super.install(context);
	}
	
	private DefaultResourceBuilder scadaFilterPlantBuilder() {
		return new WidgetBuilder(SCADA_FILTER_PLANT, Lres.get().getString("scadaFilterPlant"), FILTER_PLANT_WIDGET_RESOURCE_NAME);
	}

	private DefaultResourceBuilder bindingsDemoBuilder() {
		return new WidgetBuilder(BINDINGS_DEMO, Lres.get().getString("bindingsDemo"), BINDINGS_WIDGET_RESOURCE_NAME);
	}

	private DefaultResourceBuilder scriptsDemoBuilder() {
		return new WidgetBuilder(SCRIPTS_DEMO, Lres.get().getString("scriptsDemo"), SCRIPTS_WIDGET_RESOURCE_NAME);
	}

	private DefaultResourceBuilder chartsDemoBuilder() {
		return new WidgetBuilder(CHARTS_DEMO, Lres.get().getString("chartsDemo"), CHARTS_WIDGET_RESOURCE_NAME);
	}

	private DefaultResourceBuilder componentsDemoBuilder() {
		return new WidgetBuilder(COMPONENTS_DEMO, Lres.get().getString("componentsDemo"), COMPONENTS_WIDGET_RESOURCE_NAME);
	}

	private DefaultResourceBuilder svgDemoBuilder() {
		return new WidgetBuilder(SVG_DEMO, Lres.get().getString("svgDemo"), SVG_WIDGET_RESOURCE_NAME);
	}
	
	private DefaultResourceBuilder virtualDeviceBuilder() {
		String devicesPattern = ContextUtils.devicesContextName("%");
		return new DefaultResourceBuilder(devicesPattern, DEVICE_NAME, Cres.get().getString("device"), Lres.get().getString("demoVirtualDevice")) {

			@Override
			public void build(String username) throws ContextException {
				// The device is created through the virtual device plugin, named DEVICE_NAME and
				// described from this plugin's resources.
				LinkServer.getDeviceManager().create(username, getName(), getDescription(), VIRTUAL_DEVICE_PLUGIN); 
				
			}
			
		};
	}

	private void installFavourites() {
		String pattern = ContextUtils.favouritesContextName("%");
		RepositoryManager.get().add(new DefaultResourceBuilder(pattern, SCADA_FILTER_PLANT, Lsres.get().getString("favFavourite"), Lres.get().getString("scadaFilterPlant")) {
			@Override
			public void build(String username) throws ContextException {
				// The favourite points at the filter plant widget by reusing this builder's name,
				// which equals the widget builder's name SCADA_FILTER_PLANT.
				String widgetContextPath = ContextUtils.widgetContextName(username, getName());
				WindowLocation location = new WindowLocation(1);
				FavouriteManager favouriteManager = FavouriteManager.get();
				Favourite fav = new Favourite(SCADA_FILTER_PLANT, getDescription(), widgetContextPath, "launch");
				fav.addExecutionParameter("location", location.toDataTable());
				favouriteManager.create(username, fav);
			}
		});
		
		RepositoryManager.get().add(new DefaultResourceBuilder(pattern, CREATE_HMI_FAVOURITE_NAME, Lsres.get().getString("favFavourite"), Lres.get().getString("createHMI")) {
			@Override
			public void build(String username) throws ContextException {
				FavouriteManager favouriteManager = FavouriteManager.get();
				// Targets the user's widgets context, where install(ServerContext) defines the
				// "createHmi" action that this favourite runs.
				String mask = ContextUtils.widgetsContextName(username);
				Favourite fav = new Favourite(getName(), getDescription(), mask, A_CREATE_HMI);
				favouriteManager.create(username, fav);
			}
		});
	}

	/**
	 * Builds one demo widget in every user's widgets context from an XML template file found next
	 * to ResourceClass, then adds it to that user's demo widgets group.
	 */
	private static class WidgetBuilder extends DefaultResourceBuilder {
		private final String widgetResourceName;

		public WidgetBuilder(String name, String description, String widgetResourceName) {
			super(ContextUtils.widgetsContextName("%"), name, Cres.get().getString("widget"), description);
			this.widgetResourceName = widgetResourceName;
		}

		@Override
		public void build(String username) throws ContextException {
			try {
				Widget widget = new Widget(getName(), getDescription());
				// The template text is read from the resource named in the constructor and set
				// unchanged.
				widget.setTemplate(new String(Util.readStream(ResourceClass.class.getResourceAsStream(widgetResourceName))));
				widget.setType(1);
				WidgetContext widgetContext = WidgetManager.get().create(username, widget);
				
				addToGroup(username, widgetContext);
			}
			catch (IOException ex) {
				// Read failures are rethrown as ContextException with the original message and
				// cause.
				throw new ContextException(ex.getMessage(), ex);
			}			
		}

		private void addToGroup(String username, WidgetContext context) throws ContextException {
			GroupManager groupManager = GroupManager.get();
			
			WidgetManager widgetManager = WidgetManager.get();
			WidgetsContext widgetsContext = widgetManager.getWidgetsContext(username);

			GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
			// Looks up the group by name inside the user's widget groups; the first demo widget
			// built for a user creates it, and later ones join the same group.
			DefaultGroupContext gc = groupManager.getGroupContext(widgetGroupsContext, demoWidgetsGroup.getName());
			if (gc == null) {
				gc = groupManager.create(widgetGroupsContext, demoWidgetsGroup);
			}
			groupManager.addMember(gc, context.getPath());
		}
	}


}
