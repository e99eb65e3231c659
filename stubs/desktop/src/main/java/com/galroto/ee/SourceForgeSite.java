/*
 * Stand-in for the maker's desktop product (com.galroto.ee): a TeamForge site, the root of the
 * site tree. Its settings (URL, user, password, timeout) and the settings plug-ins keep for it
 * are in the com.galroto.ee instance preferences under sites/<name>.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

import java.util.Arrays;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.Preferences;

public class SourceForgeSite extends AbstractSourceForgeSite {

	private final String name;

	private final String siteUrl;

	private final String user;

	private final String password;

	private final int timeout;

	private final Preferences node;

	public SourceForgeSite(String name, String siteUrl, String user, String password, int timeout, Preferences node) {
		this.name = name;
		this.siteUrl = siteUrl;
		this.user = user;
		this.password = password;
		this.timeout = timeout;
		this.node = node;
	}

	/**
	 * The named child of this site's settings node, made if absent.
	 */
	public Preferences getPreferences(String name) {
		return node.node(name);
	}

	Preferences getNode() {
		return node;
	}

	@Override
	public String getText() {
		return name;
	}

	@Override
	public String getSiteUrl() {
		return siteUrl;
	}

	/**
	 * TeamForge calls users by their user name.
	 */
	public String getUserId() {
		return user;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Seconds.
	 */
	public int getTimeout() {
		return timeout;
	}

	@Override
	public Image getImage() {
		return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
	}

	@Override
	public boolean hasChildren() {
		return true;
	}

	/**
	 * The user's projects, then what the integrated-application providers add at site level.
	 */
	@Override
	protected IGalroToSite[] getChildSites() {
		return gather(children -> children.addAll(SoapClient.getSoapClient(this).getProjects(this)), children -> {
			for (IIntegratedAppChildSiteProvider provider : Activator.getDefault().getIntegratedAppChildSiteProviders()) {
				IGalroToSite[] sites = provider.getChildSites(this, new PluggableComponentRow[0]);
				if (sites != null) {
					children.addAll(Arrays.asList(sites));
				}
			}
		});
	}

}
