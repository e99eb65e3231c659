/*
 * Lists a repository's history backup refs for one user and deletes one of them permanently. Both
 * public methods first go through getVisibleControl, which turns an unknown project into 404 and a
 * project whose refs the user cannot see into 403. Listing reads both ref prefixes into one sorted
 * map and turns each ref into a Rewrite through toRewrite, which asks the GitCallHandler for the
 * kept commit and, when the ref name carries one, the replacing commit. Deletion checks the
 * prefix, the server-admin capability and that the ref exists, then hands the delete to
 * RewriteControl inside RestRequestManager.callInScope, so it runs as the caller.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.GitCallHandler;
import com.galroto.gerrit.repository.browser.Utilities;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.Rewrite;
import com.galroto.gerrit.repository.browser.model.Rewrites;
import com.galroto.gerrit.rest.DeleteRewrite;
import com.galroto.gerrit.rest.RewriteControl;
import com.galroto.gerrit.workers.HistoryGuard;
import com.google.common.base.Strings;
import com.google.gerrit.common.data.Capable;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.ProjectResource;
import com.google.gerrit.server.project.ProjectState;
import com.google.gerrit.server.project.ProjectCache;
import com.google.inject.Inject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

import javax.ws.rs.core.Response;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * The history protection backup refs of a repository (refs/rewrite/* and refs/delete/*), as the
 * repository browser shows them, and their permanent deletion.
 */
public class RewritesHandler {

    /**
     * Group indexes into RewriteControl.BRANCH_NAME_SPLITTER; if that pattern's groups change,
     * toRewrite reads the wrong part of the ref name.
     */
    private static final int TIMESTAMP = 2;
    private static final int NEW_REV = 4;

    /**
     * The manager puts the caller in scope for the deletion, rewriteControl performs it, and
     * utilities opens repositories by name.
     */
    private final RestRequestManager manager;
    private final ProjectCache projectCache;
    private final RewriteControl rewriteControl;
    private final Utilities utilities;

    @Inject
    RewritesHandler(final RestRequestManager manager,
                    final ProjectCache projectCache,
                    final RewriteControl rewriteControl,
                    final Utilities utilities) {
        this.manager = manager;
        this.projectCache = projectCache;
        this.rewriteControl = rewriteControl;
        this.utilities = utilities;
    }

    /**
     * The backup refs, newest first, with the commits they keep and the commits that replaced
     * them, and whether the user may delete (server admins) or resurrect them (owners, or users
     * who may create refs and push). A user who cannot see the repository gets 403.
     */
    public Rewrites getRewritesForUser(final CurrentUser user, final String baseUrl,
                                       final String repoKey, final GitCallHandler callHandler)
            throws Exception {
        // Runs before the repository is opened, so a missing or invisible repository fails with
        // 404 or 403 before any ref is read.
        ProjectControl control = getVisibleControl(user, repoKey);
        boolean canDelete = user.getCapabilities().canAdministrateServer();
        // Owners may always resurrect; anyone else needs both the right to create refs and a
        // Capable.OK answer for pushing to at least one ref.
        boolean canResurrect = control.isOwner()
                || (control.canAddRefs() && Capable.OK.equals(control.canPushToAtLeastOneRef()));

        List<Rewrite> rewrites = new ArrayList<>();
        // Reverse order of the map keys. getRefs(prefix) keys its map by the ref name with that
        // prefix removed, so entries sort by the remainder, descending, and toRewrite has to take
        // the full name from the Ref rather than from the key.
        Map<String, Ref> refs = new TreeMap<>(Collections.reverseOrder());
        try (Repository repository = utilities.getRepository(repoKey)) {
            refs.putAll(repository.getRefDatabase().getRefs(Rewrite.REFS_REWRITE));
            refs.putAll(repository.getRefDatabase().getRefs(Rewrite.REFS_DELETE));
            for (Map.Entry<String, Ref> entry : refs.entrySet()) {
                rewrites.add(toRewrite(entry.getValue(), baseUrl, repoKey, callHandler));
            }
        }
        // Both flags are computed once per user and apply to the whole list, not to each ref.
        Rewrites result = new Rewrites(canDelete, canResurrect, rewrites);
        result.setRepository(repoKey);
        return result;
    }

