/*
 * Gives access to the Android Application, the plug-in manager context and a map of local
 * configuration values.
 */
package com.priteno.core.interfaces;

import android.app.Application;

import java.util.Map;

public interface OcAppContextI {
	public Application getApplication();

	public PlugInManagerContextI getPlugInManagerContext();

	public Map<String, Object> getLocalConfigMapper();
}
