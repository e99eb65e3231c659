/*
 * Starts and stops the Gerrit plug-in, keeps its singleton, and loads the connectors contributed
 * to the com.galroto.gerrit.gerritConnectors extension point. start stores the instance and fills
 * the static connector cache, and the static lookups then read that cache and the plug-in
 * preference store, so they need start to have run first. getAllQueries rebuilds saved queries
 * from the preference nodes of a source-forge site, and getQuery uses it to swap a query for its
 * stored copy.
 */
package com.galroto.gerrit;

import com.galroto.ee.SourceForgeSite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.Preferences;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.galroto.gerrit";
	
	public static final String PREFERENCES_GERRIT_CONNECTOR = "gerrit_connector";

	public static final String DEFAULT_GERRIT_CONNECTOR = "com.galroto.gerrit.mylyn.MylynGerritConnector";

	public static final String PREFERENCES_OPEN_WITH = "gerrit_open_with";
	
	public static final String DEFAULT_OPEN_WITH = "gerrit";
	
	public static final String GERRIT = "Gerrit";
	
	public static final String REPOSITORY_BROWSER = "Repository Browser";
	
	private static Activator plugin;
	
	/**
	 * Static cache filled by getGerritConnectors; stop does not clear it, so it keeps the
	 * connectors loaded by the first successful scan.
	 */
	private static IGerritConnector[] gerritConnectors;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		gerritConnectors = getGerritConnectors();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}
	
	public static IGerritConnector[] getGerritConnectors()
	throws Exception {
		// The cache is assigned only after every element has loaded, so if
		// createExecutableExtension throws, the exception propagates, the cache stays null and the
		// next call scans the registry again.
		if (gerritConnectors == null) {
			List<IGerritConnector> connectorList = new ArrayList<IGerritConnector>();
			IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
			IConfigurationElement[] configurationElements = extensionRegistry.getConfigurationElementsFor("com.galroto.gerrit.gerritConnectors");
			for (int i = 0; i < configurationElements.length; i++) {
				IConfigurationElement configurationElement = configurationElements[i];
				// Id and name are taken from the extension's attributes, not from the connector
				// class, and are set on the new instance before it is cached.
				IGerritConnector connector = (IGerritConnector)configurationElement.createExecutableExtension("class");
				connector.setId(configurationElement.getAttribute("id"));
				connector.setName(configurationElement.getAttribute("name"));
				connectorList.add(connector);
			}
			gerritConnectors = new IGerritConnector[connectorList.size()];
			connectorList.toArray(gerritConnectors);
		}
		return gerritConnectors;
	}
	
	/**
	 * Takes the first connector, then replaces it with any connector whose id equals the stored
	 * preference: with connectors A and B and preference B the result is B, and with no match it
	 * stays A. Returns null when no connector is registered.
	 */
	public static IGerritConnector getDefaultGerritConnector()
	throws Exception {
		String preferredConnector = getDefault().getPreferenceStore().getString(
				PREFERENCES_GERRIT_CONNECTOR);
		IGerritConnector defaultConnector = null;
		for (IGerritConnector connector : getGerritConnectors()) {
			if (defaultConnector == null || connector.getId().equals(preferredConnector)) {
				defaultConnector = connector;
			}
		}
		return defaultConnector;
	}
	
	public static IGerritConnector getGerritConnector(String connectorId)
	throws Exception {
		for (IGerritConnector connector : getGerritConnectors()) {
			if (connector.getId().equals(connectorId)) {
				return connector;
			}
		}
		
		// Null when no registered connector has this id.
		return null;
	}
	
	public GerritQuerySite[] getAllQueries(SourceForgeSite sourceForgeSite) {
		try {
			List<GerritQuerySite> sites = new ArrayList<GerritQuerySite>();
			// Each child of the site's gerritQueries preference node is one saved query, and the
			// child name serves as the description when none is stored.
			for (String childName : sourceForgeSite.getPreferences("gerritQueries").childrenNames()) {
				Preferences node = sourceForgeSite.getPreferences("gerritQueries").node(childName);
				GerritQuerySite site = new GerritQuerySite(
						node.get("description", childName),
						node.get("queryString", null));
				site.setProjectId(node.get("projectId", null));
				site.setServerUrl(node.get("serverUrl", null));
				site.setRepoUrl(node.get("repoUrl", null));
				site.setParent(sourceForgeSite);
				site.setNode(node);
				
			    sites.add(site);
			}
	
			GerritQuerySite[] siteArray = new GerritQuerySite[sites.size()];
			sites.toArray(siteArray);
			return siteArray;
		}
		catch (Exception e) {
			// Any preference failure is reported, and the caller gets an empty array rather than a
			// partial list.
			com.galroto.desktop.Activator.handleError(e);
			return new GerritQuerySite[0];
		}
	}
	
	public GerritQuerySite getQuery(GerritQuerySite gerritQuerySite) {
		GerritQuerySite[] allQueries = getAllQueries(gerritQuerySite.getSourceForgeSite());
		for (GerritQuerySite site : allQueries) {
			// Matching uses GerritQuerySite.equals; the stored copy takes the caller's parent
			// because getAllQueries parents it to the source-forge site itself.
			if (site.equals(gerritQuerySite)) {
				site.setParent(gerritQuerySite.getParent());
				return site;
			}
		}
		
		// With no stored match, the caller's own object is returned unchanged.
		return gerritQuerySite;
	}

}
