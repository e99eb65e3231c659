/*
 * Stand-in for the maker's desktop product (com.galroto.ee): adds integrated-application children
 * under a TeamForge site or project node; contributed through the extension point
 * com.galroto.desktop.integratedAppChildSiteProviders.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

public interface IIntegratedAppChildSiteProvider {

	/**
	 * Children of the site node; null for none.
	 */
	public IGalroToSite[] getChildSites(SourceForgeSite sourceForgeSite, PluggableComponentRow[] pluggableComponents);

	public IGalroToSite[] getChildSites(ProjectSite projectSite, LinkPluggableComponentRow[] linkPluggableComponents,
			boolean hideSourceCode);

	public boolean providesChildSitesForProjects(SourceForgeSite sourceForgeSite);

}
