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
			// The device address becomes the scheme-specific part after "http:", and the URI
			// constructor quotes any characters that are illegal there.
			final URI uri = new URI("http", deviceContext.getAddress(), null);
			getProcessor().browse(uri);
			return null;
		} catch (final Exception ex) {
			// Every failure here, including a failed cast or a bad URI, is rethrown as a
			// ContextException that keeps the original cause.
			throw new ContextException(ex.getMessage(), ex);
		}
	}
}
