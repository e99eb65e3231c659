/*
 * Backs the repository browser's REST services with Git reads through JGit. It opens a repository
 * by key, resolves refspecs or the default branch to a commit, and then lists trees, reads blob
 * bytes, walks history (with optional rename following), collects notes, tags and branches, and
 * builds diffs, per-file stats and blame results. Most public methods funnel through a few shared
 * helpers: resolveRefspec and getDefaultBranchId pick the start object, getByteContent and
 * getBytes load blob bytes, getEncoding and decodeString turn bytes into text, and getMimeType
 * classifies content. Shared state is the injected last-commit cache provider and repository
 * manager, plus a static mime detector and UTC formatter set up at class load. Links in returned
 * models are built by appending "repos/", the repository key and a route to baseUrl, so baseUrl is
 * expected to end with a separator.
 */
package com.galroto.gerrit.repository.browser;

import com.galroto.gerrit.repository.browser.caches.LastCommitCache;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.Blame;
import com.galroto.gerrit.repository.browser.model.Branch;
import com.galroto.gerrit.repository.browser.model.Commit;
import com.galroto.gerrit.repository.browser.model.CommitsWithPath;
import com.galroto.gerrit.repository.browser.model.Diff;
import com.galroto.gerrit.repository.browser.model.File;
import com.galroto.gerrit.repository.browser.model.FileWithConflicts;
import com.galroto.gerrit.repository.browser.model.Line;
import com.galroto.gerrit.repository.browser.model.Link;
import com.galroto.gerrit.repository.browser.model.Path;
import com.galroto.gerrit.repository.browser.model.PathRename;
import com.galroto.gerrit.repository.browser.model.Reference;
import com.galroto.gerrit.repository.browser.model.Stats;
import com.galroto.gerrit.repository.browser.model.Submodule;
import com.galroto.gerrit.repository.browser.model.Tag;
import com.galroto.gerrit.repository.browser.model.Tree;
import com.galroto.gerrit.repository.browser.model.TreeNode;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gerrit.common.ProjectUtil;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import eu.medsea.mimeutil.MimeException;
import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.ws.rs.core.Response.Status;

import org.eclipse.jgit.api.BlameCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListNotesCommand;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.blame.BlameResult;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.diff.RenameDetector;
import org.eclipse.jgit.errors.AmbiguousObjectException;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.BlobBasedConfig;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.revwalk.RevBlob;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.Base64;
import org.eclipse.jgit.util.io.NullOutputStream;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.mozilla.universalchardet.UniversalDetector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General utility methods to support RESTful web services.
 */
@Singleton
public class Utilities {

    /**
     * Static and shared by every instance; the detectors are registered once in the static block
     * below, before any call to getMimeType can use them.
     */
    private static final MimeUtil2 mimeUtil;
    static {
        mimeUtil = new MimeUtil2();
        // The extension detector lets getMimeType classify by the path name, and the magic
        // detector classifies by the leading content bytes; getMimeType merges the results of
        // both.
        mimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");
        mimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
        // The registry-based detector is added only when the os.name system property contains
        // "windows" in any letter case, as tested by isWin32.
        if (isWin32()) {
            mimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.WindowsRegistryMimeDetector");
        }
    }

    /**
     * The pattern has no zone or offset field, so getUtcDateString converts to UTC first and
     * appends a literal "Z" itself.
     */
    public static final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeZone utc = DateTimeZone.forID("UTC");

    /**
     * Resolved with get() at each use in getLastCommit; entries are keyed by the resolved tip
     * object id name plus the path and hold a commit sha.
     */
    private Provider<LastCommitCache> cache;
    private GitRepositoryManager repositoryManager;

    private static final Logger LOG = LoggerFactory.getLogger(Utilities.class);

    /**
     * Guice constructor injection; because the class is a singleton, both fields are shared by
     * every request that uses it.
     */
    @Inject
    Utilities(Provider<LastCommitCache> cache, GitRepositoryManager repositoryManager) {
        this.cache = cache;
        this.repositoryManager = repositoryManager;
    }

    /**
     * Return the requested repository or throw an application exception if the
     * repository cannot be found.
     *
     * @param repo_key The repository key (format = ProjectName[.git])
     * @return the requested repository
     * @throws AppException
     * @throws IOException
     */
    public Repository getRepository(String repo_key) throws AppException, IOException {

        try {
            // stripGitSuffix removes a trailing ".git", so "proj.git" and "proj" open the same
            // project; the opened Repository is returned to the caller and is not closed here.
            return repositoryManager.openRepository(Project.NameKey.parse(ProjectUtil.stripGitSuffix(repo_key)));

        } catch (RepositoryNotFoundException e) {
            // Only a missing repository is turned into a 404 AppException; other IOExceptions from
            // the manager propagate unchanged.
            throw new AppException(Status.NOT_FOUND.getStatusCode(), "RepositoryNotFound",
                    "Repository " + ProjectUtil.stripGitSuffix(repo_key) + " not found", null, null);

        }
    }

    /**
     * Return all the local branches in the given repository.
     *
     * @param repository repository to find branches in
     * @param fullName include the full name (refs/heads/) for each branch if true
     * @param limit the maximum number to return (0 = 0, -1 = all)
     * @return a list of branches
     * @throws IOException
     */
    public List<Reference> getLocalBranches(Repository repository, boolean fullName, int limit) throws IOException {

        // The limit is applied in getRefs: 0 returns an empty list without reading the ref
        // database, a negative value returns all branches, and a positive value keeps that many
        // after sorting.
        return getRefs(repository, Constants.R_HEADS, fullName, limit);
    }

    /**
     * Return the object id of the default branch for the provided repository.
     * This is based on the HEAD reference unless that commit no longer exists in
     * which case the default will be the most recently modified branch.
     *
     * @param repository
     * @return
     * @throws Exception
     */
    public ObjectId getDefaultBranchId(Repository repository) throws Exception {

        // resolve returns null when HEAD cannot be turned into an object id, for example when it
        // is a symbolic ref to a branch that does not exist.
        ObjectId object = repository.resolve(Constants.HEAD);

        // If HEAD does not point to a valid commit (synch issue) we return the
        // latest updated branch as the HEAD
        if (object == null) {
            // Full names are requested, but only each branch's date and referenced object id are
            // used below.
            List<Reference> branchModels = getLocalBranches(repository, true, -1);

            if (branchModels.size() > 0) {
                Reference branch = null;
                // reset date to 0 so all other dates will be greater
                Date lastDate = new Date(0);
                for (Reference branchModel : branchModels) {
                    // Strict after(): when two branches share the newest date, the one met first
                    // in the list keeps the slot.
                    if (branchModel.getDate().after(lastDate)) {
                        branch = branchModel;
                        lastDate = branch.getDate();
                    }
                }

                object = branch.getReferencedObjectId();
            }
        }

        // Null is possible when HEAD does not resolve and there are no local branches;
        // getLastCommit turns that into a 404 BranchNotFound.
        return object;
    }

    /**
     * @return a list of files from a directory or a file path
     */
    public List<Path> getFolderOrFileContents(String repoKey, String canonicalWebUrl,
            String baseUrl, String refspec,
            Repository repository, String path, RevCommit commit, String collapseEmptyDirectories,
            String utf8Only, Map<String, Submodule> submoduleMap, ProjectUtilities projectUtilities)
            throws Exception {
        // Delegates with noContents and selfOnly both false: a file path returns that single file
        // with its contents, a folder path returns its direct children, and no path returns the
        // root level.
        return getFolderOrFileContents(repoKey, canonicalWebUrl, baseUrl, refspec, repository, path, commit,
                collapseEmptyDirectories, utf8Only, false, false, submoduleMap,  projectUtilities);
    }

