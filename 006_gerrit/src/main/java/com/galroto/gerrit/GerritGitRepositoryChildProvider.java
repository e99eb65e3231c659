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
		
		// List order sets display order. Query kind 5 is added before kind 3.
		GerritQuerySite myChanges = new GerritQuerySite(0);
		myChanges.setParent(gitRepositorySite);
		childList.add(myChanges);
		
		GerritQuerySite myWatchedChanges = new GerritQuerySite(1);
		myWatchedChanges.setParent(gitRepositorySite);
		childList.add(myWatchedChanges);
		
		GerritQuerySite myOpenChanges = new GerritQuerySite(2);
		myOpenChanges.setParent(gitRepositorySite);
		childList.add(myOpenChanges);

		GerritQuerySite openChangesReviewer = new GerritQuerySite(5);
		openChangesReviewer.setParent(gitRepositorySite);
		childList.add(openChangesReviewer);

		GerritQuerySite allOpenChanges = new GerritQuerySite(3);
		allOpenChanges.setParent(gitRepositorySite);
		childList.add(allOpenChanges);

		if (gitRepositorySite.supportsPullRequests()) {
			// Kind 4 is offered only when the repository supports pull requests.
			GerritQuerySite myPullRequests = new GerritQuerySite(4);
			myPullRequests.setParent(gitRepositorySite);
			childList.add(myPullRequests);
		}
		
		for (GerritQuerySite customQuery : 
			 Activator.getDefault().getAllQueries(gitRepositorySite.getSourceForgeSite())) {
			// A custom query appears when its project is unset or equals this one and its repo URL
			// equals this repository's URL. Queries without a repo URL never appear here.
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
		// This is always true because the fixed queries are always added.
		return true;
	}

}
