/*
 * Stand-in for EGerrit (org.eclipse.egerrit.ui): the plug-in object of the EGerrit stand-in
 * bundle.
 */
package org.eclipse.egerrit.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class EGerritUIPlugin extends AbstractUIPlugin {

	private static EGerritUIPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static EGerritUIPlugin getDefault() {
		return plugin;
	}

}
