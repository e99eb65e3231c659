/*
 * Stand-in for the maker's desktop product (com.galroto.ee): adds children under a Git repository
 * node; contributed through the extension point com.galroto.desktop.gitRepositoryChildProviders.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;

public interface IGitRepositoryChildProvider {

	public IGalroToSite[] getChildSites(GitRepositorySite gitRepositorySite);

	public boolean hasChildren(GitRepositorySite gitRepositorySite);

}
