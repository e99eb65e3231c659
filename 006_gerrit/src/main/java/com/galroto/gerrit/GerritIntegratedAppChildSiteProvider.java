/*
 * Adds a Gerrit node under a project in the tree. The node is built from the project's
 * non-Subversion repositories and the distinct viewer URLs they resolve to. When a source-forge
 * site is renamed, the saved Gerrit queries are moved from the old site to the new one.
 */
package com.galroto.gerrit;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.GitRepositorySite;
import com.galroto.ee.IIntegratedAppChildSiteProvider;
import com.galroto.ee.IRenamedSiteHandler;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;
import com.galroto.teamforge.api.scm.RepositoryDO;
import com.galroto.teamforge.api.scm.RepositoryList;
import com.galroto.teamforge.api.scm.RepositoryRow;

import java.util.ArrayList;
import java.util.List;

public class GerritIntegratedAppChildSiteProvider
implements IIntegratedAppChildSiteProvider, IRenamedSiteHandler {

	@Override
	public IGalroToSite[] getChildSites(SourceForgeSite sourceForgeSite,
			PluggableComponentRow[] pluggableComponents) {
		return null;
	}

	@Override
	public IGalroToSite[] getChildSites(ProjectSite projectSite,
			LinkPluggableComponentRow[] linkPluggableComponents,
			boolean hideSourceCode) {
		List<IGalroToSite> childList = new ArrayList<IGalroToSite>();
		// With source code hidden, the project gets no Gerrit node and an empty array is returned.
		if (!hideSourceCode) {
			SoapClient connector = SoapClient.getSoapClient(projectSite.getSourceForgeSite());
			try {
				List<String> gerritServers = new ArrayList<String>();
				RepositoryList repositoryList = connector.getConnection().getScmClient().getRepositoryList(projectSite.getProjectId());
				for (RepositoryRow repositoryRow : repositoryList.getDataRows()) {
					RepositoryDO repositoryDO = connector.getConnection().getScmClient().getRepositoryData(repositoryRow.getId());
					if (!repositoryDO.getScmAdapterName().equals("Subversion")) {
						// A temporary GitRepositorySite is built only so that getScmViewerUrl can
						// resolve this repository's viewer URL.
						GitRepositorySite repositorySite = new 
							GitRepositorySite(
								projectSite.getSourceForgeSite().getSiteUrl(), 
								repositoryDO, null, null, null, null);
						String gerritServer = com.galroto.git.Activator.getScmViewerUrl(connector, repositorySite);
						// Repositories sharing a viewer URL count once: three Git repositories,
						// two of which share a server, give two entries.
						if (gerritServer != null && !gerritServers.contains(gerritServer)) {
							gerritServers.add(gerritServer);
						}
					}
				}
				if (gerritServers.size() > 0) {
					GerritSite gerritSite;
					// One distinct server gives a GerritSiteWithSingleServer, and two or more give
					// a plain GerritSite; with none, no node is added.
					if (gerritServers.size() == 1) {
						gerritSite = new GerritSiteWithSingleServer();
					} else {
						gerritSite = new GerritSite();
					}
					gerritSite.setGerritServers(gerritServers);
					gerritSite.setParent(projectSite);
			    	childList.add(gerritSite);
				}
			} catch (Exception e) {
				// A failure in the SOAP calls becomes an ExceptionSite child, so the error appears
				// in the tree in place of the Gerrit node.
				childList.add(new ExceptionSite(e));
			}
		}
		IGalroToSite[] childSiteArray = new IGalroToSite[childList.size()];
		childList.toArray(childSiteArray);
		return childSiteArray;
	}	
	
	@Override
	public boolean providesChildSitesForProjects(SourceForgeSite sourceForgeSite) {
		return true;
	}

	@Override
	public void siteRenamed(SourceForgeSite oldSite, SourceForgeSite newSite) {

		// Queries are read from the old site, and discard is called while each still has its old
		// parent. Each query is then parented under a new GerritSite whose parent is the new site,
		// and storeQuery saves it again.
		for (GerritQuerySite site : Activator.getDefault().getAllQueries(oldSite)) {
			site.discard();
			
			GerritSite gerritSite = new GerritSite();
			gerritSite.setParent(newSite);
			
			site.setParent(gerritSite);

			GerritQuerySite.storeQuery(site, null);
		}
	}

}
