/*
 * A tree node for one Gerrit change query, either a built-in query chosen by a type constant or a
 * custom query with its own label and query string. Its children are the changes the default
 * Gerrit connector returns for it, each wrapped in a GerritChangeSite, and any error becomes an
 * ExceptionSite child instead. Custom queries are written by storeQuery into a child of the source
 * forge site's "gerritQueries" preferences node, and that node is later removed by discard. The
 * delete and edit actions act on the current selection of the site view, and include decides
 * whether a query result belongs under this query's parent.
 */
package com.galroto.gerrit;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.GitRepositorySite;
import com.galroto.ee.IGerritQueryContainer;
import com.galroto.gerrit.actions.DeleteGerritQueryAction;
import com.galroto.gerrit.actions.EditGerritQueryAction;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class GerritQuerySite extends AbstractSourceForgeSite {

	/**
	 * One of the type constants; CUSTOM_QUERY marks a user-defined query and switches getText,
	 * equals, compareTo and the actions to their custom behaviour.
	 */
	private int type;

	private String text;

	private String queryString;

	private String projectId;

	private String serverUrl;

	private String repoUrl;

	private Preferences node;

	public final static int MY_CHANGES = 0;

	public final static int MY_WATCHED_CHANGES = 1;

	public final static int MY_OPEN_CHANGES = 2;

	public final static int ALL_OPEN_CHANGES = 3;

	public final static int MY_OPEN_PULL_REQUESTS = 4;
	
	public final static int ASSIGNED_TO_ME = 5;

	public final static int CUSTOM_QUERY = 99;

	public final static String MY_CHANGES_TEXT = Messages.GerritQuerySite_0;

	public final static String MY_WATCHED_CHANGES_TEXT = Messages.GerritQuerySite_1;

	public final static String ALL_OPEN_CHANGES_TEXT = Messages.GerritQuerySite_2;

	public final static String MY_OPEN_CHANGES_TEXT = "My open changes";

	public final static String MY_OPEN_PULL_REQUESTS_TEXT = "My pull requests";

	public final static String ASSIGNED_TO_ME_TEXT = "Assigned to me";

	public final static String PREF_GERRIT_QUERIES_NODE = "gerritQueries"; //$NON-NLS-1$

	public final static String NODE_DESCRIPTION = "description"; //$NON-NLS-1$

	public final static String NODE_PROJECT_ID = "projectId"; //$NON-NLS-1$

	public final static String NODE_SERVER_URL = "serverUrl"; //$NON-NLS-1$

	public final static String NODE_REPO_URL = "repoUrl"; //$NON-NLS-1$

	public final static String NODE_QUERY_STRING = "queryString"; //$NON-NLS-1$

	/**
	 * Used for built-in queries, so text and queryString stay null and getText supplies the label
	 * from the type.
	 */
	public GerritQuerySite(int type) {
		super();
		this.type = type;
	}

	public GerritQuerySite(String text, String queryString) {
		this(GerritQuerySite.CUSTOM_QUERY);
		this.text = text;
		this.queryString = queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public String getQueryString() {
		return queryString;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getRepoUrl() {
		return repoUrl;
	}

	public void setRepoUrl(String repoUrl) {
		this.repoUrl = repoUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Custom queries show their stored text; built-in types map to a fixed label, and an unmatched
	 * type falls back to the superclass text.
	 */
	public String getText() {
		if (isCustomQuery()) {
			return text;
		}
		switch (this.type) {
		case MY_CHANGES:
			return MY_CHANGES_TEXT;
		case MY_WATCHED_CHANGES:
			return MY_WATCHED_CHANGES_TEXT;
		case MY_OPEN_CHANGES:
			return MY_OPEN_CHANGES_TEXT;
		case ALL_OPEN_CHANGES:
			return ALL_OPEN_CHANGES_TEXT;
		case MY_OPEN_PULL_REQUESTS:
			return MY_OPEN_PULL_REQUESTS_TEXT;
		case ASSIGNED_TO_ME:
			return ASSIGNED_TO_ME_TEXT;
		}
		return super.getText();
	}

	public Image getImage() {
		return com.galroto.ee.Activator.getDefault().getImageRegistry()
				.get("query.gif"); //$NON-NLS-1$
	}

	public boolean hasChildren() {
		return true;
	}

	/**
	 * Asks the default connector for this query's changes on each call; a null result simply gives
	 * no change children.
	 */
	protected IGalroToSite[] getChildSites() {
		List<IGalroToSite> childList = new ArrayList<IGalroToSite>();
		try {
			IGerritConnector gerritConnector = Activator
					.getDefaultGerritConnector();

			if (gerritConnector == null) {
				childList.add(new ExceptionSite(new Exception(
						"No GalroTo Gerrit connector installed."))); //$NON-NLS-1$
			} else {
				IGerritChange[] changes = gerritConnector
						.getChanges(this);
				if (changes != null) {
					for (IGerritChange change : changes) {
						GerritChangeSite changeSite = new GerritChangeSite(
								change);
						changeSite.setParent(this);
						childList.add(changeSite);
					}
				}
			}
		} catch (Exception e) {
			// Unwraps a reflective call's cause so the child shows the underlying error; a cause
			// that is not an Exception falls back to wrapping the outer exception.
			if (e instanceof InvocationTargetException
					&& e.getCause() != null && e.getCause() instanceof Exception) {
				childList.add(new ExceptionSite((Exception) e.getCause()));
			} else {
				childList.add(new ExceptionSite(e));
			}
		}
		IGalroToSite[] childSites = new IGalroToSite[childList.size()];
		childList.toArray(childSites);
		return childSites;
	}

	public boolean include(GerritSite gerritSite,
			GerritQueryResultWrapper queryResult) {
		if (getParent() instanceof GitRepositorySite) {
			// only include if this change is for the given repository
			GitRepositorySite gitRepositorySite = (GitRepositorySite) getParent();
			String cloneUrl = gitRepositorySite.getSshCloneUrl();
			String repo = cloneUrl.substring(cloneUrl.lastIndexOf("/") + 1); //$NON-NLS-1$
			return repo.equals(queryResult.getProject());
		} else {
			// include if the change is for this gerrit site
			return gerritSite.isForProject(queryResult
					.getProject());
		}
	}

	/**
	 * Walks up the ancestors to the nearest GerritSite, returning null when there is none.
	 */
	public GerritSite getGerritSite() {
		IGalroToSite parent = getParent();
		while (parent != null) {
			if (parent instanceof GerritSite) {
				return (GerritSite) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public int getType() {
		return type;
	}

	public boolean isCustomQuery() {
		if (type == GerritQuerySite.CUSTOM_QUERY) {
			return true;
		}
		return false;
	}

	public void setNode(Preferences node) {
		this.node = node;
	}

	public Preferences getNode() {
		return this.node;
	}

	/**
	 * Only custom queries get the Gerrit-specific delete action, primed with the view's current
	 * selection; built-in queries use the superclass action.
	 */
	public IActionDelegate getDeleteAction() {
		if (this.isCustomQuery()) {
			DeleteGerritQueryAction deleteAction = new DeleteGerritQueryAction();
			deleteAction.selectionChanged(null, GalroToSiteView.getView()
					.getSelection());
			return deleteAction;
		} else {
			return super.getDeleteAction();
		}
	}

	/**
	 * Returns true only after the stored node is removed and the queries node flushed; a query
	 * never stored (node is null) or a backing store failure, which is reported, gives false.
	 */
	public boolean discard() {
		Preferences queryPreferences = getSourceForgeSite().getPreferences(
				PREF_GERRIT_QUERIES_NODE);
		if (this.node != null) {
			try {
				node.removeNode();
				queryPreferences.flush();
				return true;
			} catch (BackingStoreException e) {
				com.galroto.desktop.Activator.handleError(e);
			}
		}
		return false;
	}

	public void doubleClick(StructuredViewer viewer) {
		if (this.isCustomQuery()) {
			EditGerritQueryAction editAction = new EditGerritQueryAction();
			editAction.selectionChanged(null, GalroToSiteView.getView()
					.getSelection());
			editAction.run(null);
		}
	}

	/**
	 * Two custom queries sort by label; any other pair compares the type numbers as strings, so a
	 * custom query ("99") sorts after every built-in type 0 to 5, e.g. "3" before "99".
	 */
	public int compareTo(Object compareToObject) {
		if (compareToObject instanceof GerritQuerySite) {
			GerritQuerySite compareToCategory = (GerritQuerySite) compareToObject;
			if (compareToCategory.isCustomQuery() && this.isCustomQuery()) {
				return this.getText()
						.compareTo(compareToCategory.getText());
			} else {
				return Integer.toString(this.type).compareTo(
						Integer.toString((compareToCategory.getType())));
			}
		} else {
			return super.compareTo(compareToObject);
		}
	}

	/**
	 * Custom queries are equal when both parents have the same label, projectId, serverUrl and
	 * repoUrl are each both null or equal, and the labels match; the query string is not compared,
	 * and both parents must be set.
	 */
	public boolean equals(Object obj) {
		if (this.getType() != CUSTOM_QUERY) {
			return super.equals(obj);
		}
		if (!(obj instanceof GerritQuerySite)) {
			return false;
		}
		GerritQuerySite compareTo = (GerritQuerySite) obj;
		if (compareTo.getType() != CUSTOM_QUERY) {
			return super.equals(obj);
		}
		if (!compareTo.getParent().getText().equals(this.getParent().getText())) {
			// different parent
			return false;
		}
		// These paired checks reject a value present on one side only, so the equality checks
		// below need only test the other site's value for null.
		if (compareTo.getProjectId() != null && this.getProjectId() == null) {
			return false;
		}
		if (compareTo.getProjectId() == null && this.getProjectId() != null) {
			return false;
		}
		if (compareTo.getServerUrl() != null && this.getServerUrl() == null) {
			return false;
		}
		if (compareTo.getServerUrl() == null && this.getServerUrl() != null) {
			return false;
		}
		if (compareTo.getRepoUrl() != null && this.getRepoUrl() == null) {
			return false;
		}
		if (compareTo.getRepoUrl() == null && this.getRepoUrl() != null) {
			return false;
		}
		if (compareTo.getProjectId() != null
				&& !compareTo.getProjectId().equals(this.getProjectId())) {
			return false;
		}
		if (compareTo.getServerUrl() != null
				&& !compareTo.getServerUrl().equals(this.getServerUrl())) {
			return false;
		}
		if (compareTo.getRepoUrl() != null
				&& !compareTo.getRepoUrl().equals(this.getRepoUrl())) {
			return false;
		}
		return compareTo.getText().equals(this.getText());
	}

	public static Preferences storeQuery(GerritQuerySite querySite,
			IGerritQueryContainer queryContainer) {
		// The node name is the label, the project id and the parent label, with "/" replaced
		// because "/" separates preference paths (a server node's label is a URL). For example,
		// "a/b", "p1" and "srv" give
		// "a%slash%bp1srv", and a null project id is appended as "null". Storing the same triple
		// again reuses the same node.
		Preferences prefs = querySite
				.getSourceForgeSite()
				.getPreferences(
						PREF_GERRIT_QUERIES_NODE)
				.node(
						(querySite.getText() + querySite
								.getProjectId() + querySite.getParent()
								.getText()).replaceAll("/", "%slash%")); //$NON-NLS-1$ //$NON-NLS-2$
		// The stored description, project id and query string are the values a custom query is
		// rebuilt from.
		prefs.put(NODE_DESCRIPTION, querySite.getText());
		prefs.put(NODE_PROJECT_ID, querySite.getProjectId());
		prefs.put(NODE_QUERY_STRING, querySite.getQueryString());
		// Repository and server URLs are written only when set, so an unset URL is simply absent
		// from the node.
		if (querySite.getRepoUrl() != null) {
			prefs.put(NODE_REPO_URL, querySite.getRepoUrl());
		}
		if (querySite.getServerUrl() != null) {
			prefs.put(NODE_SERVER_URL, querySite.getServerUrl());
		}
		try {
			// Flushing the queries node persists the newly created child node and its values.
			querySite.getSourceForgeSite().getPreferences(
					PREF_GERRIT_QUERIES_NODE).flush();
		} catch (BackingStoreException e) {
			com.galroto.desktop.Activator.handleError(e);
		}
		// Remembers the node so discard can remove this query later.
		querySite.setNode(prefs);
		return prefs;
	}

	/**
	 * Builds e.g. "owner:u1 AND is:open" for user id "u1".
	 */
	public String getMyOpenChangesQuery() {
		StringBuilder sb = new StringBuilder();
		sb.append("owner:"); //$NON-NLS-1$
		sb.append(this.getSourceForgeSite().getUserId());
		sb.append(" AND is:open"); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Uses "self" instead of a user id, matching open changes the current user owns or reviews
	 * whose message contains "Pull-Request-For:".
	 */
	public String getMyPullRequestsQuery() {
		StringBuilder sb = new StringBuilder();
		sb.append("(owner:self OR reviewer:self)"); //$NON-NLS-1$
		sb.append(" AND is:open"); //$NON-NLS-1$
		sb.append(" AND message:{Pull-Request-For:}"); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Builds e.g. "reviewer:u1 AND is:open" for user id "u1".
	 */
	public String getOpenReviewerQuery() {
		StringBuilder sb = new StringBuilder();
		sb.append("reviewer:"); //$NON-NLS-1$
		sb.append(this.getSourceForgeSite().getUserId());
		sb.append(" AND is:open"); //$NON-NLS-1$
		return sb.toString();
	}

}