    /**
     * @return a list of files from a directory or a file path
     */
    public List<Path> getFolderOrFileContents(String repoKey, String canonicalWebUrl,
            String baseUrl, String refspec,
            Repository repository, String path, RevCommit commit, String collapseEmptyDirectories,
            String utf8Only, boolean noContents,
            boolean selfOnly, Map<String, Submodule> submoduleMap, ProjectUtilities projectUtilities)
            throws Exception {

        // The result is built in up to two walks: a recursive walk first checks whether the path
        // names a file and returns just that entry, otherwise a non-recursive walk lists the
        // folder's direct children, or only the folder itself when selfOnly is set.
        List<Path> pathList = new ArrayList<Path>();

        if (commit == null) {
            // A null commit means the default branch: getCommit with a null id goes through
            // getDefaultBranchId.
            commit = getCommit(repository, null);
        }

        List<TreeFilter> filters = new ArrayList<TreeFilter>();
        if (!Strings.isNullOrEmpty(path)) {
            // A PathFilter also lets through the parent trees that lead to the path, which the
            // second walk relies on to descend to the target folder.
            filters.add(PathFilter.create(path));
        }

        // The host of the canonical web URL is what getSubmoduleMap compares submodule URL hosts
        // against to decide whether a submodule lives on the same server; a malformed URL throws
        // URISyntaxException.
        String host = new URI(canonicalWebUrl).getHost();

        // Callers may pass a map they already built; bypassEmptyTree passes its map on, so
        // .gitmodules is parsed once per listing rather than once per collapsed folder.
        if (submoduleMap == null) {
            submoduleMap = getSubmoduleMap(host, repoKey, repository, commit.getTree(), projectUtilities);
        }

        if (!Strings.isNullOrEmpty(path)) {

            boolean file = false;

            // check if it is worth checking if this is a file
            try (TreeWalk tw = new TreeWalk(repository)) {
                tw.addTree(commit.getTree());
                // Recursive mode lets the filter reach a nested file directly without entering
                // each parent tree by hand.
                tw.setRecursive(true);
                setTreeFilters(tw, filters);
                while (tw.next()) {
                    // Only an exact match counts; the loop stops at the first entry whose full
                    // path equals the requested path, whether or not it turns out to be a file.
                    if (tw.getPathString().equals(path)) {

                        if (!tw.isSubtree()) {
                            file = true;
                            // Contents are loaded unless noContents is set; utf8Only is enabled
                            // only by the exact string "1".
                            pathList.add(getPath(repository, repoKey, baseUrl, refspec, tw, path, commit, submoduleMap,
                                    !noContents, "1".equals(utf8Only)));
                        }

                        break;
                    }
                }

                // A folder path leaves file false and falls through to the listing walk below.
                if (file) {
                    // Short circuit
                    return pathList;
                }
            }
        }

        try (TreeWalk tw = new TreeWalk(repository)) {
            tw.addTree(commit.getTree());

            // if a path is provided, navigate until we see that path, otherwise start with root level
            if (!Strings.isNullOrEmpty(path)) {
                setTreeFilters(tw, filters);
                tw.setRecursive(false); // when providing a path we do not want to navigate sub-dirs
                // Stays false while the walk passes the ancestors of the path and becomes true
                // once the path entry itself is reached; after that only entries inside it are
                // seen.
                boolean foundFolder = false;
                while (tw.next()) {
                    // Subtrees are entered before the equality test, so the target folder is
                    // entered too and its children come next. Example for "a/b": "a" is entered,
                    // "a/b" is entered and sets foundFolder, then "a/b/x.txt" and "a/b/c" are
                    // listed, and "a/b/c" is not entered.
                    if (!foundFolder && tw.isSubtree()) {
                        tw.enterSubtree();
                    }
                    if (tw.getPathString().equals(path)) {

                        // With selfOnly the folder entry is returned without contents, since
                        // getPath loads contents only for non-tree entries.
                        if (selfOnly) {
                            // return only this directory

                            // do not need to check if this is a file here
                            // because it is handled by the first check
                            pathList.add(getPath(repository, repoKey, baseUrl, refspec, tw, path, commit, submoduleMap,
                                    !noContents, "1".equals(utf8Only)));

                            // we are done here
                            break;

                        } else {
                            // if available, return files and sub directories within this directory
                            foundFolder = true;
                            // Skips adding the folder itself; only the entries after it are
                            // listed.
                            continue;
                        }
                    }

                    // add anything found here once the folder has been seen
                    if (foundFolder) {

                        // Passing the folder as basePath makes names relative to it: "a/b/c.txt"
                        // under "a/b" is named "c.txt". Contents are never loaded for listing
                        // entries.
                        Path pathToAdd = getPath(repository, repoKey, baseUrl, refspec, tw, path, commit, submoduleMap,
                                false, "1".equals(utf8Only));

                        // by-pass empty directories if option selected
                        if (pathToAdd.getType().equals("dir") && "1".equals(collapseEmptyDirectories)) {

                            // With collapseEmptyDirectories set to "1", a folder whose only child
                            // is another folder is replaced by the deepest such descendant, as
                            // resolved by bypassEmptyTree.
                            pathList.add(bypassEmptyTree(pathToAdd, repoKey, canonicalWebUrl, baseUrl, refspec, repository, commit,
                                    submoduleMap, projectUtilities));

                        } else {
                            pathList.add(pathToAdd);
                        }
                    }
                }
            } else { // path not provided, add everything
                tw.setRecursive(false); // only the root level is listed
                // In this branch the path is empty, so the filter list is empty and setTreeFilters
                // leaves the walk unfiltered.
                setTreeFilters(tw, filters);
                while (tw.next()) {
                    // A null basePath makes getPath name each root entry after the last segment of
                    // its path.
                    Path pathToAdd = getPath(repository, repoKey, baseUrl, refspec, tw, null, commit, submoduleMap,
                            false, "1".equals(utf8Only));

                    // by-pass empty directories if option selected
                    if (pathToAdd.getType().equals("dir") && "1".equals(collapseEmptyDirectories)) {

                        pathList.add(bypassEmptyTree(pathToAdd, repoKey, canonicalWebUrl, baseUrl, refspec, repository, commit,
                                submoduleMap, projectUtilities));

                    } else {
                        pathList.add(pathToAdd);
                    }
                }
            }
        }

        // An empty listing with a requested path means neither a file nor a folder of that name
        // exists at the commit, giving a 404; an empty root listing is returned as is.
        if (pathList.isEmpty() && !Strings.isNullOrEmpty(path))  {
            throw getPathNotFoundException(path, refspec);
        }

        // Collections.sort will do an in-place sort. Since we are done with adding
        // elements we can do this here before we return the list.
        Collections.sort(pathList);

        // The list is ordered by Path's own natural ordering.
        return pathList;
    }

    /**
     * An empty filter list leaves the walk unfiltered, a single filter is set directly, and
     * several are combined with AND so an entry must pass all of them.
     */
    private void setTreeFilters(TreeWalk tw, List<TreeFilter> filters) {
        if (!filters.isEmpty()) {
            if (filters.size() == 1) {
                tw.setFilter(filters.get(0));
            } else {
                tw.setFilter(AndTreeFilter.create(filters));
            }
        }
    }

    /**
     * Parses the .gitmodules blob at the root of the given tree into a map keyed by each
     * submodule's path; a tree without that file, or with an unparsable one, yields an empty map.
     */
    public Map<String, Submodule> getSubmoduleMap(String host, String repoKey, Repository repository, RevTree revTree,
            ProjectUtilities projectUtilities) throws AppException, URISyntaxException {
        Map<String, Submodule> submoduleMap = new HashMap<String, Submodule>();

        String path = ".gitmodules";
        // getByteContent gives null when no entry matches the path, and turns read failures into a
        // 404 AppException that propagates to the caller.
        byte[] content = getByteContent(repository, revTree, path);
        if (content != null) {

            BlobBasedConfig config = null;
            try {
                // A null base config means only the blob's own entries are visible.
                config = new BlobBasedConfig(null, content);
            } catch (ConfigInvalidException e) {
                // Invalid contents are logged and then treated like an absent file, so the
                // returned map is empty.
                LOG.warn(".gitmodules contents not a valid Git style configuration.", e);
            }

            if (config != null) {
                Set<String> subsections = config.getSubsections("submodule");
                for (String subsection : subsections) {

                    // Subsections with no path key are skipped entirely and never appear in the
                    // map.
                    String subPath = config.getString("submodule", subsection, "path");

                    if (subPath != null) {
                        Submodule submodule = new Submodule();
                        submodule.setId(subsection);
                        submodule.setPath(subPath);

                        submodule.setUrl(config.getString("submodule", subsection, "url"));
                        submodule.setBranch(config.getString("submodule", subsection, "branch"));

                        String server = null;
                        // Only URLs that Submodule does not report as relative are parsed for a
                        // host; a malformed URL throws URISyntaxException out of this method.
                        if (!submodule.isRelative()) {
                            server = new URI(submodule.getUrl()).getHost();
                        }

                        // attempt to find the project and repository
                        if (submodule.isRelative() || (server != null && server.equalsIgnoreCase(host))) {

                            // keep track of the sub-project and a TeamForge submodule reference
                            submodule.setSameServer(true);

                            String urlExtractedPath = new URI(submodule.getUrl()).getPath();

                            // attempt to extract the project from the path, trying ever longer
                            // trailing segments until a known project is found
                            int fromIndex = urlExtractedPath.length() - 1;
                            int slashIndex;
                            String project = null;
                            do {
                                if (fromIndex <= 0) {
                                    // no known project found
                                    project = null;
                                    break;
                                }
                                // Each pass moves fromIndex back to the previous slash, so the
                                // candidate grows by one leading segment each time and
                                // stripGitSuffix drops any ".git" ending.
                                slashIndex = urlExtractedPath.lastIndexOf('/', fromIndex - 1);
                                project = ProjectUtil.stripGitSuffix(urlExtractedPath.substring(slashIndex + 1));
                                fromIndex = slashIndex;
                            } while (!repositoryManager.list().contains(new Project.NameKey(project)));

                            if (project != null) {
                                submodule.setProject(project);

                                // The submodule counts as the same repository only when the found
                                // project name equals the repository key exactly as passed in.
                                submodule.setSameRepository(repoKey.equals(project));
                            }
                        }

                        // attempt to find the project and repository referenced if the submodule
                        // is from the same server as the repository
                        if (submodule.isSameServer() && !submodule.isSameRepository() && submodule.getProject() != null) {
                            // The extra project and repository lookups run only for same-server
                            // submodules that point at another known project.
                            submodule.setTeamForgeProject(projectUtilities.getTeamForgeProject(submodule.getProject()));
                            submodule.setTeamForgeRepository(
                                    projectUtilities.getTeamForgeRepository(submodule.getProject()));
                        }
                        // A later subsection with the same path replaces an earlier one in the
                        // map.
                        submoduleMap.put(subPath, submodule);
                    }
                }
            }
        }
        return submoduleMap;
    }

    public boolean isFile(Repository repository, RevCommit commit, String path)
            throws MissingObjectException, IncorrectObjectTypeException, CorruptObjectException, IOException {

        // Returns true only when the exact path exists at the commit as a non-tree entry; folders
        // and missing paths both return false.
        try (TreeWalk tw = new TreeWalk(repository)) {
            tw.addTree(commit.getTree());
            tw.setRecursive(true);
            tw.setFilter(PathFilter.create(path));
            while (tw.next()) {
                if (tw.getPathString().equals(path)) {

                    if (!tw.isSubtree()) {
                        return true;
                    }

                    break;
                }
            }
        }
        return false;
    }

    private Path bypassEmptyTree(Path path, String repoKey, String canonicalWebUrl,
            String baseUrl, String refspec, Repository repository,
            RevCommit commit, Map<String, Submodule> submoduleMap, ProjectUtilities projectUtilities) throws Exception {

        // Lists the folder's children with collapsing turned off in the nested call, so collapsing
        // is driven only by the recursion here.
        List<Path> children = getFolderOrFileContents(repoKey, canonicalWebUrl, baseUrl, refspec,
                repository, path.getPath(), commit, null,
                null, submoduleMap, projectUtilities);


        // Example: "a" holding only folder "a/b", which holds a file, returns the Path built for
        // "a/b"; a folder with two children or with a single file child is returned unchanged.
        if (children.size() == 1 && children.get(0).getType().equals("dir")) {

            Path p = bypassEmptyTree(children.get(0), repoKey, canonicalWebUrl,
                    baseUrl, refspec, repository, commit,
                    submoduleMap, projectUtilities);

            return p;
        }

        return path;
    }

    /**
     * Finds the newest commit reachable from the ref, or from the default branch when refName is
     * null, that touches the path, consulting the cache before running a log.
     */
    public RevCommit getLastCommit(Repository repository, String path, String refName) throws Exception {
        ObjectId objectId = null;
        if (refName != null) {
            // A ref that resolves to nothing becomes a 404 RefNotFound, and an unresolvable
            // default branch becomes a 404 BranchNotFound, before the cache is consulted.
            objectId = resolveRefspec(repository, refName);
            if (objectId == null) {
                throw new AppException(Status.NOT_FOUND.getStatusCode(), "RefNotFound",
                        refName + " could not be resolved",
                        null, null);
            }
        } else {
            objectId = getDefaultBranchId(repository);
            if (objectId == null) {
                throw new AppException(Status.NOT_FOUND.getStatusCode(), "BranchNotFound",
                        "Default branch could not be resolved",
                        null, null);
            }
        }

        // The key uses the resolved tip id rather than the ref name, so once a branch moves its
        // old cache entries no longer match.
        String commitSha = cache.get().get(objectId.getName(), path);
        if (commitSha != null) {
            // A cached sha is parsed again in this repository through getCommit; when that yields
            // null the log below runs as if nothing were cached.
            RevCommit revCommit = getCommit(repository, commitSha);
            if (revCommit != null) {
                return revCommit;
            }
        }

        try (Git git = new Git(repository)) {

            LogCommand logCommand = git.log();
            try {
                // If adding the id fails, it is resolved again through getCommit and that commit's
                // id is added instead; when getCommit returns null nothing is added.
                logCommand = logCommand.add(objectId);
            } catch (Exception e) {
                RevCommit rc = getCommit(repository, objectId.getName());
                if (rc != null) {
                    logCommand.add(rc.getId());
                }
            }

            if (!Strings.isNullOrEmpty(path)) {
                // An empty path leaves the log unfiltered, so the result is simply the tip commit.
                logCommand.addPath(path);
            }

            // Only the first commit in log order is needed, which is the newest one touching the
            // path.
            logCommand.setMaxCount(1);
            Iterable<RevCommit> commits = logCommand.call();
            if (commits == null) {
                return null;
            }

            Iterator<RevCommit> iterator = commits.iterator();
            if (iterator.hasNext()) {
                RevCommit revCommit = iterator.next();
                // Only found commits are stored; a path with no commit leaves the cache untouched
                // and the next call runs the log again.
                cache.get().put(objectId.getName(), path, revCommit.getId().getName());
                return revCommit;
            }
        }

        return null;
    }

