/*
 * Connects Gerrit query sites to eGerrit. getChanges turns the query site's type into one Gerrit
 * query, runs it through a GerritClient, keeps only changes for the site's project and wraps each
 * one in a GerritChange. openChangeEditor looks the change up again and opens it in the eGerrit
 * change detail editor. Both get their client from getGerritClient, which works out the server URL
 * from the site's parent, caches one client per user and server in clientMap, and adds the server
 * to EGerrit's ServersStore when it is not already listed.
 */
package com.galroto.gerrit.egerrit;

import com.galroto.desktop.Activator;
import com.galroto.ee.GitRepositorySite;
import com.galroto.ee.IGerritQueryContainer;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.gerrit.AbstractGerritConnector;
import com.galroto.gerrit.GerritChangeSite;
import com.galroto.gerrit.GerritQuerySite;
import com.galroto.gerrit.IGerritChange;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.egerrit.core.GerritClient;
import org.eclipse.egerrit.core.GerritCredentials;
import org.eclipse.egerrit.core.GerritRepository;
import org.eclipse.egerrit.core.GerritServerInformation;
import org.eclipse.egerrit.core.ServersStore;
import org.eclipse.egerrit.core.command.ChangeStatus;
import org.eclipse.egerrit.core.command.QueryChangesCommand;
import org.eclipse.egerrit.core.exception.EGerritException;
import org.eclipse.egerrit.core.rest.ChangeInfo;
import org.eclipse.egerrit.ui.EGerritUIPlugin;
import org.eclipse.egerrit.ui.editors.QueryHelpers;
import org.eclipse.egerrit.ui.editors.model.ChangeDetailEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Gerrit connector for the eGerrit plugin
 */
public class EgerritGerritConnector extends AbstractGerritConnector {

	private Map<String, GerritClient> clientMap = new HashMap<String, GerritClient>();

	public EgerritGerritConnector() {
		super();
	}

	@Override
	public void openChangeEditor(GerritChangeSite change) {
		// The cast sits before the try, so a parent that is not a GerritQuerySite throws to the
		// caller instead of reaching handleError.
		GerritQuerySite querySite = (GerritQuerySite) change.getParent();
		try {
			GerritClient gerritClient = getGerritClient(querySite);
			String changeId = change.getChangeInfo().getId();
			// Fetches the change again by its change id rather than reusing the stored info; the
			// result may be null, which the check below handles.
			ChangeInfo changeInfo = QueryHelpers
					.lookupPartialChangeInfoFromChangeId(gerritClient, changeId,
							new NullProgressMonitor());

			IWorkbench workbench = EGerritUIPlugin.getDefault().getWorkbench();
			IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();

			IWorkbenchPage page = null;
		    if (window != null) {
			    page = workbench.getActiveWorkbenchWindow().getActivePage();
		    }

			// Without an active page or a found change, nothing opens and nothing is reported.
			if (page != null && changeInfo != null) {
				page.openEditor(new ChangeDetailEditorInput(gerritClient, changeInfo), "org.eclipse.egerrit.ui.editors.ChangeDetailEditor");
			}
		} catch (Exception e) {
			// Any failure, including one while building the client, is passed to handleError and
			// not rethrown.
			Activator.handleError(e);
		}
	}

	@Override
	public IGerritChange[] getChanges(GerritQuerySite querySite)
			throws Exception {
		GerritClient gerritClient = getGerritClient(querySite);
		QueryChangesCommand queryCommand = gerritClient.queryChanges();

		// Each case adds exactly one query; any type not listed falls through to the site's own
		// query string.
		switch (querySite.getType()) {
		case GerritQuerySite.MY_CHANGES: // owned by the user
			queryCommand.addQuery("owner:" + querySite.getSourceForgeSite().getUser());
			break;
		case GerritQuerySite.MY_WATCHED_CHANGES: // watched by the user
			queryCommand.addQuery("watchedby:" + querySite.getSourceForgeSite().getUser());
			break;
		case GerritQuerySite.MY_OPEN_CHANGES: // my open changes
			queryCommand.addQuery(querySite.getMyOpenChangesQuery());
			break;
		case GerritQuerySite.ALL_OPEN_CHANGES: // all open changes
			queryCommand.addQuery("status:" + ChangeStatus.OPEN);
			break;
		case GerritQuerySite.MY_OPEN_PULL_REQUESTS: // my pull requests
			queryCommand.addQuery(querySite.getMyPullRequestsQuery());
			break;
		case GerritQuerySite.ASSIGNED_TO_ME: // assigned to me
			queryCommand.addQuery(querySite.getOpenReviewerQuery());
			break;
		default: // custom query
			queryCommand.addQuery(querySite.getQueryString());
			break;
		}
		
		// Results keep the server's order; include drops those for other projects.
		ChangeInfo[] changes = queryCommand.call();
		List<IGerritChange> changeList = new ArrayList<IGerritChange>();

		for (ChangeInfo change : changes) {
			if (include(querySite, change)) {
				GerritChange gerritChange = new GerritChange(change);
				changeList.add(gerritChange);
			}
		}

		// Sized to the kept count, so an empty result gives an empty array.
		IGerritChange[] gerritChanges = new IGerritChange[changeList.size()];
		changeList.toArray(gerritChanges);
		return gerritChanges;
	}

