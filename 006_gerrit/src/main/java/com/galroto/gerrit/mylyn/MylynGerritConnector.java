/*
 * getChanges takes the Gerrit server URL from the query's parent container and fetches a cached
 * client for the TeamForge site's user. It then runs the search that getQuery builds for the query
 * type, wraps each result, and keeps only the results the query site's include check accepts.
 * Clients are shared across queries through two maps with the same key, and getGerritClient is
 * synchronized so callers can read and update both maps together. openChangeEditor sends a change
 * to the web-browser action rather than to an editor.
 */
package com.galroto.gerrit.mylyn;

import com.galroto.ee.IGerritQueryContainer;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.actions.OpenWithWebBrowserAction;
import com.galroto.gerrit.AbstractGerritConnector;
import com.galroto.gerrit.GerritChangeSite;
import com.galroto.gerrit.GerritQueryResultWrapper;
import com.galroto.gerrit.GerritQuerySite;
import com.galroto.gerrit.GerritSite;
import com.galroto.gerrit.IGerritChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.mylyn.internal.gerrit.core.client.GerritClient;
import org.eclipse.mylyn.internal.gerrit.core.client.GerritQueryResult;

/**
 * The default Gerrit connector, built on Mylyn's Gerrit client: it searches the Gerrit server of
 * the query's container with Gerrit's own query syntax and opens changes in the web browser.
 */
public class MylynGerritConnector extends AbstractGerritConnector {

	/**
	 * One client per user@url key; passwords keeps, under the same key, the password each client
	 * was built with.
	 */
	private Map<String, GerritClient> clients = new HashMap<String, GerritClient>();

	private Map<String, String> passwords = new HashMap<String, String>();

	/**
	 * A client of the Gerrit server at siteUrl, signed in as the TeamForge site's user; kept
	 * until the site's password changes.
	 */
	public synchronized GerritClient getGerritClient(String siteUrl, SourceForgeSite sourceForgeSite) {
		// Two users on the same server, or one user on two servers, get separate clients.
		String key = sourceForgeSite.getUser() + "@" + siteUrl;
		GerritClient client = clients.get(key);
		// A client is rebuilt when none exists or when the site's password differs from the one it
		// was built with. For example, after a password change the new client replaces the old one
		// under the same key.
		if (client == null || !sourceForgeSite.getPassword().equals(passwords.get(key))) {
			client = new GerritClient(siteUrl, sourceForgeSite.getUser(), sourceForgeSite.getPassword());
			clients.put(key, client);
			passwords.put(key, sourceForgeSite.getPassword());
		}
		return client;
	}

	@Override
	public void openChangeEditor(GerritChangeSite change) {
		OpenWithWebBrowserAction openAction = new OpenWithWebBrowserAction();
		// The action acts on its current selection, so the change is selected first and then run.
		openAction.selectionChanged(openAction, new StructuredSelection(change));
		openAction.run(openAction);
	}

	@Override
	public IGerritChange[] getChanges(GerritQuerySite querySite) throws Exception {
		SourceForgeSite teamForgeSite = querySite.getSourceForgeSite();
		String gerritUrl = ((IGerritQueryContainer) querySite.getParent()).getServerUrl();
		GerritClient client = getGerritClient(gerritUrl, teamForgeSite);
		GerritSite gerritSite = querySite.getGerritSite();

		List<IGerritChange> changes = new ArrayList<IGerritChange>();
		// NullProgressMonitor reports no progress and never requests cancellation, so the query
		// runs to completion.
		for (GerritQueryResult result : client.executeQuery(new NullProgressMonitor(), getQuery(querySite))) {
			GerritQueryResultWrapper change = new GerritQueryResultWrapper(result);
			if (querySite.include(gerritSite, change)) {
				changes.add(change);
			}
		}
		// A typed array of exact size; it is empty when nothing matches.
		return changes.toArray(new IGerritChange[changes.size()]);
	}

	/**
	 * The Gerrit search for the query's type.
	 */
	static String getQuery(GerritQuerySite querySite) {
		String user = querySite.getSourceForgeSite().getUser();
		// The fixed types build a search from the site user; for user u, MY_CHANGES becomes
		// "owner:u". Some types take their search from the query site, and any type not listed
		// falls back to the query's own string.
		switch (querySite.getType()) {
		case GerritQuerySite.MY_CHANGES: return "owner:" + user;
		case GerritQuerySite.MY_WATCHED_CHANGES: return "watchedby:" + user;
		case GerritQuerySite.MY_OPEN_CHANGES: return querySite.getMyOpenChangesQuery();
		case GerritQuerySite.ALL_OPEN_CHANGES: return "status:open";
		case GerritQuerySite.MY_OPEN_PULL_REQUESTS: return querySite.getMyPullRequestsQuery();
		case GerritQuerySite.ASSIGNED_TO_ME: return querySite.getOpenReviewerQuery();
		default: return querySite.getQueryString();
		}
	}

}
