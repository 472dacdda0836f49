/*
 * Manages an IP network host as a set of services, one per definition in
 * ServiceDefinitionRepository, which setupDeviceContext creates and stores in the services list
 * that the other methods walk. Reads, writes, function calls, assets and variable definitions are
 * passed to those services in list order. Reads try every service in normal mode and then in
 * fallback mode, and writes stop at the first service that accepts the value. A synchronization
 * runs shouldSynchronize, then startSynchronization, then finishSynchronization; each forwards to
 * every service, and the last sets the context's online flag. The host address is read from the
 * "address" field of the "connectionProperties" variable.
 */
package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.client.DataTableEditorHelper;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.services.ServiceDefinitionRepository;
import com.renretec.linkserver.plugin.device.ip.ssh.RemoteExecutor;
import com.renretec.linkserver.plugin.device.snmp.SnmpService;
import com.renretec.linkserver.spc.StatisticsChannelProperties;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IpHostDeviceDriver extends AbstractDeviceDriver
{
	public static final String ID = "com.renretec.linkserver.plugin.device.ip";
	public static final String LOG = "ag.device.ip";
	public static final int DEFAULT_DISCOVERY_TIMEOUT = 1000;
	public static final String V_CONFIG = "config";
	public static final String DEVICE_TYPE = "ip";
	
	public static final String VF_RESULT_SUCCESSFUL = "successful";
	
	public static final String A_OPEN_IN_BROWSER = "openInBrowser";
	
	/**
	 * Format of the connection settings, with one string field "address" that holds an IP address
	 * or host name. It is passed to the superclass constructor, backs the "connectionProperties"
	 * variable, and getAddress reads it back.
	 */
	public static final TableFormat VFT_ADDRESS = new TableFormat(1, 1);
	
	static
	{
		FieldFormat ff = FieldFormat.create("<" + "address" + ">" + "<S>" + "<D="
				+ Cres.get().getString("ipOrHost") + ">");
		VFT_ADDRESS.addField(ff);
	}
	
	/**
	 * Format of the "services" variable: a "device" field holding the context path, then one field
	 * per service definition in repository order. servicesGetter adds values in that same order,
	 * so each value lands in its own service's field.
	 */
	private static final TableFormat VFT_SERVICES = new TableFormat(1, 1);
	
	static
	{
		VFT_SERVICES.addField("<device><S>" + "<D=" + Cres.get().getString("device") + ">" + "<E=" + "context"
				+ ">");
		
		// One color field per known service, showing its state
		for (final ServiceDefinition sd : ServiceDefinitionRepository.getServiceDefinitions())
		{
			// The field is named after the service definition and receives one of the Color
			// constants below from servicesGetter.
			final FieldFormat ff = FieldFormat.create(sd.getName(), 'C', sd.getDescription());
			ff.setEditor("box");
			VFT_SERVICES.addField(ff);
		}
		
	}
	
	/**
	 * Record format of the "outage" event: service name, start time, duration as a long, and a
	 * reason.
	 */
	public static final TableFormat EFT_OUTAGE = new TableFormat(1, 1);
	
	static
	{
		EFT_OUTAGE.addField("<service><S>" + "<D=" + Cres.get().getString("service") + ">");
		EFT_OUTAGE.addField("<start><D>" + "<D=" + Lres.get().getString("startTime") + ">");
		EFT_OUTAGE.addField("<duration><L>" + "<D=" + Lres.get().getString("duration") + ">");
		EFT_OUTAGE.addField("<reason><S>" + "<F=N>" + "<D=" + Cres.get().getString("reason") + ">");
	}
	
	/**
	 * Colors that servicesGetter picks from: disabled service, enabled but offline, and enabled
	 * and online.
	 */
	public static final Color COLOR_DISABLED = DataTableEditorHelper.ROW_BACKGROUND_COLOR1;
	public static final Color COLOR_OFFLINE = new Color(208, 69, 69);
	public static final Color COLOR_ONLINE = new Color(85, 177, 65);
	
	/**
	 * Filled by setupDeviceContext in repository order. Before that it is empty, so isOnline
	 * returns false, getService returns null and readVariableValue throws after both passes.
	 */
	private final List<Service> services = new LinkedList<Service>();
	
	public IpHostDeviceDriver()
	{
		super(Lres.get().getString("ipNetworkHost"), Lres.get().getString("ipNetworkHostProtocol"), VFT_ADDRESS);
		setIndex(200);
	}
	
	@Override
	protected void doStart() throws Exception
	{
		super.doStart();
	}
	
	/**
	 * Installs RemoteExecutor with the server's context manager and caller controller. It then
	 * registers a statistics channel keyed by VF_RESULT_SUCCESSFUL under "ping", whose expression
	 * is a reference to that same field.
	 */
	public void globalInit(final Context rootContext) throws PluginException
	{
		RemoteExecutor.install(LinkServer.getContextManager(), LinkServer.getCallerController());
		
		final StatisticsChannelProperties channel =
				new StatisticsChannelProperties(new Expression(new Reference(VF_RESULT_SUCCESSFUL)));
		LinkServer.getDeviceManager().setStatisticsChannel(VF_RESULT_SUCCESSFUL, "ping", channel, false);
	}
	
	/**
	 * Services are created first because getSnmpService and the handler setup at the end both look
	 * them up. The handlers are set up only after all variable definitions and default
	 * synchronization options have been added to the context.
	 */
	@Override
	public void setupDeviceContext(final DeviceContext deviceContext) throws ContextException
	{
		super.setupDeviceContext(deviceContext);
		
		for (final ServiceDefinition sd : ServiceDefinitionRepository.getServiceDefinitions())
		{
			services.add(sd.createService(getDeviceContext()));
		}
		
		// getSnmpService finds the service named "snmp" among those just created, so this call
		// must come after the loop above.
		getSnmpService().setPlugin(this);
		
		// 86400000 ms is 24 hours.
		deviceContext.setDefaultSynchronizationPeriod(86400000L);
		
		VariableDefinition vd =
				new VariableDefinition("connectionProperties", VFT_ADDRESS, true, true, Lres.get().getString("hostAddress"),
						"access");
		vd.setIconId("var_connection");
		// Only managers may write the host address.
		vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
		vd.setHelpId("ls_drivers_ip_host");
		deviceContext.addVariableDefinition(vd);
		
		for (final ServiceDefinition sd : ServiceDefinitionRepository.getServiceDefinitions())
		{
			deviceContext.addVariableDefinition(sd.createSettingsVariableDefinition());
		}
		
		// This variable has no stored value; servicesGetter rebuilds it from the live service
		// states on each read.
		vd = new VariableDefinition("services", VFT_SERVICES, true, false, null);
		vd.setGetter(servicesGetter);
		deviceContext.addVariableDefinition(vd);
		
		deviceContext.addEventDefinition(new EventDefinition("outage", EFT_OUTAGE, Lres.get().getString(
				"serviceOutage"), "default"));
		
		final ServerActionDefinition browse = new ServerActionDefinition(A_OPEN_IN_BROWSER, Lres.get().getString(
				"openInBrowser"), BrowseHostAction.class);
		browse.setIndex(-200);
		deviceContext.addActionDefinition(browse);
		
		for (final ServiceDefinition<Service> eachServiceDefinition : ServiceDefinitionRepository
				.getServiceDefinitions())
		{
			for (final Map.Entry<String, SettingSynchronizationOptions> entry : eachServiceDefinition
					.getDefaultSynchronizationOptions().entrySet())
			{
				deviceContext.setDefaultSynchronizationOptions(entry.getKey(), entry.getValue());
			}
		}
		
		for (final Service eachService : services)
		{
			eachService.setupSynchronizationHandlers();
		}
		
		deviceContext.setDeviceType(DEVICE_TYPE);
	}
	
	@Override
	public void accessSettingUpdated(final String name)
	{
		for (final Service service : getServices())
		{
			service.accessSettingUpdated(name);
		}
	}
	
	/**
	 * Every service receives the parameters before the address check, so they have them even when
	 * this method returns false or throws. With an empty or null address, a full synchronization
	 * throws and a partial one returns false, which skips it.
	 */
	public boolean shouldSynchronize(final SynchronizationParameters parameters) throws ContextException
	{
		for (final Service service : services)
		{
			service.setNextSynchronizationParameters(parameters);
		}
		
		final String address = getAddress();
		final boolean hasAddress = address != null && address.length() > 0;
		
		// A full synchronization without an address is an error
		if (!hasAddress && parameters.isFull())
		{
			throw new ContextException(Lres.get().getString("addressNotSpecified"));
		}
		
		return hasAddress;
	}
	
	@Override
	public void startSynchronization() throws DeviceException
	{
		for (final Service service : services)
		{
			service.startSynchronization();
		}
		super.startSynchronization();
	}
	
	/**
	 * Assets are always used (isUsesAssets returns true), so only the overload that takes asset
	 * definitions is supported.
	 */
	public List<FunctionDefinition> readFunctionDefinitions()
	{
		throw new UnsupportedOperationException("IpHostDeviceDriver uses assets and does not support"
				+ " readFunctionDefinitions without parameters");
	}
	
	/**
	 * Concatenates the function definitions of all services in list order.
	 */
	public List<FunctionDefinition> readFunctionDefinitions(final List<DeviceAssetDefinition> assetDefinitions)
	{
		final List<FunctionDefinition> functionDefinitions = new LinkedList<>();
		for(Service eachService : getServices())
		{
			try
			{
				// A service that fails is logged and skipped, and the result holds the definitions
				// from the remaining services.
				functionDefinitions.addAll(eachService.readFunctionDefinitions(assetDefinitions));
			}
			catch(ContextException | DeviceException | DisconnectionException e)
			{
				Logger.getLogger(LOG).warn("Exception while reading function definitions from service " + eachService.getName(), e);
			}
		}
			
		return functionDefinitions;
	}

	/**
	 * Example: if no service returns a value in normal mode but the second service returns one in
	 * fallback mode, the second pass returns it. If both passes give null, a ContextException
	 * names the variable and the address.
	 */
	@Override
	public DataTable readVariableValue(final VariableDefinition vd) throws ContextException
	{
		final String address = getAddress();
		
		if (address == null || address.length() == 0)
		{
			throw new IllegalStateException("Host address is not specified in device settings");
		}
		
		// Try all services normally first, then in fallback mode
		final List<Boolean> fallbackVariants = Arrays.asList(new Boolean[] { false, true });
		
		for (final Boolean fallback : fallbackVariants)
		{
			final DataTable result = readVariableValue(vd, fallback);
			
			if (result != null)
			{
				return result;
			}
		}
		
		throw new ContextException("No service can read variable: " + vd + " on " + getAddress());
	}
	
	/**
	 * Each exception from a service is discarded and counted as "no value", so the next service is
	 * tried. Returns the first non-null value, or null if no service returns one.
	 */
	private DataTable readVariableValue(final VariableDefinition vd, final boolean fallback)
	{
		for (final Service service : services)
		{
			DataTable value = null;
			try
			{
				value = service.readVariableValue(vd, fallback);
			}
			catch (final ContextException e)
			{
			}
			catch (final DeviceException e)
			{
			}
			catch (final DisconnectionException e)
			{
			}
			if (value != null)
			{
				return value;
			}
		}
		
		return null;
	}
	
	/**
	 * The services finish after the superclass. The online flag is set last, so it reflects their
	 * states once they have finished.
	 */
	@Override
	public void finishSynchronization() throws DeviceException
	{
		super.finishSynchronization();
		
		for (final Service service : services)
		{
			service.finishSynchronization();
		}
		
		((DefaultDeviceContext) getDeviceContext()).setOnline(isOnline());
	}
	
	/**
	 * Reads the "address" field of the first record of "connectionProperties" as the context
	 * manager's caller. A ContextException is rethrown unchecked, so callers such as
	 * readVariableValue and shouldSynchronize do not declare it.
	 */
	public String getAddress()
	{
		try
		{
			return getDeviceContext()
					.getVariable("connectionProperties", getDeviceContext().getContextManager().getCallerController()).rec()
					.getString("address");
		}
		catch (final ContextException ex)
		{
			throw new ContextRuntimeException(ex);
		}
	}
	
	public List<Service> getServices()
	{
		return services;
	}
	
	/**
	 * Linear search by definition name; returns null when no service matches.
	 */
	public Service getService(final String name)
	{
		for (final Service each : services)
		{
			if (each.getDefinition().getName().equals(name))
			{
				return each;
			}
		}
		
		return null;
	}
	
	/**
	 * The host is connectionless, so the framework is told not to manage connections, and
	 * isConnected is unsupported.
	 */
	public boolean isUsesConnections()
	{
		return false;
	}
	
	public boolean isConnected()
	{
		throw new UnsupportedOperationException(
										"The Network Device Driver is connectionless and does not support 'isConnected' check");
	}
	
	/**
	 * Each service is offered the write in list order until one returns true. If none accepts,
	 * nothing happens. An exception from a service propagates and ends the loop.
	 */
	@Override
	public void writeVariableValue(final VariableDefinition aVariableDefinition, final DataTable newDataTable,
			final DataTable oldDataTable) throws ContextException, DeviceException, DisconnectionException
	{
		for (final Service service : services)
		{
			if (service.writeVariableValue(aVariableDefinition, newDataTable, oldDataTable))
			{
				break;
			}
		}
	}
	
	/**
	 * Only enabled services count. Example: A enabled and online, B disabled, C enabled and
	 * offline gives false; with only A and B it gives true. With no enabled service, or an empty
	 * list, it gives false.
	 */
	public boolean isOnline()
	{
		boolean success = true;
		boolean hasEnabled = false;
		for (final Service service : services)
		{
			if (service.isEnabled())
			{
				hasEnabled = true;
				success = success && service.isOnline();
			}
		}
		
		if (!hasEnabled)
		{
			return false;
		}
		
		return success;
	}
	
	/**
	 * Adds one entry per enabled but offline service, as "description: reason", using the generic
	 * "problem" text when the service gives no reason. StringUtils.print joins the entries.
	 */
	public String getStatus()
	{
		final List<String> statuses = new LinkedList<String>();
		for (final Service service : getServices())
		{
			if (service.isEnabled() && !service.isOnline())
			{
				final String reason = service.getOutageReason();
				statuses.add(service.getDefinition().getDescription() + ": "
						+ (reason != null ? reason : Cres.get().getString("problem")));
			}
		}
		
		return StringUtils.print(statuses);
	}
	
	/**
	 * A CPU load expression is added only when the device context defines "hrProcessorTable". It
	 * references that table's hrProcessorLoad field through the context path and appends a percent
	 * sign.
	 */
	@Override
	public List<Expression> getStatusExpressions(final CallerController aCallerController)
	{
		final List<Expression> list = super.getStatusExpressions(aCallerController);
		
		if (getDeviceContext().getVariableDefinition("hrProcessorTable", aCallerController) != null)
		{
			list.add(new Expression("'CPU: ' + {" + getDeviceContext().getPath() + ":"
					+ "hrProcessorTable" + "$" + "hrProcessorLoad"
					+ "} + '%'"));
		}
		
		return list;
	}
	
	public DiscoveryProvider createDiscoveryProvider()
	{
		return new IpHostDiscoveryProvider(this);
	}
	
	/**
	 * Walks the definitions in repository order, the same order used to build VFT_SERVICES, and
	 * finds each definition's service by name. It expects setupDeviceContext to have created a
	 * service for every definition.
	 */
	private final VariableGetter servicesGetter = new VariableGetter()
	{
		
		public DataTable get(final Context con, final VariableDefinition def, final CallerController caller,
				final RequestController request) throws ContextException
		{
			final DataRecord res = new DataRecord(def.getFormat());
			res.addString(con.getPath());
			for (final ServiceDefinition sd : ServiceDefinitionRepository.getServiceDefinitions())
			{
				final Service se = getService(sd.getName());
				res.addValue(se.isEnabled() ? (se.isOnline() ? COLOR_ONLINE : COLOR_OFFLINE) : COLOR_DISABLED);
			}
			return res.wrap();
		}
		
	};
	
	/**
	 * Only services whose canExecuteFunction accepts the definition are tried, in list order, and
	 * the first result returned is the answer.
	 */
	public DataTable executeFunction(final FunctionDefinition aFunctionDefinition, final DataTable parametersDataTable)
			throws DisconnectionException
	{
		for (final Service eachService : getServices())
		{
			// A DeviceException or ContextException is logged and moves on to the next capable
			// service. A DisconnectionException stops the search at once. If no service succeeds,
			// UnsupportedOperationException is thrown.
			if (!eachService.canExecuteFunction(aFunctionDefinition))
			{
				continue;
			}
			
			try
			{
				return eachService.executeFunction(aFunctionDefinition, parametersDataTable);
			} catch (DeviceException | ContextException e) {
				Logger.getLogger(LOG).warn("Exception while executing function " + aFunctionDefinition.getName() + " in service " + eachService.getName(), e);
			}
			catch (DisconnectionException ex) {
				throw ex;
			}
		}
			
		// Also reached when no service can execute the function.
		throw new UnsupportedOperationException();
	}
	
	public SnmpService getSnmpService()
	{
		return (SnmpService) getService("snmp");
	}
	
	public boolean isUsesAssets()
	{
		return true;
	}
	
	/**
	 * Builds one parent asset per service that returns a non-empty asset list, with that service's
	 * assets as its children. A service that throws, or returns null or an empty list, is skipped.
	 */
	public List<DeviceAssetDefinition> readAssets()
	{
		List<DeviceAssetDefinition> assets = new LinkedList<>();
		
		for (final Service eachService : services)
		{
			String serviceName = eachService.getName();
			
			final ServiceDefinition serviceDefinition = eachService.getDefinition();
			String serviceDescription = serviceDefinition.getDescription();
			
			List<DeviceAssetDefinition> serviceAssets = null;
			try
			{
				serviceAssets = eachService.readAssets();
			} catch (Exception ex)
			{
				Logger.getLogger(LOG).warn("Exception while reading assets of " + serviceName + " service", ex);
				continue;
			}
			
			if (serviceAssets != null && !serviceAssets.isEmpty())
			{
				// The first argument is the service name. buildAssetsByServiceNameMap keys the
				// children by the parent's getId(), and readVariableDefinitions looks them up by
				// definition name.
				DeviceAssetDefinition asset = new DeviceAssetDefinition(serviceName, serviceDescription);
				asset.getChildren().addAll(serviceAssets);
				assets.add(asset);
			}
		}
		
		return assets;
	}
	
	/**
	 * Each handler is installed on the device context while its definition is collected. A service
	 * that fails is logged and skipped, and the definitions it had already added stay in the list.
	 */
	public List<VariableDefinition> readVariableDefinitions()
	{
		List<VariableDefinition> list = new LinkedList<>();
		
		for(Service service : services)
		{
			try
			{
				List<VariableDefinitionWithSynchronizationHandler> variableDefinitions = service.readVariableDefinitionsWithHandlers();
				for (VariableDefinitionWithSynchronizationHandler each : variableDefinitions) 
				{
					list.add(each.getVariableDefinition());
					each.setHandlerIn(getDeviceContext());
				}
			}
			catch(ContextException | DeviceException | DisconnectionException e)
			{
				Logger.getLogger(LOG).warn("Exception while reading variable definitions from service " + service.getName(), e);
			}
		}
			
		return list;
	}
	
	/**
	 * Each service receives only the children of the asset group that matches its definition name,
	 * or an empty list if there is none. Any exception from a service is logged, and that
	 * service's definitions are left out.
	 */
	public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> deviceAssetDefinitions)
	{
		Logger.getLogger(LOG).debug("Reading variable definitions (with groups) started for "
				+ getDeviceContext());
		
		List<VariableDefinition> allDefinitions = new LinkedList<>();
		
		Map<String, List<DeviceAssetDefinition>> assetsByServiceName = buildAssetsByServiceNameMap(deviceAssetDefinitions);
		for (Service service : services)
		{
			List<DeviceAssetDefinition> serviceAssets = assetsByServiceName.get(service.getDefinition().getName());
			if(serviceAssets == null)
			{
				serviceAssets = Collections.emptyList();
			}
			
			List<VariableDefinitionWithSynchronizationHandler> serviceDefinitions = null;
			try
			{
				serviceDefinitions = service.readVariableDefinitionsWithHandlers(serviceAssets);
			}
			catch(Exception ex)
			{
				Logger.getLogger(LOG).warn("Exception while reading variable definitions from service "
					+ service.getName() + getDeviceContext(), ex);
				continue;
			}
			
			for (VariableDefinitionWithSynchronizationHandler each : serviceDefinitions)
			{
				allDefinitions.add(each.getVariableDefinition());
				each.setHandlerIn(getDeviceContext());
			}
		}
		
		Logger.getLogger(LOG).debug("Reading variable definitions (with groups) finished for " + getDeviceContext());
		
		return allDefinitions;
	}
	
	/**
	 * Maps each asset group's id to its children. Groups without children are left out, and a
	 * later group with the same id replaces an earlier one.
	 */
	private Map<String, List<DeviceAssetDefinition>> buildAssetsByServiceNameMap(List<DeviceAssetDefinition> deviceAssetDefinitions)
	{
		Map<String, List<DeviceAssetDefinition>> map = new HashMap<>();
		for (DeviceAssetDefinition each : deviceAssetDefinitions)
		{
			List<DeviceAssetDefinition> assets = each.getChildren();
			if(assets.isEmpty())
			{
				continue;
			}
			map.put(each.getId(), assets);
		}
		return map;
	}
	
	public boolean isUseDeviceSideValuesCache()
	{
		return true;
	}
}
