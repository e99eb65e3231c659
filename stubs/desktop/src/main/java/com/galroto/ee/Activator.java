/*
 * Stand-in for the maker's desktop product (com.galroto.ee): the TeamForge part's plug-in object.
 * It lives in the com.galroto.desktop bundle and is started by that bundle's activator; its
 * preference store is the com.galroto.ee instance scope. It holds the configured TeamForge sites
 * (sites/<name>/{url,user,password,timeout} in that scope), the site-tree images and the
 * providers contributed to the site tree.
 */
package com.galroto.ee;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.galroto.ee";

	public static final String INTEGRATED_APP_CHILD_SITE_PROVIDERS = "com.galroto.desktop.integratedAppChildSiteProviders";

	public static final String GIT_REPOSITORY_CHILD_PROVIDERS = "com.galroto.desktop.gitRepositoryChildProviders";

	public static final String[] IMAGES = { "review.gif", "query.gif", "git16.png", "gerrit.png",
			"tracker_query_wizban.gif" };

	private static Activator plugin;

	private ScopedPreferenceStore preferenceStore;

	private List<IIntegratedAppChildSiteProvider> integratedAppChildSiteProviders;

	private List<IGitRepositoryChildProvider> gitRepositoryChildProviders;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (preferenceStore != null) {
			preferenceStore.save();
		}
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	@Override
	public IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, PLUGIN_ID);
		}
		return preferenceStore;
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry registry) {
		for (String image : IMAGES) {
			registry.put(image, getImageDescriptor(image));
		}
	}

	public ImageDescriptor getImageDescriptor(String name) {
		return imageDescriptorFromPlugin(com.galroto.desktop.Activator.PLUGIN_ID, "icons/" + name);
	}

	public Image getImage(String name) {
		return getImageRegistry().get(name);
	}

	// TeamForge sites

	private Preferences getSitesNode() {
		return InstanceScope.INSTANCE.getNode(PLUGIN_ID).node("sites");
	}

	public SourceForgeSite[] getSourceForgeSites() {
		List<SourceForgeSite> sites = new ArrayList<SourceForgeSite>();
		try {
			for (String name : getSitesNode().childrenNames()) {
				sites.add(getSourceForgeSite(name));
			}
		} catch (BackingStoreException e) {
			com.galroto.desktop.Activator.handleError(e);
		}
		return sites.toArray(new SourceForgeSite[sites.size()]);
	}

	/**
	 * The site of that name, or null.
	 */
	public SourceForgeSite getSourceForgeSite(String name) {
		try {
			if (!getSitesNode().nodeExists(name)) {
				return null;
			}
		} catch (BackingStoreException e) {
			return null;
		}
		Preferences node = getSitesNode().node(name);
		return new SourceForgeSite(name, node.get("url", null), node.get("user", null), node.get("password", null),
				node.getInt("timeout", 60), node);
	}

	/**
	 * Adds a site, or changes the settings of the one of that name.
	 */
	public SourceForgeSite addSourceForgeSite(String name, String url, String user, String password)
			throws BackingStoreException {
		Preferences node = getSitesNode().node(name);
		node.put("url", url);
		node.put("user", user);
		node.put("password", password);
		getSitesNode().flush();
		return getSourceForgeSite(name);
	}

	/**
	 * Gives the site a new name: its settings move to the new name, the rename handlers move
	 * what they keep for the site, then the old name's settings go.
	 */
	public SourceForgeSite renameSite(SourceForgeSite oldSite, String newName) {
		try {
			SourceForgeSite newSite = addSourceForgeSite(newName, oldSite.getSiteUrl(), oldSite.getUser(),
					oldSite.getPassword());
			newSite.getNode().putInt("timeout", oldSite.getTimeout());
			for (IIntegratedAppChildSiteProvider provider : getIntegratedAppChildSiteProviders()) {
				if (provider instanceof IRenamedSiteHandler) {
					((IRenamedSiteHandler) provider).siteRenamed(oldSite, newSite);
				}
			}
			oldSite.getNode().removeNode();
			getSitesNode().flush();
			return newSite;
		} catch (BackingStoreException e) {
			com.galroto.desktop.Activator.handleError(e);
			return null;
		}
	}

	// providers contributed to the site tree

	public synchronized List<IIntegratedAppChildSiteProvider> getIntegratedAppChildSiteProviders() {
		if (integratedAppChildSiteProviders == null) {
			integratedAppChildSiteProviders = createExtensions(INTEGRATED_APP_CHILD_SITE_PROVIDERS,
					IIntegratedAppChildSiteProvider.class);
		}
		return integratedAppChildSiteProviders;
	}

	public synchronized List<IGitRepositoryChildProvider> getGitRepositoryChildProviders() {
		if (gitRepositoryChildProviders == null) {
			gitRepositoryChildProviders = createExtensions(GIT_REPOSITORY_CHILD_PROVIDERS,
					IGitRepositoryChildProvider.class);
		}
		return gitRepositoryChildProviders;
	}

	private static <T> List<T> createExtensions(String extensionPoint, Class<T> type) {
		List<T> extensions = new ArrayList<T>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(extensionPoint)) {
			try {
				extensions.add(type.cast(element.createExecutableExtension("class")));
			} catch (CoreException e) {
				com.galroto.desktop.Activator.handleError(e);
			}
		}
		return extensions;
	}

}
