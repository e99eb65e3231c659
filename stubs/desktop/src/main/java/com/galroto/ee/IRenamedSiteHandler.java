/*
 * Stand-in for the maker's desktop product (com.galroto.ee): told when a TeamForge site is
 * renamed, while the old site's settings still exist.
 */
package com.galroto.ee;

public interface IRenamedSiteHandler {

	public void siteRenamed(SourceForgeSite oldSite, SourceForgeSite newSite);

}
