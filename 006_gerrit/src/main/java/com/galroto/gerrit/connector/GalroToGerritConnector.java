package com.galroto.gerrit.connector;

import com.galroto.ee.GitRepositorySite;
import com.galroto.ee.IGerritQueryContainer;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.actions.OpenWithWebBrowserAction;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.gerrit.AbstractGerritConnector;
import com.galroto.gerrit.GerritChangeSite;
import com.galroto.gerrit.GerritQuerySite;
import com.galroto.gerrit.GerritSite;
import com.galroto.gerrit.IGerritChange;
import com.galroto.git.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Implemtation of Gerrit Connector that integrates with Gerrit hosted on
 * TeamForge.
 *
 */
public class GalroToGerritConnector extends AbstractGerritConnector {

    /**
     * Opens the specified <code>GerritChange</code> in a web browser.
     *
     * @param change <code>GerritChange</code>, to open in web browser.
     */
    @Override
    public void openChangeEditor(GerritChangeSite change) {
        // The action opens whatever is currently selected, so the change is handed over as a
        // one-element selection before run is called.
        OpenWithWebBrowserAction openAction = new OpenWithWebBrowserAction();
        openAction.selectionChanged(openAction, new StructuredSelection(change));
        openAction.run(null);
    }

    /**
     * Get the Gerrit changes for this query site.
     *
     * @param querySite
     * @return array of Gerrit changes
     * @throws Exception
     */
    @Override
    public IGerritChange[] getChanges(GerritQuerySite querySite) throws Exception {
        GerritSite gerritSite = querySite.getGerritSite();

        SourceForgeSite teamForgeSite = querySite.getSourceForgeSite();

        // Without a Gerrit site the URL comes from TeamForge over SOAP, and the parent is cast to
        // GitRepositorySite, which throws ClassCastException for any other parent.
        String gerritUrl = gerritSite == null ?
                Activator.getScmViewerUrl(
                        SoapClient.getSoapClient(teamForgeSite),
                        (GitRepositorySite) querySite.getParent()) :
                            ((IGerritQueryContainer) querySite.getParent()).getServerUrl();

        // retrieve changes that match this query
        GerritRestClient client =
                GerritRestClient.getClient(
                        GerritRestClient.getPlatformProxy(teamForgeSite.getSiteUrl()),
                        gerritUrl,
                        teamForgeSite.getSiteUrl(),
                        teamForgeSite.getUserId(),
                        teamForgeSite.getPassword(),
                        teamForgeSite.getTimeout());

        final String queryString;
        // Built-in types map to fixed searches and any other value uses the stored custom string.
        // Terms are joined with "+" because the string goes into the request URL with only spaces
        // encoded.
        switch (querySite.getType()) {
            // owner
            case GerritQuerySite.MY_CHANGES:
                queryString = "owner:" + teamForgeSite.getUser();
                break;
            // watched
            case GerritQuerySite.MY_WATCHED_CHANGES:
                queryString = "watchedby:" + teamForgeSite.getUser();
                break;
            // mine
            case GerritQuerySite.MY_OPEN_CHANGES:
                queryString = "is:open+owner:" + teamForgeSite.getUser();
                break;
            // open
            case GerritQuerySite.ALL_OPEN_CHANGES:
                queryString = "status:open";
                break;
            // all open pull requests owned by the current user
            case GerritQuerySite.MY_OPEN_PULL_REQUESTS:
                // This adds a second request parameter after the search, so user "dev" sends
                // "query=is:open+owner:dev&pull_requests_only=1".
                queryString = "is:open+owner:" + teamForgeSite.getUser() + "&pull_requests_only=1";
                break;
            // reviewer
            case GerritQuerySite.ASSIGNED_TO_ME:
                queryString = "is:open+reviewer:" + teamForgeSite.getUser();
                break;
            // custom
            default:
                queryString = querySite.getQueryString();
        }

        List<IGerritChange> changeList = new ArrayList<IGerritChange>();
        // A null result is treated as no changes.
        IGerritChange[] changes = client.getChanges(queryString);
        // filter the query results
        if (changes != null) {
            for (IGerritChange change : changes) {
                if (include(querySite, gerritSite, change))
                    changeList.add(change);
            }
        }

        // The result is an empty array rather than null when nothing matches.
        IGerritChange[] filteredChanges = new IGerritChange[changeList.size()];
        changeList.toArray(filteredChanges);
        return filteredChanges;
    }

    /**
     * The else branch is reached only with a non-null Gerrit site, because a null one already
     * forced the Git repository parent cast above. A clone URL ".../scm/repo1" keeps only "repo1".
     * A URL ending in "/" gives "" and matches nothing.
     */
    private static boolean include(GerritQuerySite querySite, GerritSite gerritSite, IGerritChange change) {
        // for all repositories at same server side, only return changes
        // for the current Git repository
        if (querySite.getParent() instanceof GitRepositorySite) {
            GitRepositorySite gitRepositorySite =
                    (GitRepositorySite) querySite.getParent();
            String cloneUrl = gitRepositorySite.getSshCloneUrl();
            String repo = cloneUrl.substring(cloneUrl.lastIndexOf("/") + 1);
            return repo.equals(change.getProject());
        } else {
            // we are working with a Gerrit site, so return changes for its projects
            return gerritSite.isForProject(change.getProject());
        }
    }
}