    /**
     * Return all the notes for the given commit.
     * @param repository The repository
     * @param commit The commit to load notes for
     * @param notesRef The notes reference to load from, expected to be an
     * absolute reference name, e.g. "refs/notes/commits"; if null then default notes ref
     * is retrieved and used.
     * @param allNotes All notes (for the notes reference, as stated above) on the given repository
     * @return The list of notes.
     * @throws GitAPIException
     * @throws MissingObjectException
     * @throws IOException
     */
    public List<com.galroto.gerrit.repository.browser.model.Note> getNotes(Repository repository, RevCommit commit,
            String notesRef, List<Note> allNotes ) throws GitAPIException, MissingObjectException, IOException {

        // Stays null when no note belongs to the commit, so callers receive null rather than an
        // empty list.
        List<com.galroto.gerrit.repository.browser.model.Note> notes = null;

        // A caller listing notes for many commits can pass allNotes once and avoid one notes
        // listing per commit.
        if (allNotes == null) {
            try (Git git = new Git(repository)) {
                ListNotesCommand listNotesCommand = git.notesList();

                // if no notesRef was passed in, then the default will be used
                if (notesRef != null) {
                    listNotesCommand.setNotesRef(notesRef);
                }
                allNotes= listNotesCommand.call();
            }
        }

        for (Note note : allNotes) {
            // A note's name is the id of the object it annotates, so matching it to the commit sha
            // selects the notes attached to this commit.
            if (note.getName().equals(commit.getId().getName())) {
                if (notes == null) {
                    notes = new ArrayList<com.galroto.gerrit.repository.browser.model.Note>();
                }
                com.galroto.gerrit.repository.browser.model.Note noteOnCommit = new com.galroto.gerrit.repository.browser.model.Note();
                // The sha recorded is the note blob's id, while noteOnSha records the annotated
                // commit.
                noteOnCommit.setSha(note.getData().getName());
                noteOnCommit.setNoteOnSha(commit.getId().getName());

                ObjectLoader loader = repository.open(note.getData());
                byte[] contents = getBytes(loader);
                // Note bytes go through decodeString's charset sequence with no preferred charset.
                noteOnCommit.setData(decodeString(contents, (String[]) null));
                notes.add(noteOnCommit);
            }
        }

        return notes;
    }

    public RevCommit getCommit(Repository repository, String objectId) throws Exception {
        RevCommit commit = null;

        ObjectId branchObject;
        if (Strings.isNullOrEmpty(objectId)) {
            // An empty or null id selects the default branch; anything else goes through
            // resolveRefspec, so short branch and tag names are accepted.
            branchObject = getDefaultBranchId(repository);
        } else {
            branchObject = resolveRefspec(repository, objectId);
        }

        // a RevWalk allows commits to be walked - it is all objects
        try (RevWalk walk = new RevWalk(repository)) {
            // parseCommit requires the id to resolve to a commit; other object types make JGit
            // throw.
            commit = walk.parseCommit(branchObject);
        }
        return commit;
    }

    public List<RevCommit> findCommits(Repository repository, String start, String end) throws RevisionSyntaxException,
            AmbiguousObjectException, IncorrectObjectTypeException,
            IOException {

        try (RevWalk walk = new RevWalk(repository)) {
            // Both ends go through repository.resolve, so any revision string JGit understands is
            // accepted.
            ObjectId startId = repository.resolve(start);
            RevCommit startCommit = walk.parseCommit(startId);
            ObjectId endId = repository.resolve(end);
            RevCommit endCommit = walk.parseCommit(endId);

            // The walk starts at end and stops on reaching commits reachable from start, giving
            // the commits between them newest first.
            return RevWalkUtils.find(walk, endCommit, startCommit);
        }
    }

    /**
     * Returns all commits that meet the specified criteria.
     *
     * <p>
     * When a path is given and followRenames is "1", the commits touching the path are
     * collected and the previous names of the path are followed as well.
     * Otherwise a single walk from the start points is done, filtered by the path if one is given.
     * </p>
     * @param repository the git repository object.
     * @param path the resource path we want to filter against ("readme.txt", "folder1/readme.txt", etc).
     * @param followRenames only valid for resources (does not apply to folders): If "1", commits for the
     * previous names of the path will be found too.
     * @param startSha the start Sha from when the start traversing the commit tree backwards.
     * @param refName the refname to only filter for against a particular head.
     * @param limit the number of total commits to be returned.
     * @throws Exception
     */
    public CommitsWithPath getCommits(Repository repository, String path, String followRenames, String startSha, String refName, int limit)
            throws Exception {

        List<RevCommit> commits = new ArrayList<RevCommit>();
        // Start points are the single resolved refName, or every local branch tip that is a commit
        // when no refName is given.
        List<ObjectId> startIds;
        if (!Strings.isNullOrEmpty(refName)) {
            ObjectId objectId = resolveRefspec(repository, refName);
            if (objectId == null) {
                throw new AppException(Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
                        refName + " could not be resolved",
                        null, null);
            }
            startIds = new ArrayList<ObjectId>();
            startIds.add(objectId);
        } else {
            startIds = getStartIds(repository);
        }

        // Rename following applies only when a path is given and followRenames is exactly "1";
        // otherwise the plain walk further down is used.
        if (path != null && "1".equals(followRenames)) {

            // fetch the commits touching this path, then continue with the previous
            // name of the path until no more renames are found

            Boolean includePathRenames = null;
            // workingPath is the name searched in the current pass, followPath remembers the name
            // of the last pass run, and newPath is the later name that a found rename leads to.
            String workingPath = path;
            String followPath = path;
            String newPath = path;
            List<PathRename> pathRenames = null;
            // startCommit holds the oldest new commit of the current pass; getRenamedPath looks
            // for the previous name from there.
            RevCommit startCommit = null;
            // count is shared across all passes, so limit caps the total over every name followed.
            int count = 0;

            try (Git git = new Git(repository)) {
                // Commits are skipped until startSha is met in walk order; once met, the flag
                // stays set for every later pass.
                boolean includeCommit = Strings.isNullOrEmpty(startSha);
                do {
                    boolean commitAdded = false;
                    followPath = workingPath;
                    try (RevWalk walk = new RevWalk(repository)) {
                        PathRename pathRename = null;
                        List<PathFilter> pathFilters = new ArrayList<PathFilter>();
                        pathFilters.add(PathFilter.create(workingPath));
                        // The path filter combined with ANY_DIFF makes the walk yield only commits
                        // that change the working path relative to their parents.
                        walk.setTreeFilter(AndTreeFilter.create(PathFilterGroup.create(pathFilters), TreeFilter.ANY_DIFF));

                        for (ObjectId objectId : startIds) {
                            // Every pass restarts from the original start points and searches the
                            // older name over the whole history reachable from them.
                            walk.markStart(walk.lookupCommit(objectId));
                        }
                        String previousCommit = null;
                        Iterator<RevCommit> iterator = walk.iterator();
                        while (iterator.hasNext()) {
                            RevCommit commit = iterator.next();
                            if (commit.getName().equals(startSha)) {
                                includeCommit = true;
                            }

                            if (!includeCommit) {
                                continue;
                            }

                            // A commit already collected by an earlier pass resets startCommit to
                            // null, which ends rename following after this pass unless a later new
                            // commit sets it again.
                            if (!commit.equals(startCommit)) {
                                if (commits.contains(commit)) {
                                    startCommit = null;
                                } else {
                                    startCommit = commit;
                                    commits.add(commit);
                                    commitAdded = true;
                                    count++;

                                    if (includePathRenames == null) {
                                        // Whether the path is a file is decided once, at the first
                                        // added commit, against newPath; a folder path never
                                        // produces rename records.
                                        includePathRenames = isFile(repository, commit, newPath);
                                    }
                                    // The first new commit of a pass searching a name other than
                                    // the requested path records a rename from followPath to
                                    // newPath; its commit is the sha of the last included commit
                                    // before it in walk order, or null.
                                    if (pathRename == null && includePathRenames && !followPath.equals(path)) {
                                        pathRename = new PathRename();
                                        pathRename.setOldPath(followPath);
                                        pathRename.setNewPath(newPath);
                                        pathRename.setCommit(previousCommit);
                                        if (pathRenames == null) {
                                            pathRenames = new ArrayList<PathRename>();
                                        }
                                        pathRenames.add(pathRename);
                                    }
                                }

                                // A limit of -1 never equals count, which starts at 1 after the
                                // first add, so it means no cap; with limit 3 the walk stops at
                                // the third added commit.
                                if (count == limit) {
                                    break;
                                }
                            }

                            previousCommit = commit.getName();
                        }
                    }
                    // A pass that adds nothing, or ends on an already collected commit, stops the
                    // following.
                    if (!commitAdded || startCommit == null) {
                        break;
                    }
                    if (count == limit) {
                        break;
                    }
                    // The name just searched becomes the rename target when an older name is found
                    // by getRenamedPath in the loop condition.
                    newPath = followPath;
                } while ((workingPath = getRenamedPath(repository, git, limit, workingPath, startCommit)) != null);
            }

            // Nothing found for the path under any name is reported as a 404 for the requested
            // path.
            if (commits.isEmpty()) {
                throw getPathNotFoundException(path, refName);
            }

            // The path returned is the last name searched, which is the oldest name reached, along
            // with any renames recorded.
            return new CommitsWithPath(commits, followPath, pathRenames);
        }

        // renames are not followed
        try (RevWalk walk = new RevWalk(repository)) {

            if (!Strings.isNullOrEmpty(path)) {
                List<PathFilter> pathFilters = new ArrayList<PathFilter>();
                pathFilters.add(PathFilter.create(path));
                // Without rename following, the path filter with ANY_DIFF again limits the walk to
                // commits changing that path.
                walk.setTreeFilter(AndTreeFilter.create(PathFilterGroup.create(pathFilters), TreeFilter.ANY_DIFF));
            }

            for (ObjectId objectId : startIds) {
                walk.markStart(walk.lookupCommit(objectId));
            }


            // count starts at 1 and is tested before each add, so exactly limit commits are kept:
            // with limit 2 the third included commit sees 3 > 2 and stops; limit 0 gives an empty
            // list and -1 means no cap.
            int count = 1;
            boolean includeCommit = Strings.isNullOrEmpty(startSha);

            Iterator<RevCommit> iterator = walk.iterator();

            while (iterator.hasNext()) {

                RevCommit commit = iterator.next();
                if (commit.getName().equals(startSha)) {
                    includeCommit = true;
                }

                if (!includeCommit) {
                    continue;
                }

                if (limit != -1 && count > limit) {
                    break;
                }

                commits.add(commit);
                count++;

            }
        }

        // An empty result is an error only when a path was requested; an empty history walk
        // without a path is returned as an empty list.
        if (commits.isEmpty() && !Strings.isNullOrEmpty(path)) {
            throw getPathNotFoundException(path, refName);
        }

        // Rename information is null because renames were not followed.
        return new CommitsWithPath(commits, path, null);
    }

