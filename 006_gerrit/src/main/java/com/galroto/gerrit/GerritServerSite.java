/*
 * A tree node for a Gerrit server, labelled by its URL, whose children are the built-in query
 * sites plus those stored custom queries that belong to this server. getTfProjectsRepositorySite
 * asks the SOAP client for the repositories of the grandparent project and finds the Gerrit
 * repository whose SCM viewer URL equals this server URL. It returns a new repository site whose
 * clone URLs point at "TF-Projects" instead, or null when none matches.
 */
package com.galroto.gerrit;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.GerritRepositorySite;
import com.galroto.ee.GitRepositorySite;
import com.galroto.ee.IGerritQueryContainer;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.webclient.SoapClient;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

/**
 * Representation of a Gerrit server containing child elements of Gerrit
 * queries.
 * 
 */
public class GerritServerSite extends AbstractSourceForgeSite implements
		IGerritSite, IGerritQueryContainer {

	private String serverUrl;

	/**
	 * Adds the "My pull requests" query child only when true; the one-argument constructor leaves
	 * it false.
	 */
	private boolean supportsPullRequests = false;

	public GerritServerSite(String serverUrl) {
		this(serverUrl, false);
	}

	public GerritServerSite(String serverUrl, boolean supportsPullRequests) {
		this.serverUrl = serverUrl;
		this.supportsPullRequests = supportsPullRequests;
	}

	public String getText() {
		return serverUrl;
	}

	public Image getImage() {
		return com.galroto.ee.Activator.getDefault().getImageRegistry()
				.get("git16.png"); //$NON-NLS-1$
	}

	public boolean hasChildren() {
		return true;
	}

	public String getSiteUrl() {
		return serverUrl;
	}

	protected IGalroToSite[] getChildSites() {
		List<IGalroToSite> childList = new ArrayList<IGalroToSite>();
		ExceptionSite exceptionSite = null;
		try {
			IGerritConnector[] gerritConnectors = Activator
					.getGerritConnectors();
			if (gerritConnectors == null || gerritConnectors.length == 0) {
				exceptionSite = new ExceptionSite(new Exception(
						"No GalroTo Gerrit connector installed.")); //$NON-NLS-1$
				childList.add(exceptionSite);
			}
			// Built-in queries are added in a fixed order, each linked to this server as parent
			// because storeQuery and equals read the parent's label.
			if (exceptionSite == null) {
				GerritQuerySite myChanges = new GerritQuerySite(
						GerritQuerySite.MY_CHANGES);
				myChanges.setParent(this);
				childList.add(myChanges);
				GerritQuerySite myWatchedChanges = new GerritQuerySite(
						GerritQuerySite.MY_WATCHED_CHANGES);
				myWatchedChanges.setParent(this);
				childList.add(myWatchedChanges);
				GerritQuerySite myOpenChanges = new GerritQuerySite(
						GerritQuerySite.MY_OPEN_CHANGES);
				myOpenChanges.setParent(this);
				childList.add(myOpenChanges);
				GerritQuerySite openChangesReviewer = new GerritQuerySite(
						GerritQuerySite.ASSIGNED_TO_ME);
				openChangesReviewer.setParent(this);
				childList.add(openChangesReviewer);
				GerritQuerySite allOpenChanges = new GerritQuerySite(
						GerritQuerySite.ALL_OPEN_CHANGES);
				allOpenChanges.setParent(this);
				childList.add(allOpenChanges);
				if (supportsPullRequests) {
					GerritQuerySite myPullRequests = new GerritQuerySite(
							GerritQuerySite.MY_OPEN_PULL_REQUESTS);
					myPullRequests.setParent(this);
					childList.add(myPullRequests);
				}
				GerritQuerySite[] customQueries = Activator.getDefault()
						.getAllQueries(this.getSourceForgeSite());
				// A stored query is kept when it has no project id or the same one as this site,
				// and its server URL equals this site's URL; queries without a server URL never
				// appear here.
				for (GerritQuerySite customQuery : customQueries) {
					if (customQuery.getProjectId() == null
							|| (customQuery.getProjectId().equals(
									this.getProjectId()))) {
						if (customQuery.getServerUrl() != null
								&& customQuery.getServerUrl().equals(
										this.getSiteUrl())) {
							customQuery.setParent(this);
							childList.add(customQuery);
						}
					}
				}
			}
		} catch (Exception e) {
			// The error site is appended, so query children added before the failure remain in the
			// list.
			exceptionSite = new ExceptionSite(e);
			childList.add(exceptionSite);
		}
		IGalroToSite[] childSites = new IGalroToSite[childList.size()];
		childList.toArray(childSites);
		return childSites;
	}

	public String getServerUrl() {
		return this.getSiteUrl();
	}

	public String getRepoUrl() {
		return null;
	}

	/**
	 * Expects the grandparent to be a ProjectSite; otherwise the cast below throws
	 * ClassCastException.
	 */
	public GitRepositorySite getTfProjectsRepositorySite()
			throws RemoteException, CoreException, MalformedURLException {
		SoapClient connector = SoapClient.getSoapClient(this
				.getSourceForgeSite());
		IGalroToSite projectSite = this.getParent().getParent();
		GitRepositorySite repositorySite = null;
		Set<IGalroToSite> repositorySites = connector
				.getProjectRepositories((ProjectSite) projectSite);
		for (IGalroToSite site : repositorySites) {
			if (site instanceof GerritRepositorySite) {
				GerritRepositorySite gerritRepositorySite = (GerritRepositorySite) site;
				String checkUrl = com.galroto.git.Activator.getScmViewerUrl(connector,
						gerritRepositorySite);
				// Only the first repository whose viewer URL matches is used, because of the break
				// below.
				if (checkUrl != null && checkUrl.equals(this.serverUrl)) {
					repositorySite = (GerritRepositorySite) site;
					String sshCloneUrl = repositorySite.getSshCloneUrl();
					String httpsCloneUrl = repositorySite.getHttpCloneUrl();
					// adjust the URLs to point to the "TF-Projects"
					// repository
					sshCloneUrl = sshCloneUrl.substring(0, sshCloneUrl
							.lastIndexOf("/"))
							+ "/TF-Projects"; //$NON-NLS-1$
					httpsCloneUrl = httpsCloneUrl.substring(0, httpsCloneUrl
							.lastIndexOf("/"))
							+ "/TF-Projects"; //$NON-NLS-1$
					IGalroToSite parent = repositorySite.getParent();
					// The replacement keeps the matched site's URL, repository data, email and
					// name, and is attached to that site's parent.
					repositorySite = new GerritRepositorySite(repositorySite
							.getSiteUrl(), repositorySite.getRepositoryDO(),
							sshCloneUrl, httpsCloneUrl, repositorySite
									.getEmail(), repositorySite.getName());
					repositorySite.setParent(parent);
					break;
				}
			}
		}
		// Null when no repository matched this server URL.
		return repositorySite;
	}
}
