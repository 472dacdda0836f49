package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.action.ServerAction;

import java.net.URI;

public class BrowseHostAction extends ServerAction
{
	@Override
	protected ActionResult execute(final ServerActionInput parameters) throws ContextException
	{
		try
		{
			final DeviceContext deviceContext = (DeviceContext) getDefiningContext();
			// The device address becomes the host of an "http://" link; a literal IPv6 address gets
			// its square brackets.
			final URI uri = new URI("http", deviceContext.getAddress(), null, null);
			getProcessor().browse(uri);
			return null;
		} catch (final Exception ex) {
			// Every failure here, including a failed cast or a bad URI, is rethrown as a
			// ContextException that keeps the original cause.
			throw new ContextException(ex.getMessage(), ex);
		}
	}
}
