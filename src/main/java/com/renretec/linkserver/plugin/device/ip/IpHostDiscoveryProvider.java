/*
 * Exposes the IP host's services to discovery. The discoverable services and their default
 * discovery-settings variables come from every repository definition that provides one, in
 * repository order. configureService enables or disables a named service in a device context
 * through its definition.
 */
package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.context.discovery.AbstractDiscoveryProvider;
import com.renretec.linkserver.plugin.device.ip.services.ServiceDefinitionRepository;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public final class IpHostDiscoveryProvider extends AbstractDiscoveryProvider implements DiscoveryProvider
{
	public IpHostDiscoveryProvider(final DeviceDriver driver)
	{
		super(driver);
	}
	
	public IpHostDiscoveryProvider(final String name, final String description, final String driver)
	{
		super(name, description, driver);
	}
	
	/**
	 * Definitions that return null are not discoverable and are left out.
	 */
	public List<DiscoverableServiceDefinition> getAvailableServices()
	{
		final List<DiscoverableServiceDefinition> list = new LinkedList<DiscoverableServiceDefinition>();
		for (final ServiceDefinition each : ServiceDefinitionRepository.getServiceDefinitions())
		{
			final DiscoverableServiceDefinition sd = each.createDiscoverableServiceDefinition(this);
			if (sd != null)
			{
				list.add(sd);
			}
		}
		return list;
	}
	
	/**
	 * Only definitions with a default discovery-settings variable add one; null results are
	 * skipped.
	 */
	public Collection<VariableDefinition> getDiscoverySettingsVariableDefinitions()
	{
		final Collection<VariableDefinition> definitions = new LinkedList<VariableDefinition>();
		
		for (final ServiceDefinition each : ServiceDefinitionRepository.getServiceDefinitions())
		{
			final VariableDefinition v = each.getDefaultDiscoverySettingsVariable();
			if (v != null)
			{
				definitions.add(v);
			}
		}
		
		return definitions;
	}
	
	/**
	 * The definition is looked up by name, and its setEnabledInContext applies the new state and
	 * parameters to the given device context.
	 */
	public void configureService(final String serviceName, final boolean enable, final DeviceContext deviceContext,
			final DataTable parameters, final CallerController callerController) throws ContextException
	{
		ServiceDefinitionRepository.getServiceDefinition(serviceName).setEnabledInContext(enable, deviceContext,
				parameters, callerController);
	}
}
