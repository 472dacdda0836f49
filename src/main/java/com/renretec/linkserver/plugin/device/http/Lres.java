/*
 * Keeps one shared text bundle, loaded at class load for ResourceManager's locale; get returns it
 * and reinit replaces it for every caller.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Lres
{
	private static ResourceBundle bundle = fetch(Lres.class, ResourceManager.getLocale());
	
	public static ResourceBundle get()
	{
		return bundle;
	}
	
	public static ResourceBundle fetch(final Class clazz, final Locale locale)
	{
		// Looked up by the class's full name; a bundle not backed by a properties file fails the
		// cast.
		return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
	}
	
	public void reinit(final Locale locale)
	{
		bundle = fetch(getClass(), locale);
	}
}
