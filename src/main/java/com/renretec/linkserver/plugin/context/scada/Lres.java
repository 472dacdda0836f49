/*
 * Holds the plugin's shared resource bundle, loaded at class load for the resource manager's
 * locale from properties named after this class and wrapped in WrappingResourceBundle. The cast
 * requires a property-based bundle. reinit replaces the static bundle for every caller.
 */
package com.renretec.linkserver.plugin.context.scada;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Lres {

	private static ResourceBundle bundle = fetch(Lres.class, ResourceManager.getLocale());

	public static ResourceBundle get() {
		return bundle;
	}

	public static ResourceBundle fetch(Class clazz, Locale locale) {
		return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
	}
	
	public void reinit(Locale locale) {
		bundle = fetch(getClass(), locale);
	}
}
