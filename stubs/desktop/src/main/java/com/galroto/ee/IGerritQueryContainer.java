/*
 * Stand-in for the maker's desktop product (com.galroto.ee): a site-tree node that Gerrit queries
 * can be stored under.
 */
package com.galroto.ee;

public interface IGerritQueryContainer {

	public String getProjectId();

	public String getServerUrl();

	public String getRepoUrl();

}
