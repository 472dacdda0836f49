/*
 * Creates each user's "scadaQuickStart" widget, which the quick start autorun action launches by
 * that name. Its template is read from scadaQuickStart.xml next to ResourceClass, and Lres is set
 * as its resource bundle. Unlike the demo widgets, it is not added to a group. Read failures are
 * rethrown as ContextException.
 */
package com.renretec.linkserver.plugin.context.scada;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.scada.resource.ResourceClass;
import com.renretec.linkserver.widget.Widget;
import com.renretec.linkserver.widget.WidgetManager;

import java.io.IOException;

final class ScadaQuickStartWidgetBuilder extends DefaultResourceBuilder {

	public static final String SCADA_QUICK_START = "scadaQuickStart";
	public static final String SCADA_QUICK_START_FILE = SCADA_QUICK_START + ".xml";
	
	ScadaQuickStartWidgetBuilder() {
		super(ContextUtils.widgetsContextName("%"), SCADA_QUICK_START, Cres.get().getString("widget"), Lres.get().getString("quickStart"));
	}
	
	@Override
	public void build(String username) throws ContextException {
		try {
			Widget widget = new Widget(getName(), getDescription());
			widget.setTemplate(new String(Util.readStream(ResourceClass.class.getResourceAsStream(SCADA_QUICK_START_FILE))));
			widget.setType(1);
			// Names this plugin's Lres bundle as the widget's resource bundle.
			widget.setResourceBundle(Lres.class.getName());
			WidgetManager.get().create(username, widget);
			
		}
		catch (IOException ex) {
			throw new ContextException(ex.getMessage(), ex);
		}
	}

}
