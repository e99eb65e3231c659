/*
 * Supplies the Gerrit query nodes shown under a Git repository in the tree: five fixed queries, a
 * pull-request query when the repository supports pull requests, and any saved custom queries that
 * belong to this repository. Every node returned is parented to the repository site.
 */
package com.galroto.gerrit;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.GitRepositorySite;
import com.galroto.ee.IGitRepositoryChildProvider;

import java.util.ArrayList;
import java.util.List;

public class GerritGitRepositoryChildProvider
implements IGitRepositoryChildProvider {

	@Override
	public IGalroToSite[] getChildSites(GitRepositorySite gitRepositorySite) {
		List<GerritQuerySite> childList = new ArrayList<GerritQuerySite>();
		
		// List order sets display order. ASSIGNED_TO_ME is added before ALL_OPEN_CHANGES.
		GerritQuerySite myChanges = new GerritQuerySite(GerritQuerySite.MY_CHANGES);
		myChanges.setParent(gitRepositorySite);
		childList.add(myChanges);
		
		GerritQuerySite myWatchedChanges = new GerritQuerySite(GerritQuerySite.MY_WATCHED_CHANGES);
		myWatchedChanges.setParent(gitRepositorySite);
		childList.add(myWatchedChanges);
		
		GerritQuerySite myOpenChanges = new GerritQuerySite(GerritQuerySite.MY_OPEN_CHANGES);
		myOpenChanges.setParent(gitRepositorySite);
		childList.add(myOpenChanges);

		GerritQuerySite openChangesReviewer = new GerritQuerySite(GerritQuerySite.ASSIGNED_TO_ME);
		openChangesReviewer.setParent(gitRepositorySite);
		childList.add(openChangesReviewer);

		GerritQuerySite allOpenChanges = new GerritQuerySite(GerritQuerySite.ALL_OPEN_CHANGES);
		allOpenChanges.setParent(gitRepositorySite);
		childList.add(allOpenChanges);

		if (gitRepositorySite.supportsPullRequests()) {
			// MY_OPEN_PULL_REQUESTS is offered only when the repository supports pull requests.
			GerritQuerySite myPullRequests = new GerritQuerySite(
					GerritQuerySite.MY_OPEN_PULL_REQUESTS);
			myPullRequests.setParent(gitRepositorySite);
			childList.add(myPullRequests);
		}
		
		for (GerritQuerySite customQuery : 
			 Activator.getDefault().getAllQueries(gitRepositorySite.getSourceForgeSite())) {
			// A custom query is kept when it has no project id or has this repository's project
			// id, and its stored repository URL equals this repository's site URL. A query with no
			// repository URL is never shown here.
			if (((customQuery.getProjectId() == null) || 
				 customQuery.getProjectId().equals(gitRepositorySite.getProjectId())) &&
			    customQuery.getRepoUrl() != null &&
				customQuery.getRepoUrl().equals(gitRepositorySite.getSiteUrl())) {
				customQuery.setParent(gitRepositorySite);
				childList.add(customQuery);
			}
		}

		GerritQuerySite[] querySiteArray = new GerritQuerySite[childList.size()];
		childList.toArray(querySiteArray);
		return querySiteArray;
	}

	@Override
	public boolean hasChildren(GitRepositorySite repositorySite) {
		// Always true, because the fixed queries mean the child list is never empty.
		return true;
	}

}