    /**
     * Deletes one backup ref for good, through the history protection plug-in's control, so the
     * deletion is validated, audited and announced like one pushed by a server admin.
     */
    public void permanentlyDelete(final CurrentUser user, final String baseUrl,
                                  final String repoKey, final String branchName,
                                  final GitCallHandler callHandler) throws Exception {
        // Checked before any permission test, so a null name or an ordinary branch such as
        // refs/heads/master is always a 400 and never reaches the delete.
        if (branchName == null || !(branchName.startsWith(Rewrite.REFS_REWRITE)
                || branchName.startsWith(Rewrite.REFS_DELETE))) {
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    AppException.CODE_INVALID_REWRITE_REF,
                    "Can only delete refs from " + Rewrite.REFS_REWRITE + " and "
                            + Rewrite.REFS_DELETE, null, null);
        }
        // Runs for admins too, so an unknown repository still gives 404. The control is final
        // because the anonymous Callable below captures it.
        final ProjectControl control = getVisibleControl(user, repoKey);
        // Same test as canDelete in the listing, so the delete button and this check agree.
        if (!user.getCapabilities().canAdministrateServer()) {
            throw new AppException(Response.Status.FORBIDDEN.getStatusCode(),
                    AppException.CODE_CANNOT_DELETE_BRANCH,
                    "Cannot delete " + branchName, null, null);
        }
        // The repository is opened and closed again just for this check, so a missing ref is
        // reported as 404 before RewriteControl is called.
        try (Repository repository = utilities.getRepository(repoKey)) {
            if (repository.exactRef(branchName) == null) {
                throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
                        AppException.CODE_BRANCH_NOT_FOUND, branchName + " not found", null, null);
            }
        }
        try {
            // callInScope makes the user Gerrit's current user and gives the call its own
            // ReviewDb, restoring the previous context afterwards.
            manager.callInScope(user, new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    return rewriteControl.delete(new ProjectResource(control),
                            new DeleteRewrite.Input(branchName));
                }
            });
        } catch (BadRequestException e) {
            // A refusal by the control is reported as 403 with its own message; other exceptions
            // pass through unchanged.
            throw new AppException(Response.Status.FORBIDDEN.getStatusCode(),
                    AppException.CODE_CANNOT_DELETE_BRANCH, e.getMessage(), null, null);
        }
    }

    private ProjectControl getVisibleControl(final CurrentUser user, final String repoKey)
            throws AppException {
        // The project comes from the project cache, so a name missing from the cache counts as not
        // found.
        ProjectState state = projectCache.get(new Project.NameKey(repoKey));
        if (state == null) {
            throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
                    AppException.CODE_REPOSITORY_NOT_FOUND, repoKey + " not found", null, null);
        }
        ProjectControl control = state.controlFor(user);
        // Visibility of the "refs/" namespace is the test for reading the repository; a refusal
        // still uses CODE_REPOSITORY_NOT_FOUND but with status 403.
        if (!control.controlForRef("refs/").isVisible()) {
            throw new AppException(Response.Status.FORBIDDEN.getStatusCode(),
                    AppException.CODE_REPOSITORY_NOT_FOUND, "Not authorized to read " + repoKey,
                    null, null);
        }
        return control;
    }

    private Rewrite toRewrite(final Ref ref, final String baseUrl, final String repoKey,
                              final GitCallHandler callHandler) throws Exception {
        Rewrite rewrite = new Rewrite();
        String name = ref.getName();
        rewrite.setReference(name);
        rewrite.setType(name.startsWith(Rewrite.REFS_REWRITE) ? Rewrite.TYPE_REWRITE
                : name.startsWith(Rewrite.REFS_DELETE) ? Rewrite.TYPE_DELETE : Rewrite.TYPE_UNKNOWN);
        // A failure to load the kept commit is not caught here, so it fails the whole listing.
        rewrite.setOldCommit(callHandler.getCommitBySha(baseUrl, repoKey,
                ref.getObjectId().name()));
        // If the name does not match the pattern, the date and the new commit stay unset.
        Matcher m = RewriteControl.BRANCH_NAME_SPLITTER.matcher(name);
        if (m.matches()) {
            rewrite.setDate(toUtc(m.group(TIMESTAMP)));
            String newRev = m.group(NEW_REV);
            // An empty or missing group means no replacing commit is recorded, so none is looked
            // up.
            if (!Strings.isNullOrEmpty(newRev)) {
                try {
                    rewrite.setNewCommit(callHandler.getCommitBySha(baseUrl, repoKey, newRev));
                } catch (AppException e) {
                    // the rewriting commit may be gone since; the backup is still listed
                }
            }
        }
        return rewrite;
    }

    /** The backup ref's timestamp (the server's local time) as a UTC date string. */
    private static String toUtc(final String timestamp) {
        // Parses the timestamp in the JVM's default time zone and formats it in UTC, for example
        // 14:00:15 local on a UTC+1 server gives 13:00:15Z. New SimpleDateFormat instances are
        // made on each call because the class is not thread-safe.
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return utc.format(new SimpleDateFormat(HistoryGuard.TIMESTAMP_FORMAT).parse(timestamp));
        } catch (ParseException e) {
            // An unparseable timestamp leaves the Rewrite's date null instead of failing the
            // listing.
            return null;
        }
    }
}
