/*
 * Builds the children of a project's Gerrit node in the site tree and answers which Git
 * repositories belong to that project. getChildSites asks the SOAP client for the project's
 * repositories, stores each Git repository's last clone URL segment in gitRepositories and its
 * details in repositoryMap, and records for each Gerrit URL whether any repository there has
 * category "pull_request". It then adds one GerritServerSite per configured server when the
 * configured list does not have exactly one entry, and otherwise adds the fixed queries, an
 * optional pull request query and the matching custom queries. isForProject and getRepository fill
 * both fields lazily through getChildSites, and getSiteUrl and getChildSites read gerritServers on
 * each call.
 */
package com.galroto.gerrit;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.GitRepositorySite;
import com.galroto.ee.IGerritQueryContainer;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.scm.RepositoryDO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

public class GerritSite extends AbstractSourceForgeSite implements
        IGerritQueryContainer {

    /**
     * Null means no project-level servers, so the URL is derived from the site. Exactly one entry
     * acts as a single server. Any other size, empty included, makes getSiteUrl return null and
     * makes getChildSites list per-server nodes instead of queries.
     */
    private List<String> gerritServers;
    /**
     * Null until getChildSites first runs, and replaced on each run; holds repository names taken
     * from the SSH clone URLs.
     */
    private List<String> gitRepositories;
    /**
     * Maps each repository name to its details; a value may be null when a Git repository carries
     * none.
     */
    private Map<String, RepositoryDO> repositoryMap;

    @Override
    public String getText() {
        return "Gerrit";
    }

    public Image getImage() {
        return com.galroto.ee.Activator.getDefault().getImageRegistry()
                .get("gerrit.png");
    }

    public boolean hasChildren() {
        return true;
    }

    @Override
    public String getSiteUrl() {
        if (gerritServers == null) {
            // no project specific Gerrit servers configured: use default URL
            StringBuffer bf = new StringBuffer(getSourceForgeSite().getSiteUrl());
            if (!getSourceForgeSite().getSiteUrl().endsWith("/")) {
                bf.append("/");
            }
            bf.append("gerrit");
            return bf.toString();
        } else {
            if (gerritServers.size() == 1) {
                return gerritServers.get(0);
            } else {
                // Reached for an empty list or for two or more servers, so getServerUrl also gives
                // null in those cases.
                return null;
            }
        }
    }

    public void setGerritServers(List<String> gerritServers) {
        this.gerritServers = gerritServers;
    }

    protected IGalroToSite[] getChildSites() {
        List<IGalroToSite> childList = new ArrayList<IGalroToSite>();

        // Both fields are rebuilt on every call, so repeated refreshes do not pile up duplicates.
        // Once set they are non-null, which ends the lazy loading in isForProject and
        // getRepository even if the lookup below fails.
        gitRepositories = new ArrayList<String>();
        repositoryMap = new HashMap<String, RepositoryDO>();
        // Stays null unless an error node was added; a non-null value later suppresses all query
        // nodes.
        ExceptionSite exceptionSite = null;
        // Gerrit server -> has review repositories?
        Map<String, Boolean> serverPullRequestRepoMap = new HashMap<String, Boolean>();
        try {

            IGerritConnector[] gerritConnectors = Activator
                    .getGerritConnectors();
            // Without any connector this error node is the only child, and both repository
            // collections stay empty.
            if (gerritConnectors == null || gerritConnectors.length == 0) {
                exceptionSite = new ExceptionSite(new Exception(
                        "No GalroTo Gerrit connector installed."));
                childList.add(exceptionSite);
            } else {
                try {
                    // determine Git repositories of the project
                    SoapClient connector = SoapClient
                            .getSoapClient(getSourceForgeSite());
                    // A parent that is not a ProjectSite throws ClassCastException here, and the
                    // inner catch turns it into an error node.
                    ProjectSite projectSite = (ProjectSite) getParent();
                    Set<IGalroToSite> repositories = connector
                            .getProjectRepositories(projectSite);
                    for (IGalroToSite repository : repositories) {
                        if (repository instanceof GitRepositorySite) {
                            GitRepositorySite gitRepository = (GitRepositorySite) repository;

                            // get repository name
                            String cloneUrl = gitRepository.getSshCloneUrl();
                            String repo = cloneUrl.substring(cloneUrl
                                    .lastIndexOf("/") + 1);
                            gitRepositories.add(repo);

                            // get repository details
                            RepositoryDO repoDo = gitRepository
                                    .getRepositoryDO();
                            // check if review repository for Gerrit server
                            // exists
                            if (repoDo != null) {
                                String gerritUrl = gitRepository.getGerritUrl();
                                if (gerritUrl != null) {
                                    // The flag is ORed across repositories, so a server stays true
                                    // once any one of its repositories is a pull request
                                    // repository. For example, repository A with "pull_request"
                                    // and repository B without it, on one URL, give true after A,
                                    // and true | false = true after B.
                                    boolean doesServerHavePullRequestRepo = serverPullRequestRepoMap
                                            .containsKey(gerritUrl)
                                            && serverPullRequestRepoMap
                                                    .get(gerritUrl);
                                    doesServerHavePullRequestRepo |= "pull_request"
                                            .equals(repoDo
                                                    .getParamValue("RepoCategory"));
                                    serverPullRequestRepoMap.put(gerritUrl,
                                            doesServerHavePullRequestRepo);
                                }
                            }
                            // store details of repository for later use
                            repositoryMap.put(repo, repoDo);
                        }
                    }
                } catch (Exception e) {
                    // A failure stops collecting and may leave the fields partly filled.
                    // Per-server nodes below are still added, but query nodes are skipped because
                    // exceptionSite is now set.
                    exceptionSite = new ExceptionSite(e);
                    childList.add(exceptionSite);
                }

                // Example: two configured servers give two GerritServerSite children. Each is
                // flagged only if its URL exactly matches the Gerrit URL of a repository that had
                // a pull request repository. An empty list adds no children here.
                if (gerritServers != null && gerritServers.size() != 1) {
                    // Gerrit servers configured at project level
                    // add project queries node for each Gerrit server
                    for (String gerritServer : gerritServers) {
                        // containsKey is checked first, so get never unboxes a missing entry as
                        // null.
                        GerritServerSite gerritServerSite = new GerritServerSite(
                                gerritServer, serverPullRequestRepoMap
                                        .containsKey(gerritServer)
                                        && serverPullRequestRepoMap
                                                .get(gerritServer));
                        gerritServerSite.setParent(this);
                        childList.add(gerritServerSite);
                    }
                }
            }

            // show Gerrit queries if connector is available and
            // no multiple Gerrit servers configured at project level
            if (exceptionSite == null
                    && (gerritServers == null || gerritServers.size() == 1)) {
                // Note: the query site IDs have to be unique

                GerritQuerySite myChanges = new GerritQuerySite(GerritQuerySite.MY_CHANGES);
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
                // ASSIGNED_TO_ME is added before ALL_OPEN_CHANGES, so child order is not ID order.
                GerritQuerySite openChangesReviewer = new GerritQuerySite(
                        GerritQuerySite.ASSIGNED_TO_ME);
                openChangesReviewer.setParent(this);
                childList.add(openChangesReviewer);
                GerritQuerySite allOpenChanges = new GerritQuerySite(
                        GerritQuerySite.ALL_OPEN_CHANGES);
                allOpenChanges.setParent(this);
                childList.add(allOpenChanges);

                // add review requests query if and only if Gerrit server has at
                // least one pull request repository
                String gerritServer = gerritServers == null ? getSiteUrl()
                        : gerritServers.get(0);
                // The lookup compares strings exactly. In default mode the derived site URL must
                // equal a repository's Gerrit URL; in single-server mode the one configured entry
                // must equal it.
                boolean existsPullRequestRepo = serverPullRequestRepoMap
                        .containsKey(gerritServer)
                        && serverPullRequestRepoMap.get(gerritServer);
                if (existsPullRequestRepo) {
                    GerritQuerySite myPullRequests = new GerritQuerySite(
                            GerritQuerySite.MY_OPEN_PULL_REQUESTS);
                    myPullRequests.setParent(this);
                    childList.add(myPullRequests);
                }

                // add custom queries
                GerritQuerySite[] customQueries = Activator.getDefault()
                        .getAllQueries(getSourceForgeSite());
                // A custom query is shown when it has no project id or this site's project id, and
                // when its server URL equals getServerUrl exactly; queries without a server URL
                // never appear here.
                for (GerritQuerySite customQuery : customQueries) {
                    if ((customQuery.getProjectId() == null || customQuery
                            .getProjectId().equals(getProjectId()))
                            && customQuery.getServerUrl() != null
                            && customQuery.getServerUrl().equals(getServerUrl())) {
                        customQuery.setParent(this);
                        childList.add(customQuery);
                    }
                }
            }
        } catch (Exception e) {
            // Any later failure, such as one from getAllQueries, appends an error node after the
            // children gathered so far.
            exceptionSite = new ExceptionSite(e);
            childList.add(exceptionSite);
        }

        // Children keep insertion order, so the fixed queries come before the optional pull
        // request query and the custom queries.
        IGalroToSite[] childSites = new IGalroToSite[childList.size()];
        childList.toArray(childSites);
        return childSites;
    }

    /**
     * Reads the project's repositories first if getChildSites has not run yet.
     */
    public boolean isForProject(String repo) {
        // Building the children here contacts the server and throws the nodes away. With no
        // connector the list is empty and every name gives false.
        if (gitRepositories == null) getChildSites();
        // determine if Gerrit is enabled for given repository name
        return gitRepositories.contains(repo);
    }

    // IGerritQueryContainer implementation

    @Override
    public String getServerUrl() {
        // Null whenever getSiteUrl is null, that is, for an empty or multi-entry server list.
        return getSiteUrl();
    }

    @Override
    public String getRepoUrl() {
        return null;
    }

    /**
     * Reads the project's repositories first if getChildSites has not run yet. Gives null for an
     * unknown name or a repository without details.
     */
    public RepositoryDO getRepository(String repo) {
        if (repositoryMap == null) getChildSites();
        return repositoryMap.get(repo);
    }

}