    public Map<String, List<String>> getHeadCommitMap(Repository repository) throws IOException {

        Map<String, List<String>> headCommitMap = new HashMap<String, List<String>>();
        // An empty prefix reads every ref in the repository, including branches, tags and any
        // other namespaces.
        Map<String, Ref> refs = repository.getRefDatabase().getRefs("");
        for (Ref ref : refs.values()) {

            if (!ref.isPeeled()) {
                // Peeling makes an annotated tag map to the commit it tags rather than to the tag
                // object.
                ref = repository.peel(ref); // attempt to fully resolve a Ref to its peeled ObjectId
            }

            ObjectId commitId = ref.getPeeledObjectId(); // see if we have a peeled value
            if (commitId == null) {
                // just use the commit or object that the ref points to
                commitId = ref.getObjectId();
            }

            // Several refs can share a target, so each sha maps to a list of ref names; e.g. a
            // branch and a tag on one commit both land in that commit's list.
            List<String> headList = headCommitMap.get(commitId.getName());
            if (headList == null) {
                headList = new ArrayList<String>();
                headCommitMap.put(commitId.getName(), headList);
            }
            headList.add(ref.getName());
        }
        for (List<String> heads : headCommitMap.values()) {
            // Names within each list are sorted lexicographically.
            Collections.sort(heads);
        }
        return headCommitMap;
    }

    private List<ObjectId> getStartIds(Repository repository) throws IOException, GitAPIException {
        List<ObjectId> startIds = new ArrayList<ObjectId>();

        // need to find all the starting points - these are all the branches
        try (RevWalk walk = new RevWalk(repository)) {
            try (Git git = new Git(repository)) {

                // branchList without a list mode returns local branches only.
                List<Ref> refs = git.branchList().call();

                for (Ref ref : refs) {

                    if (!ref.isPeeled()) {
                        ref = repository.peel(ref); // attempt to fully resolve a Ref to its peeled ObjectId
                    }

                    ObjectId startId = ref.getPeeledObjectId(); // see if we have a peeled value
                    if (startId == null) {
                        // just use the commit or object that the ref points to
                        startId = ref.getObjectId();
                    }

                    RevObject obj = walk.parseAny(startId);
                    // Only commits are kept, since the callers feed these ids to markStart through
                    // lookupCommit.
                    if (Constants.OBJ_COMMIT == obj.getType()) {
                        startIds.add(startId);
                    }
                }
            }
        }
        return startIds;
    }

    // This is used internally to find a rename track ie the previous name of the
    // path
    private String getRenamedPath(Repository repository, Git git, int limit, String path, RevCommit start)
            throws IOException, MissingObjectException, GitAPIException {

        // Compares start's tree with each commit in its log, newest first, and returns the old
        // name of the first rename or copy whose new name equals path; null means no earlier name
        // was found.
        LogCommand logCommand = git.log();
        if (limit != -1) {
            // A positive limit caps how many commits are inspected, and -1 inspects the whole
            // history from start.
            logCommand.setMaxCount(limit);
        }
        // The log includes start itself, whose comparison with its own tree yields no entries.
        Iterable<RevCommit> allCommitsLater = logCommand.add(start).call();

        // and using commit's tree find the path
        for (RevCommit commit : allCommitsLater) {
            try (TreeWalk tw = new TreeWalk(repository)) {
                tw.addTree(commit.getTree());
                // The older commit's tree is added first and start's tree second, so each entry's
                // old side is the older name and its new side the name at start.
                tw.addTree(start.getTree());
                tw.setRecursive(true);
                // A fresh detector per commit pairs additions with deletions into RENAME or COPY
                // entries for that comparison only.
                RenameDetector rd = new RenameDetector(repository);
                rd.addAll(DiffEntry.scan(tw));
                List<DiffEntry> files = rd.compute();

                for (DiffEntry diffEntry : files) {
                    if (diffEntry.getChangeType() != DiffEntry.ChangeType.RENAME
                            && diffEntry.getChangeType() != DiffEntry.ChangeType.COPY) {
                        continue;
                    }
                    // Only an exact match of the new path counts. The first RENAME or COPY match
                    // wins.
                    if (diffEntry.getNewPath().equals(path)) {
                        return diffEntry.getOldPath();
                    }
                }
            }
        }
        return null;
    }

    public RevCommit getCommitFromRefSpec(Repository repository, String refSpec) throws RevisionSyntaxException,
            AmbiguousObjectException, IncorrectObjectTypeException, IOException, AppException {
        RevCommit commit = null;

        try (RevWalk walk = new RevWalk(repository)) {

            // A refspec that does not resolve becomes a 404 InvalidRefspec instead of a null id
            // reaching parseCommit.
            ObjectId objectId = resolveRefspec(repository, refSpec);
            if (objectId == null) {
                throw new AppException(Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
                        refSpec + " could not be resolved",
                        null, null);
            }

            commit = walk.parseCommit(objectId);
        }
        return commit;
    }

