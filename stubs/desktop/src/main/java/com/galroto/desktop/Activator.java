/*
 * Stand-in for the maker's desktop product (com.galroto.desktop): the bundle activator. It also
 * starts the com.galroto.ee part of the stand-in, which lives in this same bundle, and reads the
 * tree listeners that plug-ins contribute.
 */
package com.galroto.desktop;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.galroto.desktop";

	public static final String TREE_LISTENERS = PLUGIN_ID + ".treeListeners";

	private static Activator plugin;

	private ServiceTracker<IProxyService, IProxyService> proxyTracker;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		proxyTracker = new ServiceTracker<IProxyService, IProxyService>(context, IProxyService.class, null);
		proxyTracker.open();
		com.galroto.ee.Activator ee = new com.galroto.ee.Activator();
		ee.start(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (com.galroto.ee.Activator.getDefault() != null) {
			com.galroto.ee.Activator.getDefault().stop(context);
		}
		proxyTracker.close();
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static void handleError(Throwable e) {
		handleError(e.getMessage() == null ? e.getClass().getName() : e.getMessage(), e);
	}

	/**
	 * Errors go to the platform log (the workspace's .metadata/.log), or to standard error when
	 * the bundle is not running.
	 */
	public static void handleError(String message, Throwable e) {
		if (plugin == null) {
			System.err.println(message);
			e.printStackTrace();
		} else {
			plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
		}
	}

	public static IProxy getPlatformProxy(String url) {
		if (plugin == null || url == null) {
			return null;
		}
		IProxyService service = plugin.proxyTracker.getService();
		if (service == null || !service.isProxiesEnabled()) {
			return null;
		}
		for (IProxyData data : service.select(URI.create(url))) {
			if (data.getHost() != null) {
				return new PlatformProxy(data);
			}
		}
		return null;
	}

	public static ITreeListener[] getTreeListeners() throws Exception {
		List<ITreeListener> listeners = new ArrayList<ITreeListener>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(TREE_LISTENERS)) {
			listeners.add((ITreeListener) element.createExecutableExtension("class"));
		}
		return listeners.toArray(new ITreeListener[listeners.size()]);
	}

	/**
	 * SWT fonts carry no strike-out: closed items get the italic tree font, and the line itself
	 * is drawn by a tree listener.
	 */
	public Font getStrikethroughFont() {
		return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
	}

	public ImageDescriptor getImageDescriptor(String name) {
		return imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + name);
	}

	private static class PlatformProxy implements IProxy {

		private final IProxyData data;

		PlatformProxy(IProxyData data) {
			this.data = data;
		}

		public String getHost() {
			return data.getHost();
		}

		public int getPort() {
			return data.getPort();
		}

		public boolean isAuthRequired() {
			return data.isRequiresAuthentication();
		}

		public String getUsername() {
			return data.getUserId();
		}

		public String getPassword() {
			return data.getPassword();
		}

		public void setProxy(HttpClient client) {
			client.getHostConfiguration().setProxy(getHost(), getPort());
			if (isAuthRequired()) {
				client.getState().setProxyCredentials(new AuthScope(getHost(), getPort()),
						new UsernamePasswordCredentials(getUsername(), getPassword()));
			}
		}
	}

}