	private boolean include(GerritQuerySite querySite, ChangeInfo change) {
		if (querySite.getParent() instanceof GitRepositorySite) {
			// filter the list to the project of this repository,
			// matched by the repository name taken from the clone URL
			GitRepositorySite gitRepositorySite = (GitRepositorySite) querySite
					.getParent();
			String cloneUrl = gitRepositorySite.getSshCloneUrl();
			String repo = cloneUrl.substring(cloneUrl.lastIndexOf("/") + 1);
			return repo.equals(change.getProject());
		}
		// Sites not tied to a repository leave the project test to the Gerrit site.
		return querySite.getGerritSite().isForProject(change.getProject());
	}
	
	private GerritClient getGerritClient(GerritQuerySite querySite) throws RemoteException, MalformedURLException, EGerritException, URISyntaxException {
		String gerritServer;
		// Repository sites get the server URL from the SCM viewer URL through a SOAP client; any
		// other parent must be an IGerritQueryContainer.
		if (querySite.getParent() instanceof GitRepositorySite) {
			GitRepositorySite gitRepositorySite = (GitRepositorySite) querySite
					.getParent();
			gerritServer = com.galroto.git.Activator.getScmViewerUrl(
					SoapClient.getSoapClient(gitRepositorySite.getSourceForgeSite()), gitRepositorySite);
		} else {
			gerritServer = ((IGerritQueryContainer) querySite.getParent()).getServerUrl();
		}

		GerritClient gerritClient = clientMap.get(querySite.getSourceForgeSite().getUser() + gerritServer);

		if (gerritClient != null) {
			GerritCredentials credentials = gerritClient.getRepository().getCredentials();
			// A cached client is reused only while its stored password equals the site's current
			// one; otherwise a new client is built and replaces the map entry.
			if (!credentials.getPassword().equals(querySite.getSourceForgeSite().getPassword())) {
				gerritClient = null;
			}
		}
		
		if (gerritClient == null) {	
			// Self-signed certificates are accepted as before, unless EGerrit's server list says not for this server
			boolean selfSigned = true;
			for (GerritServerInformation server : ServersStore.getAllServers()) {
				if (gerritServer.equals(server.getServerURI()) && querySite.getSourceForgeSite().getUser().equals(server.getUserName())) {
					selfSigned = server.isSelfSigned();
				}
			}
			GerritRepository gerritRepository = new GerritRepository(gerritServer);
			GerritCredentials credentials = new GerritCredentials(querySite.getSourceForgeSite().getUser(), querySite.getSourceForgeSite().getPassword());
			gerritRepository.setCredentials(credentials);
			// Both the repository and the server information get the same self-signed setting.
			gerritRepository.acceptSelfSignedCerts(selfSigned);
			
			//Server information carrying the site credentials
			GerritServerInformation serverInfo = new GerritServerInformation(gerritServer, gerritServer);
			serverInfo.setUserName(querySite.getSourceForgeSite().getUser());
			serverInfo.setPassword(querySite.getSourceForgeSite().getPassword());
			serverInfo.setSelfSigned(selfSigned);
			gerritRepository.setServerInfo(serverInfo);
			
			gerritClient = gerritRepository.instantiateGerrit();
			// The client is cached before the store is updated, so a failure while saving still
			// leaves it cached.
			clientMap.put(querySite.getSourceForgeSite().getUser() + gerritServer, gerritClient);
			
			//Add server information to the store if it is not there
			boolean serverFound = false;
			List<GerritServerInformation> servers = ServersStore.getAllServers();
			for (GerritServerInformation server : servers) {
				// An entry counts as present only if URI, user name and password all match, so a
				// changed password adds a second entry for the same server and user.
				if (server.getServerURI().equals(serverInfo.getServerURI()) &&
					server.getUserName().equals(serverInfo.getUserName()) &&
					server.getPassword().equals(serverInfo.getPassword())) {
					serverFound = true;
					break;
				}
			}
			
			if (!serverFound) {
				// Adds to the list returned by getAllServers and saves that whole list.
				servers.add(serverInfo);
				ServersStore.saveServers(servers);
			}
			
			return gerritClient;
		}
		return gerritClient;
	}
}