    /**
     * @return the detailed commit for a given Git ref spec
     */
    public Commit getCommitByRefSpec(String canonicalWebUrl, String baseUrl, Repository repository, String repoKey, String refspec,
            int contextLines, int defaultDiffContextLines, boolean includePatches,
            boolean includeStats, boolean includeConflicts, List<String> conflictedFiles,
            ProjectUtilities projectUtilities, String diffBase, Integer limit) throws RevisionSyntaxException, AmbiguousObjectException,
            IncorrectObjectTypeException, IOException, AppException, GitAPIException, URISyntaxException {

        // A null limit becomes -1, and together with 0 it means every changed file is listed,
        // since only positive limits cut the list.
        int fileLimit = (limit == null) ? -1 : limit.intValue();

        // a RevWalk allows commits to be walked - it is all objects
        try (RevWalk walk = new RevWalk(repository)) {

            ObjectId refId = resolveRefspec(repository, refspec);
            if (refId == null) {
                throw new AppException(Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
                        refspec + " could not be resolved",
                        null, null);
            }

            RevCommit revCommit = walk.parseCommit(refId);

            List<TreeFilter> filters = new ArrayList<TreeFilter>();

            String host = new URI(canonicalWebUrl).getHost();

            // Submodules at the commit are used to mark changed gitlink entries as submodules.
            Map<String, Submodule> submoduleMap = getSubmoduleMap(host, repoKey, repository, revCommit.getTree(),
                    projectUtilities);

            List<File> files = new ArrayList<File>();

            RevCommit parent;
            if (Strings.isNullOrEmpty(diffBase)) {
                // Without diffBase the commit is compared with its first parent, or with an empty
                // tree for a root commit; a given diffBase replaces the parent entirely.
                parent = (revCommit.getParentCount() == 0) ? null : walk.parseCommit(revCommit.getParent(0).getId());
            } else {
                ObjectId parentId = repository.resolve(diffBase);
                if (parentId == null) {
                    throw new AppException(Status.NOT_FOUND.getStatusCode(), "InvalidSha", diffBase + " could not be resolved", null, null);
                }
                parent = walk.parseCommit(parentId);
            }

            // The parent's submodule map lets a deleted submodule still be recognised, since it no
            // longer appears in the commit's .gitmodules.
            Map<String, Submodule> parentSubmoduleMap = (parent == null) ? null : getSubmoduleMap(host, repoKey, repository, parent.getTree(), projectUtilities);

            Integer notIncludedCount = null;

            long additions = 0;
            long deletions = 0;

            // This formatter only scans entries with rename detection; its output goes to a null
            // stream, and patch text is produced per file further down.
            try (DiffFormatter diffFormatter = new DiffFormatter(NullOutputStream.INSTANCE)) {

                diffFormatter.setRepository(repository);
                diffFormatter.setDiffComparator(RawTextComparator.DEFAULT);
                diffFormatter.setDetectRenames(true);
                if (!filters.isEmpty()) {
                    if (filters.size() == 1) {
                        diffFormatter.setPathFilter(filters.get(0));
                    } else {
                        diffFormatter.setPathFilter(AndTreeFilter.create(filters));
                    }
                }

                List<DiffEntry> diffs;

                if (parent == null) {
                    try (ObjectReader reader = repository.newObjectReader()) {
                        AbstractTreeIterator oldTreeIter = new EmptyTreeIterator();
                        AbstractTreeIterator newTreeIter = new CanonicalTreeParser(null, reader, revCommit.getTree());
                        diffs = diffFormatter.scan(oldTreeIter, newTreeIter);
                    }
                } else {
                    diffs = diffFormatter.scan(parent.getTree(), revCommit.getTree());
                }

                // Totals are summed over every changed file, including files later cut off by the
                // file limit.
                if (includeStats) {
                    for (DiffEntry diff : diffs) {
                        Stats stats = getStats(repository, diff);
                        additions += stats.getAdditions();
                        deletions += stats.getDeletions();
                    }
                }

                // Example: 10 changed files with a limit of 3 keeps the first 3 and sets
                // notIncludedCount to 7.
                List<DiffEntry> partialDiffs = (fileLimit > 0 && fileLimit < diffs.size()) ? FluentIterable.from(diffs).limit(fileLimit).toList() : diffs;
                for (DiffEntry diff : partialDiffs) {

                    File file;
                    if (includeConflicts) {
                        // The subtype is created up front so that setConflicted can be called on
                        // it further down.
                        file = new FileWithConflicts();
                    } else {
                        file = new File();
                    }

                    if (includePatches) {
                        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                            // A separate formatter per file writes just this entry's patch into
                            // its own buffer.
                            try (DiffFormatter df = new DiffFormatter(bos)) {
                                df.setRepository(repository);
                                df.setDiffComparator(RawTextComparator.DEFAULT);
                                df.setDetectRenames(true);
                                // -1 means unset: the request's context wins over the default, and
                                // when both are -1 JGit's own default context is kept.
                                if (contextLines != -1) {
                                    df.setContext(contextLines);
                                } else if (defaultDiffContextLines != -1) {
                                    df.setContext(defaultDiffContextLines);
                                }
                                df.format(diff);
                                byte[] patchBytes = bos.toByteArray();
                                // The encoding of the whole patch is detected; non-UTF-8 text is
                                // re-encoded to UTF-8 bytes, while null or UTF-8 leaves the bytes
                                // unchanged before decoding as UTF-8.
                                String encoding = getEncoding(patchBytes, (String[])null);
                                if (encoding != null && !encoding.equals("UTF-8")) {
                                    patchBytes = new String(patchBytes, Charset.forName(encoding)).getBytes(Charset.forName("UTF-8"));
                                }
                                file.setPatch(new String(patchBytes, "UTF-8"));
                            }
                        }
                    }

                    if (includeStats) {
                        file.setStats(getStats(repository, diff));
                    }

                    FileMode fileMode;
                    // A deleted file has no new side, so its name, sha and mode are taken from the
                    // old side.
                    if (diff.getChangeType().equals(ChangeType.DELETE)) {
                        file.setFilename(diff.getOldPath());
                        file.setSha(diff.getOldId().name());
                        fileMode = diff.getOldMode();
                    } else {
                        file.setFilename(diff.getNewPath());
                        file.setSha(diff.getNewId().name());
                        fileMode = diff.getNewMode();
                    }

                    // A file is conflicted only when its name appears in conflictedFiles; a null
                    // list marks every file as not conflicted.
                    if (includeConflicts) {
                        ((FileWithConflicts)file).setConflicted(conflictedFiles != null && conflictedFiles.contains(file.getFilename()));
                    }

                    file.setStatusByChangeType(diff.getChangeType());
                    if (FileMode.SYMLINK.equals(fileMode)) {
                        file.setIsSymlink(Boolean.TRUE);
                        // The link target is read from the new commit's tree by the file's path.
                        file.setSymlinkTarget(getSymlinkTarget(repository, revCommit, file.getFilename()));
                    } else {
                        Submodule submodule = submoduleMap.get(file.getFilename());
                        // verify that the submodule is not a delete on the parent submodules map
                        if (submodule == null && parentSubmoduleMap != null && diff.getChangeType().equals(ChangeType.DELETE)) {
                            // Only deletions fall back to the parent map, because a removed
                            // submodule is absent from the commit's .gitmodules.
                            submodule = parentSubmoduleMap.get(file.getFilename());
                        }
                        if (submodule != null) {
                            file.setIsSubmodule(Boolean.TRUE);
                            file.setSubmodule(submodule);
                        }
                    }

                    files.add(file);

                }
                if (files.size() != diffs.size()) {
                    // Stays null when every file was included, so the count appears only when the
                    // list was cut.
                    notIncludedCount = diffs.size() - files.size();
                }
            }

            // The porcelain form is used, so the commit's self link points at the
            // commits-by-refspec route.
            Commit commit = getCommit(baseUrl, repoKey, revCommit, true);
            commit.setNotIncludedCount( notIncludedCount );

            for (File file : files) {

                // update HATEOS links
                if (file.getSubmodule() == null) {
                    // Submodule entries get no raw, download or contents links; every file gets a
                    // diff link, and all links pin the commit sha as refspec.
                    file.get_links().setRaw(new Link(baseUrl + "repos/" + repoKey + "/raw/" + file.getFilename() + "?refspec=" + commit.getSha()));
                    file.get_links().setDownload(new Link(baseUrl + "repos/" + repoKey + "/download/" + file.getFilename() + "?refspec=" + commit.getSha()));
                    file.get_links().setContents(new Link(baseUrl + "repos/" + repoKey + "/contents/" + file.getFilename() + "?refspec=" + commit.getSha()));
                }
                file.get_links().setDiff(new Link(baseUrl + "repos/" + repoKey + "/contents/diff/" + file.getFilename() + "?refspec=" + commit.getSha()));
            }


            if (includeStats) {
                Stats stats = new Stats();
                stats.setAdditions(additions);
                stats.setDeletions(deletions);
                commit.setStats(stats);
            }
            commit.setFiles(files);

            // Both lists hold the full ref names of branches and tags whose history contains this
            // commit.
            List<String> branches = getBranchesContainingCommit(repository, baseUrl, repoKey, commit.getSha());
            commit.setBranches(branches);

            List<String> tags = getTagsContainingCommit(repository, baseUrl, repoKey, commit.getSha());
            commit.setTags(tags);

            return commit;
        }
    }

    /**
     * Counts added and removed lines of one diff entry by formatting it with zero context and
     * reading the patch text back.
     */
    public Stats getStats(Repository repository, DiffEntry diffEntry) throws IOException {
        Stats stats = new Stats();

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // Resources initialise left to right, so getDiffFormatter has already written the
            // entry into the buffer when the reader takes its text, and the counting loop reads
            // that snapshot.
            try (DiffFormatter df = getDiffFormatter(repository, diffEntry, bos);
                    BufferedReader reader = new BufferedReader(new StringReader(bos.toString()))) {

                df.setRepository(repository);
                df.setDiffComparator(RawTextComparator.DEFAULT);
                df.setDetectRenames(true);
                df.setContext(0);
                df.format(diffEntry);

                long additions = 0;
                long deletions = 0;
                boolean counting = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    // Counting starts after the first "+++ " header, so the "--- " and "+++ "
                    // header lines are not counted and "@@" hunk lines match neither sign; e.g. a
                    // hunk "-a", "+b", "+c" counts 2 additions and 1 deletion.
                    if (counting) {
                        if (line.startsWith("+")) {
                            additions++;
                        } else if (line.startsWith("-")) {
                            deletions++;
                        }
                    } else {
                        if (line.startsWith("+++ ")) {
                            counting = true;
                        }
                    }
                }
                stats.setAdditions(additions);
                stats.setDeletions(deletions);
            }
        }

        return stats;
    }

    private DiffFormatter getDiffFormatter(Repository repository, DiffEntry diffEntry,
            ByteArrayOutputStream bos) throws IOException {
        // The entry is formatted before the formatter is returned, with zero context, so the
        // buffer already holds its patch.
        DiffFormatter df = new DiffFormatter(bos);
        df.setRepository(repository);
        df.setDiffComparator(RawTextComparator.DEFAULT);
        df.setDetectRenames(true);
        df.setContext(0);
        df.format(diffEntry);
        return df;
    }

    public Commit getCommitBySha(String baseUrl, Repository repository, String repoKey,
            String sha) throws RevisionSyntaxException,
            AmbiguousObjectException, IncorrectObjectTypeException, IOException, AppException, GitAPIException {

        // a RevWalk allows commits to be walked - it is all objects
        try (RevWalk walk = new RevWalk(repository)) {

            // Resolved with repository.resolve rather than resolveRefspec, so the branch-first
            // lookup is not applied here.
            ObjectId refId = repository.resolve(sha);
            if (refId == null) {
                throw new AppException(Status.NOT_FOUND.getStatusCode(), "InvalidSha",
                        sha + " could not be resolved",
                        null, null);
            }

            RevCommit revCommit = walk.parseCommit(refId);

            // The non-porcelain form is built, which carries both a self link and a porcelain
            // link.
            Commit commit = getCommit(baseUrl, repoKey, revCommit, false);

            // find branches that contain this commit
            List<String> branches = getBranchesContainingCommit(repository, baseUrl, repoKey, commit.getSha());
            commit.setBranches(branches);

            List<String> tags = getTagsContainingCommit(repository, baseUrl, repoKey, commit.getSha());
            commit.setTags(tags);

            return commit;
        }
    }

    /**
     * get basic commit and tree information which is included in the porcelain
     * version along with the file diff information
     */
    public Commit getCommit(String baseUrl, String repo_key, RevCommit revCommit, boolean porcelainFormat) {

        // The Commit is given this instance so it can use these helpers while building itself from
        // the RevCommit.
        Commit commit = new Commit(revCommit, baseUrl, repo_key, porcelainFormat, this);
        if (porcelainFormat) {
            // Porcelain commits link to themselves through commits-by-refspec; plain commits link
            // through commits and add a porcelain link to the other route.
            commit.get_links().setSelf(new Link(baseUrl + "repos/" +repo_key + "/commits-by-refspec/" + commit.getSha() + "/"));
        } else {
            commit.get_links().setSelf(new Link(baseUrl + "repos/" +repo_key + "/commits/" + commit.getSha() + "/"));
            commit.get_links().setPorcelain(new Link(baseUrl + "repos/" +repo_key + "/commits-by-refspec/" + commit.getSha() + "/"));
        }
        // The tree link points at the trees route using the tree's sha.
        if (commit.getTree() != null) {
            commit.getTree().get_links().setSelf(new Link(baseUrl + "repos/" + repo_key + "/trees/" + commit.getTree().getSha() + "/"));
        }
        return commit;
    }

    public List<String> getTagsContainingCommit(Repository repository, String baseUrl, String repoKey, String commitSha)
            throws RevisionSyntaxException, MissingObjectException,
            IncorrectObjectTypeException, AmbiguousObjectException, IOException, GitAPIException {

        List<Tag> tagList = new ArrayList<Tag>();
        try (RevWalk walk = new RevWalk(repository)) {

            try (Git git = new Git(repository)) {

                // A commit sha that does not resolve makes parseCommit fail and the exception
                // propagates.
                RevCommit commit = walk.parseCommit(repository.resolve(commitSha));

                List<Ref> refs = git.tagList().call();

                for (Ref ref : refs) {
                    try {
                        // parseCommit peels annotated tags to their commit; tags pointing at other
                        // object types throw and are skipped by the catch.
                        RevCommit revCommit = walk.parseCommit(ref.getObjectId());
                        // isMergedInto also holds when both commits are the same, so a tag placed
                        // on the commit itself is included.
                        if (walk.isMergedInto(commit, revCommit)) {
                            tagList.add(new Tag(repository, ref, baseUrl, repoKey, false, this));
                        }
                    } catch (Exception e) {
                        // skip tags that cannot be resolved to a commit
                    }
                }
                // Tags are ordered by Tag's natural ordering before their full names are
                // collected.
                Collections.sort(tagList);
                List<String> refList = new ArrayList<String>();
                for (Tag tag : tagList) {
                    refList.add(tag.getFullName());
                }
                return refList;
            }
        }
    }

    public List<String> getBranchesContainingCommit(Repository repository, String baseUrl, String repoKey, String commitSha)
            throws RevisionSyntaxException, MissingObjectException,
            IncorrectObjectTypeException, AmbiguousObjectException, IOException, GitAPIException {

        List<Branch> branchList = new ArrayList<Branch>();
        try (RevWalk walk = new RevWalk(repository)) {

            try (Git git = new Git(repository)) {

                RevCommit commit = walk.parseCommit(repository.resolve(commitSha));

                List<Ref> refs = git.branchList().call();

                for (Ref ref : refs) {
                    // Branch tips are parsed without a guard, so a branch that does not point to a
                    // commit makes the whole call fail.
                    RevCommit revCommit = walk.parseCommit(ref.getObjectId());
                    if (walk.isMergedInto(commit, revCommit)) {
                        branchList.add(new Branch(repository, ref, baseUrl, repoKey, false, this));
                    }
                }
                // Branches are ordered by Branch's natural ordering before their full names are
                // collected.
                Collections.sort(branchList);
                List<String> refList = new ArrayList<String>();
                for (Branch branch : branchList) {
                    refList.add(branch.getFullname());
                }
                return refList;
            }
        }
    }

    public List<Reference> getAllRefs(Repository repository) throws IOException {
        // With an empty prefix every ref name is already a full name, so fullName adds nothing.
        return getRefs(repository, "", true, -1);
    }

    public Tree getTreeBySha(String baseUrl, Repository repository, String repoKey, String sha, boolean recursive) throws RevisionSyntaxException, AmbiguousObjectException,
            IncorrectObjectTypeException, IOException, AppException {
        Tree tree = null;

        // The sha is resolved first so that an unknown value is reported as InvalidSha before any
        // tree walking.
        ObjectId objectId = repository.resolve(sha);
        if (objectId == null) {
            throw new AppException(Status.NOT_FOUND.getStatusCode(), "InvalidSha", sha + " could not be resolved", null, null);
        }
        try (TreeWalk tw = new TreeWalk(repository)) {
            tw.addTree(objectId);
            tree = new Tree();
            List<TreeNode> treeNodes = new ArrayList<TreeNode>();
            tw.setRecursive(false);
            // Walk order is kept; with recursive set, a subtree's own node is added before its
            // contents, so trees and the entries inside them both appear.
            while (tw.next()) {
                TreeNode treeNode = new TreeNode();

                treeNode.setPath(tw.getPathString());
                if (tw.isSubtree()) {
                    treeNode.setType("tree");
                } else {
                    treeNode.setType("blob");
                    // Gitlink entries point at commits of another repository, so no blob size is
                    // read for them.
                    if (tw.getFileMode(0) != FileMode.GITLINK) {
                        long size = tw.getObjectReader().getObjectSize(tw.getObjectId(0), Constants.OBJ_BLOB);
                        treeNode.setSize(Long.toString(size));
                    }
                }
                // The mode is stored using FileMode's string form.
                treeNode.setMode(tw.getFileMode(0).toString());

                ObjectId nodeId = tw.getObjectId(0);
                if (nodeId != null) {
                    treeNode.setSha(nodeId.getName());
                    if (tw.isSubtree()) {
                        treeNode.get_links().setSelf(new Link(baseUrl + "repos/" +repoKey + "/trees/" + treeNode.getSha() + "/"));
                    } else {
                        treeNode.get_links().setSelf(new Link(baseUrl + "repos/" +repoKey + "/blobs/" + treeNode.getSha() + "/"));
                    }
                }

                treeNodes.add(treeNode);

                // Entering after the node is recorded lists the subtree's entries next; without
                // recursive only the top level is listed.
                if (recursive && tw.isSubtree()) {
                    tw.enterSubtree();
                }
            }
            tree.setTree(treeNodes);
        } catch (IOException e) {
            // Any IOException during the walk, such as a sha naming something that is not a tree,
            // is reported as a 404 TreeNotFound carrying the JGit message.
            throw new AppException(Status.NOT_FOUND.getStatusCode(), "TreeNotFound",
                    e.getMessage(), null, null);
        }

        // The sha stored is the string exactly as requested, not the resolved object id.
        tree.setSha(sha);
        tree.get_links().setSelf(new Link(baseUrl + "repos/" +repoKey + "/trees/" + sha + "/"));

        return tree;
    }

    public byte[] getBlobBySha(Repository repository, String sha) throws RevisionSyntaxException, AmbiguousObjectException,
            IncorrectObjectTypeException, IOException, AppException {

        byte[] content = null;

        try (RevWalk rw = new RevWalk(repository)) {

            ObjectId objectId = repository.resolve(sha);
            if (objectId == null) {
                throw new AppException(Status.NOT_FOUND.getStatusCode(), "InvalidSha",
                        sha + " could not be resolved",
                        null, null);
            }
            RevBlob blob = rw.lookupBlob(objectId);
            // The blob is parsed before opening, so a missing object fails here.
            rw.parseBody(blob);

            ObjectLoader ldr;
            try {
                // Opening with the blob type check rejects non-blob objects, and that failure is
                // reported as a 404 BlobNotFound.
                ldr = repository.open(blob.getId(), Constants.OBJ_BLOB);
            } catch (Exception e) {
                throw new AppException(Status.NOT_FOUND.getStatusCode(), "BlobNotFound", e.getMessage(), null, null);
            }
            content = getBytes(ldr);
        }

        return content;
    }

    private List<Reference> getRefs(Repository repository, String refs, boolean fullName, int limit) throws IOException {
        List<Reference> list = new ArrayList<Reference>();

        // A limit of 0 returns right away without reading any refs.
        if (limit == 0) {
            return list;
        }

        // Map keys come back with the prefix removed, e.g. "main" for "refs/heads/main" when the
        // prefix is "refs/heads/".
        Map<String, Ref> map = repository.getRefDatabase().getRefs(refs);
        try (RevWalk rw = new RevWalk(repository)) {
            for (Entry<String, Ref> entry : map.entrySet()) {
                Ref ref = entry.getValue();
                // parseAny accepts any object type, so tags pointing at trees or blobs are listed
                // too.
                RevObject object = rw.parseAny(ref.getObjectId());

                String name = entry.getKey();
                if (fullName && !Strings.isNullOrEmpty(refs)) {
                    // Full names are rebuilt by putting the prefix back in front of the key.
                    name = refs + name;
                }

                list.add(new Reference(name, ref, object));
            }
        }

        // Sorting then reversing gives descending order of Reference's natural ordering, and a
        // positive limit keeps the first entries of that order.
        Collections.sort(list);
        Collections.reverse(list);

        if (limit > 0 && list.size() > limit) {
            // The sublist is copied into a new list, so the result does not stay a view of the
            // longer one.
            list = new ArrayList<Reference>(list.subList(0, limit));
        }
        return list;
    }

    /**
     * returns the path for tree or file
     */
    private Path getPath(Repository repository, String repoKey, String baseUrl,
                         String refspec, TreeWalk tw, String basePath,
                         RevCommit commit, Map<String, Submodule> submoduleMap, boolean getContents, boolean utf8Only) throws Exception {
        Path path = new Path();

        long size = 0;
        String name;

        // Name derivation: with basePath "a/b", entry "a/b/c.txt" is named "c.txt"; without a
        // basePath, "x/y.txt" gives "y.txt"; a one-character path is used as is.
        if (!Strings.isNullOrEmpty(basePath) && !tw.getPathString().equals(basePath)) {
            name = tw.getPathString().substring(basePath.length() + 1);
        } else if (tw.getPathString() != null && tw.getPathString().length() >= 2) {
            String[] segments = tw.getPathString().split("/");
            name = segments[segments.length - 1];
        } else {
            name = tw.getPathString();
        }

        // Type precedence is dir, then symlink, then submodule by exact path lookup in the map,
        // and file otherwise.
        if (tw.isSubtree()) {

            path.setType("dir");

        } else if (tw.getFileMode().equals(FileMode.TYPE_SYMLINK)) {

            path.setType("symlink");

            // The symlink target is the link blob's text, read from the commit's tree by the
            // entry's full path.
            path.setSymlinkTarget(getSymlinkTarget(repository, commit, tw.getPathString()));

        } else {

            // check if it is a submodule
            Submodule submodule = submoduleMap.get(tw.getPathString());
            if (submodule == null) {

                path.setType("file");

                try {
                    // Only regular files get a size; folders, symlinks and submodules keep 0.
                    size = tw.getObjectReader().getObjectSize(tw.getObjectId(0), Constants.OBJ_BLOB);
                } catch (Exception e) {
                    // size stays 0 if the object cannot be read
                }
            } else {

                path.setType("submodule");
                path.setSubmodule(submodule);
            }
        }
        path.setName(name);

        path.setPath(tw.getPathString());
        path.setSize(size);

        ObjectId objectId = tw.getObjectId(0);
        if (objectId != null) {
            // The sha is the entry's own object id: a tree id for folders, a blob id for files and
            // a commit id for gitlinks.
            path.setSha(objectId.getName());
        }

        if (path.getType().equals("submodule")) {
            // A submodule whose project was not found links to its raw URL; otherwise it links to
            // that project's contents at the gitlink sha.
            if (path.getSubmodule().getProject() == null) {
                path.get_links().setSelf(new Link(path.getSubmodule().getUrl()));
            } else {
                path.get_links().setSelf(new Link(baseUrl + "repos/" + path.getSubmodule().getProject() + "/contents/?refspec="+ path.getSha()));
            }
        } else {
            if (tw.isSubtree()) {
                path.get_links().setGit(new Link(baseUrl + "repos/" +repoKey + "/trees/" + path.getSha() + "/"));
            } else {
                path.get_links().setGit(new Link(baseUrl + "repos/" +repoKey + "/blobs/" + path.getSha() + "/"));
            }
            // The self link carries the caller's refspec rather than the commit sha, so it follows
            // the ref and is not pinned.
            path.get_links().setSelf(new Link(baseUrl + "repos/" +repoKey + "/contents/" + tw.getPathString() + "?refspec=" + refspec));
        }

        // Contents are loaded only on request and only for non-tree entries, re-read from the
        // commit's tree by full path.
        if (getContents && !tw.isSubtree()) {

            byte[] content = getByteContent(repository, commit.getTree(), path.getPath());

            // getMimeType returns the unknown type for empty or null content, so the mime type is
            // set whenever this runs.
            MimeType mimeType = getMimeType(path.getPath(), content);
            if (mimeType != null) {
                path.setMimeType(mimeType.toString());
            }

            if (content != null) {

                // Attempt to reliably determine the charset
                // and decode for correct character data
                // otherwise encode as Base64 - more useful
                // than trying to smash into a string

                path.setEncoding(getEncoding(content, (String[])null));
                // A detected non-UTF-8 charset is decoded and then round-tripped through UTF-8; a
                // null or unsupported charset name makes Charset.forName throw, which the catch
                // absorbs and which leads to the base64 or error path.
                if (!"UTF-8".equals(path.getEncoding())) {

                    String utf8Encoded = null;
                    try {
                        String nonUtf8Encoded = new String(content, Charset.forName(path.getEncoding()));
                        utf8Encoded = new String(nonUtf8Encoded.getBytes(Charset.forName("UTF-8")), Charset.forName("UTF-8"));
                    } catch (Exception e) {
                        // fall through to handle this cleanly
                    }

                    if (utf8Encoded == null) {
                        // With utf8Only, a file that cannot be converted is given an error message
                        // instead of base64 content.
                        if (utf8Only) {
                            path.setContentError("File is not UTF-8 compatible");
                        } else {
                            path.setContent(Base64.encodeBytes(content));
                            path.setTransferEncoding("base64");
                        }
                    } else {
                        path.setContent(utf8Encoded);
                    }
                } else {
                    // UTF-8 content goes through decodeString, which also drops a leading byte
                    // order mark.
                    path.setContent(decodeString(content, (String[])null));
                }
            }
        }

        return path;
    }

    private String getSymlinkTarget(Repository repository, RevCommit commit, String path) throws AppException {
        String target = null;
        // The link's target text is the content of its blob; null content, from an entry not
        // found, leaves the target null.
        byte[] content = getByteContent(repository, commit.getTree(), path);
        if (content != null) {
            target = decodeString(content, (String[])null);
        }
        return target;
    }

    /**
     * @return the patch file for a commit.
     */
    public Diff getCommitDiff(Repository repository, RevCommit commit, String path, int contextLines) throws MissingObjectException,
            IncorrectObjectTypeException, IOException {
        // A null base makes getDiff compare with the first parent, or with an empty tree for a
        // root commit.
        return getDiff(repository, null, commit, path, contextLines);
    }

    /**
     * @return the patch file for a commit.
     */
    public Diff getDiff(Repository repository, RevCommit baseCommit, RevCommit commit, int contextLines) throws MissingObjectException,
            IncorrectObjectTypeException, IOException {
        // A null path formats every changed file.
        return getDiff(repository, baseCommit, commit, null, contextLines);
    }


    /**
     * @return the patch file for a commit.
     */
    public Diff getDiff(Repository repository, RevCommit baseCommit, RevCommit commit, String path, int contextLines) throws MissingObjectException,
            IncorrectObjectTypeException, IOException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // The default comparator compares lines exactly, whitespace included.
        RawTextComparator cmp = RawTextComparator.DEFAULT;
        try (DiffFormatter df = new DiffFormatter(os)) {

            df.setRepository(repository);
            df.setDiffComparator(cmp);
            df.setDetectRenames(true);

            RevTree commitTree = commit.getTree();
            RevTree baseTree = null;
            if (baseCommit == null) {
                // always compare against the first parent,
                // if there is one
                if (commit.getParentCount() > 0) {
                    // Merges are compared with their first parent only, and other parents are
                    // ignored.
                    try (RevWalk rw = new RevWalk(repository)) {
                        RevCommit parent = rw.parseCommit(commit.getParent(0).getId());
                        baseTree = parent.getTree();
                    }
                }
            } else {
                baseTree = baseCommit.getTree();
            }

            List<DiffEntry> diffEntries;
            // A root commit is compared with an empty tree, so every file appears as added.
            if (baseTree == null) {
                try (ObjectReader reader = repository.newObjectReader()) {
                    AbstractTreeIterator newTreeIter = new CanonicalTreeParser(null, reader, commitTree);
                    diffEntries = df.scan(new EmptyTreeIterator(), newTreeIter);
                }
            } else {
                diffEntries = df.scan(baseTree, commitTree);
            }

            // Context is set after scanning but before formatting, which is the only step that
            // uses it; -1 keeps JGit's default.
            if (contextLines != -1) {
                df.setContext(contextLines);
            }

            String oldPath = null;
            if (path == null || path.length() <= 0) {
                df.format(diffEntries);
            } else {
                // find the path and just format and return that
                for (DiffEntry diffEntry : diffEntries) {
                    // The match is on the new path, case-insensitively, and only the first
                    // matching entry is formatted.
                    if (diffEntry.getNewPath().equalsIgnoreCase(path)) {
                        df.format(diffEntry);
                        oldPath = diffEntry.getOldPath();
                        break;
                    }
                }
            }

            byte[] diff = os.toByteArray();
            df.flush();

            // When no entry matched, the diff is empty and the requested path is reported as the
            // old path; a match reports the entry's old path, which differs after a rename.
            if (oldPath == null) {
                oldPath = path;
            }

            return new Diff(diff, oldPath);
        }
    }

    /**
     * @return the blame information for a file
     */
    public Blame getBlame(Repository repository, String repoKey, String canonicalWebUrl, String baseUrl,
                          String refSpec, String filePath, int firstLine, int lastLine, String oldestRefSpec, ProjectUtilities projectUtilities) throws Exception {
        // Blames the file from the resolved refspec, or from oldestRefSpec when given, then loads
        // the file text at the path's last commit and pairs each line in range with its source
        // commit.
        Blame blame = new Blame();

        List<Line> blameLines = new ArrayList<Line>();
        List<RevCommit> commits = new ArrayList<RevCommit>();

        ObjectId objectId;
        // oldestRefSpec only replaces the blame start; refSpec is still used for the last commit
        // and the file contents.
        if (Strings.isNullOrEmpty(oldestRefSpec)) {
            objectId = resolveRefspec(repository, refSpec);
            if (objectId == null) {
                throw new AppException(Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
                        refSpec + " could not be resolved", null, null);
            }
        } else {
            objectId = resolveRefspec(repository, oldestRefSpec);
            if (objectId == null) {
                throw new AppException(Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
                        oldestRefSpec + " could not be resolved", null, null);
            }
        }

        BlameCommand blameCommand = new BlameCommand(repository);
        blameCommand.setFilePath(filePath);
        // Following renames lets lines keep their source commits across file moves.
        blameCommand.setFollowFileRenames(true);
        blameCommand.setStartCommit(objectId);



        BlameResult blameResult = blameCommand.call();
        // A null result means the file is not present at the start commit, reported as a 404 for
        // refSpec.
        if (blameResult == null) {
            throw getPathNotFoundException(filePath, refSpec);
        }

        RevCommit lastCommit = getLastCommit(repository, filePath, refSpec);

        // if it is a sub-module there may not be any blame results for this entry
        // in this case the result contents will be empty, but so will be this file
        List<Path> paths = getFolderOrFileContents(repoKey, canonicalWebUrl, baseUrl, refSpec, repository, filePath, lastCommit, null, null, false, true, null, projectUtilities);
        RawText rawText;
        if (paths == null || paths.isEmpty()) {
            // When no path entry is returned, the blame result's own contents supply the lines.
            rawText = blameResult.getResultContents();
        } else {

            // check that we have a file here and return if this is not working on a file
            Path path = paths.get(0);
            // Folders, symlinks and submodules are rejected with a 404 whose message names the
            // found type.
            if (!"file".equals(path.getType())) {
                String errorMessage = "dir".equals(path.getType()) ? path.getPath() + " is a directory" : path.getPath() + " is a " + path.getType();
                throw new AppException(Status.NOT_FOUND.getStatusCode(), "FileNotFound", errorMessage, null, null);
            }

            // The lines come from getPath's decoded text, turned back into bytes with the platform
            // default charset.
            rawText = new RawText(paths.get(0).getContent().getBytes());
        }

        boolean binary = false;
        MimeType mimeType = null;

        int length = rawText.size();

        for (int i = 0; i < length; i++) {
            int lineNum = i + 1;
            // Line numbers are 1-based and inclusive, and -1 leaves that end open; e.g. firstLine
            // 3 and lastLine 5 take indices 2 to 4.
            if ((firstLine == -1 || lineNum >= firstLine) && (lastLine == -1 || lineNum <= lastLine)) {

                // Lines outside the range are neither blamed nor checked for binary content.
                RevCommit commit = blameResult.getSourceCommit(i);

                // check if this is a binary file
                if (RawText.isBinary(rawText.getString(i).getBytes())) {

                    // get the mime type for the file
                    mimeType = getMimeType(filePath, rawText.getString(i).getBytes());

                    // The first line in range that looks binary stops the loop, and its bytes
                    // together with the path decide the mime type reported.
                    binary = true;
                    // if it is a binary file, no more lines are read
                    break;
                }

                Line line = new Line(commit, lineNum, rawText.getString(i));
                blameLines.add(line);

                // Each source commit is kept once, in the order its first line appears.
                if (!commits.contains(commit)) {
                    commits.add(commit);
                }
            }
        }

        // The same lookup as before; the first call stores its result in the cache, so this one is
        // normally answered from it.
        RevCommit rc = getLastCommit(repository, filePath, refSpec);
        if (rc != null) {
            blame.setCommit(rc.getId().getName());

            if (!commits.contains(rc)) {
                // The file's last commit is added if none of the shown lines came from it, so its
                // details are always included when it exists.
                commits.add(rc);
            }
        }

        if (binary) {
            // mimeType is set whenever binary is, because getMimeType returns the unknown type
            // rather than null.
            blame.setUnencodableMimeType(mimeType.toString());
            if (rc != null) {
                // For a binary file only the last commit is attached and no lines are returned.
                Commit commit = getCommit(baseUrl, repoKey, rc, false);
                commit.getTree().get_links().setSelf(new Link(baseUrl + "repos/" +repoKey + "/trees/" + commit.getTree().getSha() + "/"));
                blame.addCommit(commit);
            }
        } else {

            blame.setLines(blameLines);

            for (RevCommit revCommit : commits) {
                // Each commit is built in the plain form, with its tree link set to the trees
                // route.
                Commit commit = getCommit(baseUrl, repoKey, revCommit, false);
                commit.getTree().get_links().setSelf(new Link(baseUrl + "repos/" +repoKey + "/trees/" + commit.getTree().getSha() + "/"));
                blame.addCommit(commit);
            }
        }

        return blame;
    }

    /**
     * @return the raw file data - same as the BLOB for a file
     */
    public byte[] getRawFileData(Repository repository, String refspec, String filePath) throws RevisionSyntaxException,
            AmbiguousObjectException, IncorrectObjectTypeException, IOException, AppException {
        byte[] content = null;

        // a RevWalk allows commits to be walked - it is all objects
        try (RevWalk walk = new RevWalk(repository)) {

            // An unresolvable refspec becomes a 404 InvalidRefspec.
            ObjectId refId = resolveRefspec(repository, refspec);
            if (refId == null) {
                throw new AppException(Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
                        refspec + " could not be resolved",
                        null, null);
            }

            RevCommit revCommit = walk.parseCommit(refId);
            RevTree tree = revCommit.getTree();

            // Returns null when the path is not in the commit's tree, since getByteContent finds
            // no entry.
            content = getByteContent(repository, tree, filePath);
        }
        return content;
    }

    /**
     * Search for the provided refspec, if not found assume it is a branch
     * and then a tag and then anything else.
     *
     * @param repository
     * @param refspec
     * @return the object id for the given refspec
     * @throws RevisionSyntaxException
     * @throws AmbiguousObjectException
     * @throws IncorrectObjectTypeException
     * @throws IOException
     */
    public ObjectId resolveRefspec(Repository repository, String refspec) throws RevisionSyntaxException,
            AmbiguousObjectException, IncorrectObjectTypeException, IOException {

        boolean branch = false;
        ObjectId objectId = null;

        // Short names try refs/heads/ first, so a branch wins over a tag with the same name;
        // "main" resolves refs/heads/main when it exists.
        if (!refspec.startsWith(Constants.R_REFS)) {
            objectId = repository.resolve(Constants.R_HEADS + refspec);
            if (objectId != null) {
                branch = true;
            }
        }

        if (objectId == null) {
            // Anything else, such as a tag name, a full ref or a sha, goes through JGit's own
            // resolution.
            objectId = repository.resolve(refspec);
        }

        // For non-branch names, a ref that carries a peeled id, as an annotated tag can, yields
        // the tagged object; a sha finds no ref and is kept as resolved.
        if (objectId != null && !branch && !refspec.startsWith(Constants.R_HEADS)) {
            Ref ref = repository.findRef(refspec);
            if (ref != null && ref.getPeeledObjectId() != null) {
                objectId = ref.getPeeledObjectId();
            }
        }

        return objectId;
    }

    /**
     * Reads the blob bytes at a path in the tree, or in the default branch's tree when tree is
     * null; a path with no entry gives null, a gitlink gives null, and read failures become a 404.
     */
    public byte[] getByteContent(Repository repository, RevTree tree, String path) throws AppException {
        byte[] content = null;
        try {
            try (RevWalk rw = new RevWalk(repository)) {

                try (TreeWalk tw = new TreeWalk(repository)) {
                    // The filter also passes the parent trees of the path, which the loop below
                    // enters by hand.
                    tw.setFilter(PathFilterGroup.createFromStrings(Collections.singleton(path)));

                    // if no tree, just use the HEAD
                    if (tree == null) {
                        ObjectId object = getDefaultBranchId(repository);
                        RevCommit commit = rw.parseCommit(object);
                        tree = commit.getTree();
                    }

                    tw.reset(tree);

                    while (tw.next()) {
                        // Parent trees are entered until the exact path is reached; a tree at the
                        // path itself is not entered.
                        if (tw.isSubtree() && !path.equals(tw.getPathString())) {
                            tw.enterSubtree();
                            continue;
                        }

                        ObjectId entid = tw.getObjectId(0);
                        FileMode entmode = tw.getFileMode(0);
                        // Gitlinks have no blob in this repository, so their content stays null.
                        if (entmode != FileMode.GITLINK) {
                            RevObject ro = rw.lookupAny(entid, entmode.getObjectType());
                            rw.parseBody(ro);
                            // Opening with the blob type check means a folder path fails here and
                            // is reported through the catch as PathNotFound.
                            ObjectLoader ldr = repository.open(ro.getId(), Constants.OBJ_BLOB);
                            content = getBytes(ldr);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including a bad default branch, is reported as a 404 PathNotFound,
            // with the exception message as detail.
            throw new AppException(Status.NOT_FOUND.getStatusCode(), "PathNotFound", "Could not find " + path + " in " + tree.getName(), e.getMessage(), null);
        }

        return content;
    }

    public String getUtcDateString(PersonIdent personIdent) {
        String dateString = null;
        if (personIdent != null) {
            Date date = personIdent.getWhen();
            if (date != null) {
                // The instant is built in the ident's own zone and converted to UTC; e.g. 10:00 at
                // offset +02:00 becomes 08:00 followed by "Z".
                DateTime origDate = new DateTime(personIdent.getWhen().getTime(), DateTimeZone.forTimeZone(personIdent.getTimeZone()));
                DateTime dtTz = origDate.toDateTime(utc);
                dateString = dtTz.toString(fmt) + "Z";
            }
        }
        return dateString;
    }

    public String encode(String s) {
        try {
            // Form encoding turns a space into "+" and "/" into "%2F"; UTF-8 is supported by every
            // JVM, so the fallback is not reached in practice.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * First attempts to detect the encoding through auto detection then falls back to some sane defaults.
     * @param content the file content.
     * @param charsets any suggested charsets (with preference) before trying common charsets.
     * @return the encoding detected.
     */
    public String getEncoding(byte[] content, String... charsets) {
        // The statistical detector is tried first; only when it gives no answer are the suggested
        // charsets and then UTF-8, ISO-8859-1 and the platform default tried in order.
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(content, 0, content.length);
        detector.dataEnd();

        String charsetName = detector.getDetectedCharset();
        detector.reset();

        if (charsetName == null) {

            // An insertion-ordered set keeps the preference order and drops repeats, such as the
            // platform default also being UTF-8.
            Set<String> sets = new LinkedHashSet<String>();

            if (!isEmpty(charsets)) {
                sets.addAll(Arrays.asList(charsets));
            }

            sets.addAll(Arrays.asList(new String[]{"UTF-8", "ISO-8859-1", Charset.defaultCharset().name()}));

            for (final String charset : sets) {
                try {
                    Charset cs = Charset.forName(charset);
                    CharsetDecoder decoder = cs.newDecoder();
                    // New decoders report malformed input by throwing, so a charset is chosen only
                    // when the whole content decodes under it; ISO-8859-1 accepts any byte, so the
                    // fallback always picks something.
                    decoder.decode(ByteBuffer.wrap(content));
                    charsetName = charset;
                    break;
                } catch (Exception e) {
                    // try the next charset type
                }
            }
        }

        // Empty content gives no detector answer and decodes under UTF-8, so the result is
        // "UTF-8".
        return charsetName;
    }

    /**
     * Attempts to decode given bytes to a string with a sequence of common encodings defaulting to UTF-8 otherwise.
     * @param content the file content.
     * @param charsets any suggested charsets (with preference) before trying common charsets.
     * @return the decoded string.
     */
    public String decodeString(byte[] content, String... charsets) {

        // Charsets are tried in the same order as in getEncoding, and the first that decodes the
        // whole content without error wins.
        Set<String> sets = new LinkedHashSet<String>();

        if (!isEmpty(charsets)) {
            sets.addAll(Arrays.asList(charsets));
        }

        String value = null;

        sets.addAll(Arrays.asList(new String[]{"UTF-8", "ISO-8859-1", Charset.defaultCharset().name()}));

        for (final String charset : sets) {
            try {
                Charset cs = Charset.forName(charset);
                CharsetDecoder decoder = cs.newDecoder();
                // Malformed input throws, moving on to the next charset; e.g. bytes that are not
                // valid UTF-8 end up decoded as ISO-8859-1.
                CharBuffer buffer = decoder.decode(ByteBuffer.wrap(content));
                value = buffer.toString();
            } catch (Exception e) {
                continue;
            }
            break;
        }

        if ( value == null ) {
            // Lenient UTF-8 decoding is the last resort, replacing bad sequences instead of
            // failing.
            value = new String(content, Charset.forName("UTF-8"));
        }

        // remove UTF-8 BOMs
        if (value.startsWith("\uFEFF")) {
            return value.substring(1);
        }

        return value;
    }

    /**
     * Detects the mime type from the content and the path, preferring the most specific type.
     */
    public MimeType getMimeType(final String path, final byte[] content) {

        // Content-based and path-based results are merged into one set; null or empty content
        // skips both lookups and gives the unknown type.
        Set<MimeType> mimeTypes = new HashSet<MimeType>();
        if (content != null && content.length > 0) {
            try {
                mimeTypes.addAll(mimeUtil.getMimeTypes(content));
            } catch (MimeException e) {
                // Do nothing.
            }

            try {
                mimeTypes.addAll(mimeUtil.getMimeTypes(path));
            } catch (MimeException e) {
                // Do nothing.
            }
        }

        if (isUnknownType(mimeTypes)) {
            // The shared unknown type is returned instead of null.
            return MimeUtil2.UNKNOWN_MIME_TYPE;
        }

        List<MimeType> types = new ArrayList<MimeType>(mimeTypes);
        Collections.sort(types, new Comparator<MimeType>() {
            @Override
            public int compare(MimeType o1, MimeType o2) {
                // Sorted by corrected specificity, highest first; ties keep the set's iteration
                // order, so among equal ranks the pick follows that order.
                return getCorrectedMimeSpecificity(o2) - getCorrectedMimeSpecificity(o1);
            }
        });

        return types.get(0);
    }

    /**
     * Detect if running on Windows platform or not.
     *
     * @return true if running on Windows else false
     */
    private static boolean isWin32() {
        final String osDotName = System.getProperty("os.name");
        // The check is case-insensitive, e.g. "Windows 10" matches.
        return osDotName != null && osDotName.toLowerCase().contains("windows");
    }

    private boolean isUnknownType(Collection<MimeType> mimeTypes) {
        if (mimeTypes.isEmpty()) {
            return true;
        }

        // Unknown only when nothing was found or the unknown type is the single entry; mixed with
        // other types, the others compete in the sort.
        return mimeTypes.size() == 1 && mimeTypes.contains(MimeUtil2.UNKNOWN_MIME_TYPE);
    }


    /**
     * A method to give nicer rankings for detected mime types. For example, in case
     * of plain text files MimeUtil2 will list text/plain and application/octet-stream
     * type with the same level of specificity. Here we assign a lower specificity for
     * application/octet-stream so that text/plain will be ranked higher in the
     * response.
     *
     * @param mimeType the mime type to get specificity for.
     * @return the specificity of the given mimeType.
     */
    private int getCorrectedMimeSpecificity(MimeType mimeType) {
        String mimeTypeStr = mimeType.toString();
        if (mimeTypeStr.equals("application/octet-stream")) {
            // Ranks: octet-stream is -1 and text/plain is 0, so text/plain wins over octet-stream,
            // and any type with positive specificity wins over both.
            return -1;
        } else if (mimeTypeStr.equals("text/plain")) {
            return 0;
        } else {
            return mimeType.getSpecificity();
        }
    }

    public boolean isEmpty(Object[] array) {
        // Null and zero-length arrays both count as empty, so varargs called with a null array
        // skip the suggested charsets.
        return array == null || array.length == 0;
    }

    private byte[] getBytes(ObjectLoader ldr) throws MissingObjectException, IOException {
        byte[] content;
        // The object is streamed in chunks into a growing buffer, so large blobs are read without
        // asking the loader for a single cached byte array.
        try (ObjectStream stream = ldr.openStream()) {
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                byte[] tmp = new byte[4096];
                // The loop stops when read returns -1 at end of stream.
                for (int n; (n = stream.read(tmp)) > 0;) {
                    os.write(tmp, 0, n);
                }
                content = os.toByteArray();
            }
        }
        return content;
    }

    /**
     * This is a helper method to return path not found AppException.
     * @param path the path given which is NOT found.
     * @param refspec the ref that was searched
     * @return an AppException containing the NOT_FOUND status.
     */
    private AppException getPathNotFoundException(String path, String refspec) {
        // Without a refspec the message omits the ref part; e.g. "a.txt not found in main" versus
        // "a.txt not found".
        String detail = Strings.isNullOrEmpty(refspec) ? "": " in " + refspec;
        return new AppException(Status.NOT_FOUND.getStatusCode(), "FileNotFound", path + " not found" + detail, null, null);
    }
}
