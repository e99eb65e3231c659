/*
 * Serves the version-2 change REST endpoints under /2/changes. These cover listing and reading
 * changes, line and change comments, pull request creation, abandon, restore, revert, commit
 * message and topic edits, rebase, merge, reviewers, votes and draft publishing. Each endpoint
 * checks its required input and delegates the Gerrit work to ChangeHandler. Most endpoints that
 * return a Change then pass it through setChangeDetail, which uses GitCallHandler to add branch
 * heads, file diffs, conflict and rebase flags, related changes, commit lists and hidden files.
 * State shared between requests is limited to the injected collaborators, a base URL computed
 * once, and a per-change lock map that only rebaseChange uses.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.GitCallHandler;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.Branch;
import com.galroto.gerrit.repository.browser.model.Change;
import com.galroto.gerrit.repository.browser.model.Changes;
import com.galroto.gerrit.repository.browser.model.Commit;
import com.galroto.gerrit.repository.browser.model.CreateChangeInput;
import com.galroto.gerrit.repository.browser.model.File;
import com.galroto.gerrit.repository.browser.model.FileWithConflicts;
import com.galroto.gerrit.repository.browser.model.Files;
import com.galroto.gerrit.repository.browser.model.GitObject;
import com.galroto.gerrit.repository.browser.model.HiddenFile;
import com.galroto.gerrit.repository.browser.model.LineComment;
import com.galroto.gerrit.repository.browser.model.LineCommentPutEntity;
import com.galroto.gerrit.repository.browser.model.LineComments;
import com.galroto.gerrit.repository.browser.model.LineCommentsPostEntity;
import com.galroto.gerrit.repository.browser.model.MergeChange;
import com.galroto.gerrit.repository.browser.model.Message;
import com.galroto.gerrit.repository.browser.model.Reviewer;
import com.galroto.gerrit.repository.browser.model.Reviewers;
import com.galroto.gerrit.repository.browser.model.Shas;
import com.galroto.gerrit.repository.browser.model.SuggestedReviewers;
import com.galroto.gerrit.repository.browser.model.Topic;
import com.galroto.gerrit.repository.browser.model.Votes;
import com.galroto.gerrit.repository.browser.model.VotesPostEntity;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.change.Abandon;
import com.google.gerrit.server.change.Restore;
import com.google.gerrit.server.change.Revert;
import com.google.gerrit.server.config.CanonicalWebUrl;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.RevisionSyntaxException;

@Api(value = "Changes", produces = "application/json",
        consumes = "application/json")
@Path("/2/changes")
public class ChangeResource {

    public static final String PARAM_GERRIT_PROJECT = "gerrit_project";

    public static final String PARAM_TEAMFORGE_PROJECT =
            "teamforge_project";

    public static final String PARAM_STATUS = "status";

    public static final String PARAM_SOURCE_BRANCH = "source_branch";

    public static final String PARAM_TARGET_BRANCH = "target_branch";

    public static final String PARAM_PULL_REQUESTS_ONLY =
            "pull_requests_only";

    public static final String PARAM_INCLUDE_HIDDEN_FILES =
            "include_hidden_files";

    public static final String PARAM_INCLUDE_MESSAGES = "include_messages";

    public static final String PARAM_VOTE_DETAIL = "vote_detail";

    public static final String PARAM_QUERY = "query";

    /**
     * Allowed vote_detail values. The three are joined into the Swagger allowableValues string
     * "none, summary, full", and VOTE_DETAIL_NONE is what rebaseChange and mergeChange pass when
     * they load a change internally.
     */
    public static final String VOTE_DETAIL_NONE = "none";

    public static final String VOTE_DETAIL_SUMMARY = "summary";

    public static final String VOTE_DETAIL_FULL = "full";

    public static final String PARAM_CHANGE_ID = "change_id";

    /**
     * Named like the PARAM_ constants but without the prefix; rebaseChange reads the parent change
     * ID from this query parameter.
     */
    public static final String PARENT_CHANGE_ID = "parent_change_id";

    public static final String PARAM_ACCOUNT_ID = "account_id";

    public static final String PARAM_PATCH_SET = "patch_set";

    public static final String PARAM_DIFF_BASE = "diff_base";

    public static final String PARAM_COMMENT_ID = "comment_id";

    public static final String PARAM_START = "start";

    public static final String PARAM_LIMIT = "limit";

    public static final String PARAM_MODE = "mode";

    public static final String PARAM_DRAFT = "draft";

    /**
     * Values of the mode query parameter compared in getChange. "minimal" skips setChangeDetail
     * entirely, and "includeMissingCommits" turns on the missing-commit lookup in getCommits; any
     * other value, including null, gives full detail without missing commits.
     */
    public static final String INCLUDE_MISSING_COMMITS =
            "includeMissingCommits";

    public static final String MINIMAL = "minimal";

    public static final String LIST = "list";

    public static final String PATH = "/2/changes";

    /**
     * Each template concatenates a char with a String, which yields a String because one operand
     * is a String; for example, PATH_ABANDON becomes "{change_id:.*}/abandon/". The ":.*" regex
     * lets the change ID match any characters, slashes included, so JAX-RS matching of the literal
     * suffix decides where the ID ends.
     */
    public static final String PATH_CHANGE = '{' + PARAM_CHANGE_ID + ":.*}/";

    public static final String PATH_ABANDON = '{' + PARAM_CHANGE_ID
            + ":.*}/abandon/";

    public static final String PATH_RESTORE = '{' + PARAM_CHANGE_ID
            + ":.*}/restore/";

    public static final String PATH_REVERT = '{' + PARAM_CHANGE_ID
            + ":.*}/revert/";

    public static final String PATH_SET_TOPIC = '{' + PARAM_CHANGE_ID
            + ":.*}/topic/";

    /**
     * The segment after the change ID is the literal text "edit:message"; the colon is part of the
     * URL, not a template regex.
     */
    public static final String PATH_EDIT_MESSAGE = '{' + PARAM_CHANGE_ID
            + ":.*}/edit:message/";

    public static final String PATH_MERGE = '{' + PARAM_CHANGE_ID + ":.*}/merge/";

    public static final String PATH_REBASE = '{' + PARAM_CHANGE_ID
            + ":.*}/rebase/";

    public static final String PATH_COMMENTS = '{' + PARAM_CHANGE_ID
            + ":.*}/comments/";

    public static final String PATH_LINE_COMMENTS = '{' + PARAM_CHANGE_ID
            + ":.*}/line_comments/";

    /**
     * Unlike the other templates, this one ends in two more path parameters. comment_id uses the
     * JAX-RS default pattern, which stops at a slash, while file_path uses ".+" so a nested path
     * such as "src/a/B.java" binds as one value.
     */
    public static final String PATH_LINE_COMMENT = '{' + PARAM_CHANGE_ID
            + ":.*}/line_comments/{comment_id}/{file_path:.+}";

    public static final String PATH_REVIEWERS = '{' + PARAM_CHANGE_ID
            + ":.*}/reviewers/";

    /**
     * The account ID segment uses the JAX-RS default pattern, so it cannot contain a slash.
     */
    public static final String PATH_DELETE_REVIEWER = '{' + PARAM_CHANGE_ID
            + ":.*}/reviewers/{" + PARAM_ACCOUNT_ID + "}/";

    public static final String PATH_SUGGEST_REVIEWERS = '{' + PARAM_CHANGE_ID
            + ":.*}/reviewers/suggest/";

    public static final String PATH_VOTES = '{' + PARAM_CHANGE_ID
            + ":.*}/votes/";

    public static final String PATH_PUBLISH = '{' + PARAM_CHANGE_ID
            + ":.*}/publish/";

    private static final String CHANGE_ID_PARAMETER_TEXT = "Gerrit change ID";

    private static final String CHANGE_LIMIT_PARAMETER_TEXT =
            "Maximum number of files to include in the response (if the limit "
                    + "causes some files to not be returned, the response will include "
                    + "a notIncludedCount)";

    private static final String NON_NUMERIC_LIMIT_TEXT =
            "Non-numeric limit (TODO:  Change this to an Integer parameter or "
                    + "change response to a 400).";

    private static final String CHANGE_NOT_FOUND = "Change not found.";

    private static final String CHANGE_NOT_FOUND_500 =
            "Change not found (TODO:  Change this to a 404).";

    /**
     * Performs the Gerrit-side work for every endpoint; this class validates input and enriches
     * the results around those calls.
     */
    private final ChangeHandler callHandler;

    /**
     * Reads branches, commits, common ancestors and commit ranges from the Git repositories. It is
     * used by the private helpers and is also passed as an argument to ChangeHandler's file-info
     * call.
     */
    private final GitCallHandler gitCallHandler;

    /**
     * Gerrit's abandon, restore and revert operations are injected here and passed unchanged to
     * the matching ChangeHandler calls rather than invoked directly.
     */
    private final Abandon abandon;

    private final Restore restore;

    private final Revert revert;

    /**
     * The server's canonical web URL, passed to getChangeFileInfo and getCommitByRefSpec; baseUrl
     * is derived from it.
     */
    private final String canonicalWebUrl;

    /**
     * Base URL of this API, derived in the constructor and handed to ChangeHandler and
     * GitCallHandler on most calls.
     */
    private final String baseUrl;

    // Per-change locks so that concurrent rebases of the same change are serialized
    private final ExpiringSynchronizers synchronizers;

    @Inject
    ChangeResource(@CanonicalWebUrl final String canonicalWebUrl,
                   final ChangeHandler callHandler,
                   final GitCallHandler gitCallHandler, final Abandon abandon,
                   final Restore restore, final Revert revert,
                   final ExpiringSynchronizers.Factory synchronizersFactory) {
        this.callHandler = callHandler;
        this.gitCallHandler = gitCallHandler;
        this.abandon = abandon;
        this.restore = restore;
        this.revert = revert;
        this.canonicalWebUrl = canonicalWebUrl;
        // Replaces every "/gerrit/" occurrence with "/git/api/" and appends "2/", so a canonical
        // URL ending in ".../gerrit/" becomes ".../git/api/2/". If the URL has no "/gerrit/"
        // segment it is kept as is, and only "2/" is appended.
        baseUrl =
                new StringBuilder(canonicalWebUrl.replace("/gerrit/",
                                                          "/git/api/"))
                        .append("2")
                        .append("/")
                        .toString();
        // Creates the lock source for rebaseChange, passing a ten-minute duration to the factory;
        // how and when locks expire is decided by ExpiringSynchronizers.
        synchronizers = synchronizersFactory.create(10, TimeUnit.MINUTES);
    }

    /**
     * Lists changes by handing every selection parameter unchanged to ChangeHandler, which builds
     * the query. start and limit stay strings here and are not parsed, so any conversion and range
     * checking of them is left to the handler.
     */
    @GET
    @ApiOperation(
            value = "Gets paginated change list", nickname = "getChanges",
            notes = "Fetches changes using a Gerrit query that combines query"
                    + " parameters specified in the 'query' parameter (if provided)"
                    + " with query parameters based on any any of the other selection"
                    + " parameters (gerrit_project, teamforge_project, status,"
                    + " source_branch, target_branch, pull_requests_only) that are provided.\n\n"
                    + "'status' defaults to 'open' unless 'query' is provided.",
            response = Changes.class)
    @ApiResponses(
            {
                    @ApiResponse(
                            code = 400,
                            message = "Invalid query, status, start or limit."), @ApiResponse(
                            code = 500,
                            message = "Invalid teamforge_project projectId (TODO:  Change "
                                    + "this to a 404)."),})
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    public Changes getChanges(@Context final CurrentUser user,
                              @ApiParam(
                                      value = "One or more Gerrit query parameters strung together with '+'",
                                      required = false) @QueryParam(
                                      PARAM_QUERY) String query,
                              @ApiParam(value = "Gerrit project (TeamForge repository)",
                                      required = false) @QueryParam(
                                      PARAM_GERRIT_PROJECT) String gerritProject,
                              @ApiParam(
                                      value = "projectId (include only changes for project's repositories)",
                                      required = false) @QueryParam(
                                      PARAM_TEAMFORGE_PROJECT) String teamForgeProject,
                              @ApiParam(
                                      value = "Any valid Gerrit status, or one of the special values"
                                              + " 'open' and 'closed'",
                                      defaultValue = "open",
                                      required = false) @QueryParam(
                                      PARAM_STATUS) String status,
                              @ApiParam(value = "Source branch (only applies for pull requests)",
                                      required = false) @QueryParam(
                                      PARAM_SOURCE_BRANCH) String sourceBranch,
                              @ApiParam(value = "Target branch",
                                      required = false) @QueryParam(
                                      PARAM_TARGET_BRANCH) String targetBranch,
                              @ApiParam(value = "Include only pull requests (1=true)",
                                      allowableValues = "1",
                                      required = false) @QueryParam(
                                      PARAM_PULL_REQUESTS_ONLY) String pullRequestsOnly,
                              @ApiParam(value = "Vote detail",
                                      allowableValues = VOTE_DETAIL_NONE + ", " + VOTE_DETAIL_SUMMARY +
                                                        ", " +
                                                        VOTE_DETAIL_FULL,
                                      defaultValue = VOTE_DETAIL_NONE,
                                      required = false) @QueryParam(
                                      PARAM_VOTE_DETAIL) String voteDetail,
                              @ApiParam(value = "Include messages",
                                      defaultValue = "false",
                                      required = false) @QueryParam(
                                      PARAM_INCLUDE_MESSAGES) boolean includeMessages,
                              @ApiParam(
                                      value = "Zero-based index of change to start with",
                                      defaultValue = "0",
                                      required = false) @QueryParam(
                                      PARAM_START) String start,
                              @ApiParam(value = "Maximum number of changes to return",
                                      required = false) @QueryParam(
                                      PARAM_LIMIT) final String limit) throws Exception {
        // The base URL and the null third argument are fixed by this endpoint. The result is
        // returned without setChangeDetail, so list entries carry none of the per-change detail
        // that getChange adds.
        final Changes changes = callHandler.getChangesForUser(
                getBaseUrl(),
                user,
                null,
                query,
                gerritProject,
                teamForgeProject,
                status,
                sourceBranch,
                targetBranch,
                pullRequestsOnly,
                voteDetail,
                start,
                limit,
                includeMessages);
        return changes;
    }

    /**
     * Loads one change and, unless the mode is "minimal", fills in its full detail. rebaseChange
     * and mergeChange also call this method directly to get a change whose rebase and conflict
     * flags are already computed.
     */
    @GET
    @ApiOperation(
            value = "Gets change detail", nickname = "getChange",
            notes = "WARNING:  The operation to find hidden files "
                    + "(include_hidden_files=true) can be long running.",
            response = Change.class)
    @ApiResponses({@ApiResponse(code = 404,
            message = "Change, patch set or diff base SHA not found.  "
                    + NON_NUMERIC_LIMIT_TEXT)})
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_CHANGE)
    public Change getChange(@Context final CurrentUser user,
                            @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                    required = true) @PathParam(
                                    PARAM_CHANGE_ID) final String changeId,
                            @ApiParam(
                                    value = "Patch set (number or commit SHA) for"
                                            + " which to show files and commits (default is current)",
                                    required = false) @QueryParam(
                                    PARAM_PATCH_SET) final String patchSet,
                            @ApiParam(
                                    value = "Diff base (commit SHA used to calculate file diffs)",
                                    required = false) @QueryParam(
                                    PARAM_DIFF_BASE) final String diffBase,
                            @ApiParam(value = "Vote detail",
                                    allowableValues = VOTE_DETAIL_NONE + ", " + VOTE_DETAIL_SUMMARY +
                                                      ", " +
                                                      VOTE_DETAIL_FULL,
                                    defaultValue = VOTE_DETAIL_NONE,
                                    required = false) @QueryParam(
                                    PARAM_VOTE_DETAIL) final String voteDetail,
                            @ApiParam(
                                    value = "Mode (mode=includeMissingCommits to include commits"
                                            + " that were made to the source branch of an unmerged pull"
                                            + " request after it was created, mode=minimal to include only"
                                            + " changeId and last update timestamp in the response)",
                                    allowableValues = "includeMissingCommits, minimal",
                                    required = false) @QueryParam(
                                    PARAM_MODE) final String mode,
                            @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT,
                                    required = false) @QueryParam(
                                    PARAM_LIMIT) final Integer limit,
                            @ApiParam(
                                    value = "Include hidden files (if 'true', the response will include"
                                            + " a list of files that were added in one pull request commit"
                                            + " and removed in a later pull request commit)",
                                    defaultValue = "false",
                                    required = false) @QueryParam(
                                    PARAM_INCLUDE_HIDDEN_FILES) final Boolean includeHiddenFiles)
            throws Exception {
        // The mode is passed to the handler as well, so the shape of a minimal response is decided
        // there.
        final Change change = callHandler.getChangeForUser(user, changeId, patchSet, voteDetail, mode);
        if (!MINIMAL.equals(mode)) {
            // Boolean.TRUE.equals treats a missing include_hidden_files parameter (null) as false.
            // Only the exact mode "includeMissingCommits" enables the missing-commit lookup.
            setChangeDetail(user,
                            change,
                            diffBase,
                            limit,
                            INCLUDE_MISSING_COMMITS.equals(mode),
                            Boolean.TRUE.equals(includeHiddenFiles));
        }
        return change;
    }

    @GET
    @ApiOperation(
            value = "Gets line comment list", nickname = "getLineComments",
            response = LineComments.class)
    @ApiResponses({@ApiResponse(code = 500,
            message = CHANGE_NOT_FOUND_500)})
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_LINE_COMMENTS)
    public LineComments getLineComments(@Context final CurrentUser user,
                                        @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                                required = true) @PathParam(
                                                PARAM_CHANGE_ID) final String changeId,
                                        @ApiParam(
                                                value = "File path for which to get comments.  Default is"
                                                        + " to get comments for all files.",
                                                required = false) @QueryParam(
                                                "file_path")
                                        final String fileName,
                                        @ApiParam(
                                                value = "Patch set for which to get comments.  Default is current.",
                                                required = false) @QueryParam(
                                                PARAM_PATCH_SET) final String patchSet)
            throws Exception {
        return callHandler.getLineCommentsForUser(user, changeId, fileName, patchSet);
    }

    /**
     * Adds the posted line comments to a patch set. draft is a primitive boolean, so an absent
     * parameter arrives as false; with draft=true the comments are created unpublished and can
     * later be released through publish.
     */
    @POST
    @ApiOperation(
            value = "Adds line comments", nickname = "addLineComments",
            notes = "This API is not yet supported for pull requests.",
            response = LineComments.class)
    @ApiResponses({@ApiResponse(code = 404,
            message = "Change or patch set not found."),
            @ApiResponse(code = 500,
                    message = "File not found (TODO:  Change this to a 404).")})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_LINE_COMMENTS)
    public LineComments addLineComments(@Context final CurrentUser user,
                                        @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                                required = true) @PathParam(
                                                PARAM_CHANGE_ID) final String changeId,
                                        @ApiParam(
                                                value = "Patch set for which to add comments.  Default is current.",
                                                required = false) @QueryParam(
                                                PARAM_PATCH_SET) final String patchSet,
                                        @ApiParam(value = "Draft comment (if true, comments are created but not published)",
                                                defaultValue = "false",
                                                required = false) @QueryParam(
                                                PARAM_DRAFT) final boolean draft,
                                        @ApiParam(value = "New line comments data",
                                                required = true) final LineCommentsPostEntity lineComments)
            throws Exception {
        final LineComments addedLineComments =
                callHandler.addLineCommentsForUser(user,
                                                   changeId,
                                                   patchSet,
                                                   lineComments,
                                                   draft);
        return addedLineComments;
    }

    /**
     * Updates an existing draft comment identified by the ID and file name inside the request
     * body, not by the URL. Both values are checked before the handler is called.
     */
    @PUT
    @ApiOperation(
            value = "Updates a draft line comment", nickname = "changeLineComment",
            response = LineComment.class)
    @ApiResponses(
            {
                    @ApiResponse(
                            code = 400, message = "Line comment change ID or file name is"
                            + " null or empty."),
                    @ApiResponse(
                            code = 404,
                            message = "Change, patch set or comment ID not found."),
                    @ApiResponse(
                            code = 500, message = CHANGE_NOT_FOUND_500)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_LINE_COMMENTS)
    public LineComment changeLineComment(@Context final CurrentUser user,
                                         @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                                 required =
                                                         true) @PathParam(
                                                 PARAM_CHANGE_ID) final String changeId,
                                         @ApiParam(
                                                 value =
                                                         "Patch set for which to change comment.  Default " +
                                                         "is current.",
                                                 required =
                                                         false) @QueryParam(
                                                 PARAM_PATCH_SET)
                                         final String patchSet,
                                         @ApiParam(value = "New line comment data",
                                                 required = true) final LineCommentPutEntity lineComment)
            throws Exception {
        // A missing file name fails first with 400, so a body lacking both fields reports only the
        // file name.
        if (Strings.isNullOrEmpty(lineComment.getFilename())) {
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                                   null,
                                   "File name cannot be null or empty.",
                                   null,
                                   null);
        }
        if (Strings.isNullOrEmpty(lineComment.getId())) {
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                                   null,
                                   "Comment ID cannot be null or empty.",
                                   null,
                                   null);
        }
        return callHandler.changeLineCommentForUser(user, changeId, patchSet, lineComment);
    }

    /**
     * Deletes a draft comment addressed entirely by the URL. The file path is the last template
     * segment, so it may contain slashes.
     */
    @DELETE
    @ApiOperation(
            value = "Deletes a draft line comment", nickname = "deleteLineComment")
    @ApiResponses({@ApiResponse(code = 404,
            message = "Change, patch set or comment ID not found.")})
    @Path(PATH_LINE_COMMENT)
    public void deleteLineComment(@Context final CurrentUser user,
                                  @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                          required = true) @PathParam(
                                          PARAM_CHANGE_ID) final String changeId,
                                  @ApiParam(value = "Comment ID",
                                          required = true) @PathParam(
                                          PARAM_COMMENT_ID) final String commentId,
                                  @ApiParam(value = "File path",
                                          required = true) @PathParam(
                                          "file_path") final String fileName,
                                  @ApiParam(value = "Patch set for which to delete comment.  Default is current.",
                                          required = false) @QueryParam(
                                          PARAM_PATCH_SET) final String patchSet)
            throws Exception {
        // The handler takes the patch set before the file name and comment ID, an order that
        // differs from this method's parameter list.
        callHandler.deleteLineCommentForUser(user,
                                             changeId,
                                             patchSet,
                                             fileName,
                                             commentId);
    }

    /**
     * Creates a pull request in four steps. The body is validated field by field, the common
     * ancestor of the current source and target branch heads is found, the handler creates the
     * change from it, and the new change is returned with detail.
     */
    @POST
    @ApiOperation(
            value = "Creates a pull request", nickname = "createChange",
            response = Change.class)
    @ApiResponses({@ApiResponse(code = 400,
            message = "Request body missing project, source/target branch,"
                    + " or subject.  Source/target branches equal."),
            @ApiResponse(
                    code = 404, message = "Project (repository) or source/target branch does not exist.  "
                    + NON_NUMERIC_LIMIT_TEXT),})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    public Change createChange(@Context final CurrentUser user,
                               @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT,
                                       required = false) @QueryParam(
                                       PARAM_LIMIT) final Integer limit,
                               @ApiParam(value = "New pull request data",
                                       required =
                                               true) final CreateChangeInput createChangeInput)
            throws Exception {
        // Checks run in the order project, source branch, target branch, branch equality, subject.
        // The first failure ends the request with 400.
        if (Strings.isNullOrEmpty(createChangeInput.getProject())) {
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                                   null,
                                   "Project cannot be null or empty.",
                                   null,
                                   null);
        }
        if (Strings.isNullOrEmpty(createChangeInput.getSourceBranch())) {
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                                   null,
                                   "Source branch cannot be null or empty.",
                                   null,
                                   null);
        }
        if (Strings.isNullOrEmpty(createChangeInput.getTargetBranch())) {
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                                   null,
                                   "Target branch cannot be null or empty.",
                                   null,
                                   null);
        }
        // Both branch names are known to be non-empty here, so equals is never called on null. The
        // comparison is exact and case-sensitive.
        if (createChangeInput.getTargetBranch().equals(createChangeInput.getSourceBranch())) {
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                                   null,
                                   "Source and target branches cannot be the same.",
                                   null,
                                   null);
        }
        if (Strings.isNullOrEmpty(createChangeInput.getSubject())) {
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                                   null,
                                   "Subject cannot be null or empty.",
                                   null,
                                   null);
        }
        Change newChange = new Change(createChangeInput);
        // Computed before createChangeForUser runs, so an unknown branch or unrelated histories
        // stop the request before the handler is asked to create anything.
        final String commonAncestor = getCommonAncestor(newChange);
        // The handler returns a new Change object, which replaces the local one built from the
        // request body.
        newChange = callHandler.createChangeForUser(user, newChange, commonAncestor, false);
        // Uses the short overload: no diff base, no missing commits and no hidden files, with
        // limit forwarded to the file lookup.
        setChangeDetail(user, newChange, limit);
        return newChange;
    }

    /**
     * Abandon, restore and revert share one shape. The handler applies the injected Gerrit
     * operation with the optional message, and the returned change is enriched by setChangeDetail
     * using the given limit.
     */
    @POST
    @ApiOperation(
            value = "Abandons a change", nickname = "abandonChange",
            response = Change.class)
    @ApiResponses({@ApiResponse(code = 404,
            message = NON_NUMERIC_LIMIT_TEXT),
            @ApiResponse(code = 500,
                    message = "Change is not open (TODO:  Change this to a "
                            + "400).")})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_ABANDON)
    public Change abandonChange(@Context final CurrentUser user,
                                @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                        required = true) @PathParam(
                                        PARAM_CHANGE_ID) final String changeId,
                                @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT,
                                        required = false) @QueryParam(
                                        PARAM_LIMIT) final Integer limit,
                                @ApiParam(value = "Abandon change message",
                                        required = false) final Message message)
            throws Exception {
        final Change updatedChange = callHandler.abandonChangeForUser(user, changeId, message, abandon);
        setChangeDetail(user, updatedChange, limit);
        return updatedChange;
    }

    /**
     * Same flow as abandonChange, using the injected Restore operation.
     */
    @POST
    @ApiOperation(
            value = "Restores a change", nickname = "restoreChange",
            response = Change.class)
    @ApiResponses({@ApiResponse(code = 404,
            message = NON_NUMERIC_LIMIT_TEXT),
            @ApiResponse(code = 500,
                    message = CHANGE_NOT_FOUND_500 + "  Change is not abandoned"
                            + " (TODO:  Change this to a 400).")})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_RESTORE)
    public Change restoreChange(@Context final CurrentUser user,
                                @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                        required = true) @PathParam(
                                        PARAM_CHANGE_ID) final String changeId,
                                @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT,
                                        required = false) @QueryParam(
                                        PARAM_LIMIT) final Integer limit,
                                @ApiParam(value = "Restore change message",
                                        required = false) final Message message)
            throws Exception {
        final Change updatedChange = callHandler.restoreChangeForUser(user, changeId, message, restore);
        setChangeDetail(user, updatedChange, limit);
        return updatedChange;
    }

    /**
     * Same flow as abandonChange, using the injected Revert operation; the change returned by the
     * handler is the one that gets enriched.
     */
    @POST
    @ApiOperation(
            value = "Reverts a change", nickname = "revertChange",
            response = Change.class)
    @ApiResponses({@ApiResponse(code = 404,
            message = NON_NUMERIC_LIMIT_TEXT),
            @ApiResponse(code = 500,
                    message = CHANGE_NOT_FOUND_500
                            + "  Change is not merged (TODO:  Change this to a "
                            + "400).")})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_REVERT)
    public Change revertChange(@Context final CurrentUser user,
                               @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                       required = true) @PathParam(
                                       PARAM_CHANGE_ID) final String changeId,
                               @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT,
                                       required = false) @QueryParam(
                                       PARAM_LIMIT) final Integer limit,
                               @ApiParam(value = "Revert change message",
                                       required = false) final Message message)
            throws Exception {
        final Change updatedChange = callHandler.revertChangeForUser(user, changeId, message, revert);
        setChangeDetail(user, updatedChange, limit);
        return updatedChange;
    }

    /**
     * Replaces the commit message through the handler, then returns the updated change with fresh
     * detail.
     */
    @POST
    @ApiOperation(
            value = "Updates the commit message",
            nickname = "editCommitMessage",
            notes = "This operation creates a new patch set with the new commit message.",
            response = Change.class)
    @ApiResponses({@ApiResponse(code = 400,
            message = "Message null/empty or rejected by TeamForge."),
            @ApiResponse(code = 404,
                    message = CHANGE_NOT_FOUND + "  " +
                              NON_NUMERIC_LIMIT_TEXT)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_EDIT_MESSAGE)
    public Change editCommitMessage(@Context final CurrentUser user,
                                    @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                            required = true) @PathParam(
                                            PARAM_CHANGE_ID) final String changeId,
                                    @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT,
                                            required = false) @QueryParam(
                                            PARAM_LIMIT) final Integer limit,
                                    @ApiParam(value = "New commit message",
                                            required = true) final Message message)
            throws Exception {
        // The body itself may be absent, so null is checked before getMessage. An empty string is
        // rejected the same way.
        if ((message == null) || Strings.isNullOrEmpty(message.getMessage())) {
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                                   null,
                                   "Message cannot be null or empty.",
                                   null,
                                   null);
        }
        // Only the message text is forwarded, not the Message wrapper.
        final Change updatedChange = callHandler.editCommitMessageForUser(user, changeId, message.getMessage());
        setChangeDetail(user, updatedChange, limit);
        return updatedChange;
    }

    /**
     * Delegates directly and passes a null topic through. Unlike most Change-returning endpoints
     * here, the result does not go through setChangeDetail.
     */
    @PUT
    @ApiOperation(
            value = "Sets topic", nickname = "setTopic")
    @ApiResponses({@ApiResponse(code = 403, message = "Changing topic not permitted."),
            @ApiResponse(code = 404, message = CHANGE_NOT_FOUND)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_SET_TOPIC)
    public Change setTopic(@Context final CurrentUser user,
                           @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                   required = true) @PathParam(
                                   PARAM_CHANGE_ID) final String changeId,
                           @ApiParam(value = "Topic",
                                   required = false) final Topic topic)
            throws Exception {
        return callHandler.setTopic(user, changeId, topic);
    }

    /**
     * Posts a change-level message with the same null and empty checks as editCommitMessage. The
     * method is void, so on success JAX-RS answers 204 No Content.
     */
    @POST
    @ApiOperation(
            value = "Adds a comment", nickname = "addComment")
    @ApiResponses(
            {
                    @ApiResponse(
                            code = 400, message = "Message is null or empty."),
                    @ApiResponse(
                            code = 404, message = CHANGE_NOT_FOUND)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_COMMENTS)
    public void addComment(@Context final CurrentUser user,
                           @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                   required = true) @PathParam(
                                   PARAM_CHANGE_ID) final String changeId,
                           @ApiParam(value = "Message",
                                   required = true) final Message message)
            throws Exception {
        if ((message == null) || Strings.isNullOrEmpty(message.getMessage())) {
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                                   null,
                                   "Message cannot be null or empty.",
                                   null,
                                   null);
        }
        callHandler.addChangeMessageForUser(user, changeId, message.getMessage());
    }

    /**
     * Rebases under a per-change lock. The change is loaded with full detail, and the rebase base
     * is chosen: a parent change for ordinary changes, or the current common ancestor for pull
     * requests. The handler then rebases, and the enriched result is built while the lock is still
     * held.
     */
    @POST
    @ApiOperation(
            value = "Rebases a change", nickname = "rebaseChange",
            notes = "For a regular Gerrit change, this operation performs a normal"
                    +
                    " Gerrit rebase.  For a pull request, the source branch is not" +
                    " rebased.  Instead, a new patch set is created with the merge"
                    +
                    " commit based on the current source and target branches.  The " +
                    "'parent_change_id' query parameter is not supported for pull requests.",
            response = Change.class)
    @ApiResponses({@ApiResponse(code = 400,
            message = "Change not rebased. (already merged, already up to date"
                    +
                    ", etc.)"),
            @ApiResponse(
                    code = 404,
                    message = "Change or parent change not found.  "
                            + NON_NUMERIC_LIMIT_TEXT)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_REBASE)
    public Change rebaseChange(@Context final CurrentUser user,
                               @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                       required = true) @PathParam(
                                       PARAM_CHANGE_ID) final String changeId,
                               @ApiParam(value = "Parent change ID",
                                       required = false) @QueryParam(
                                       PARENT_CHANGE_ID) final String parentChangeId,
                               @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT,
                                       required =
                                               false) @QueryParam(
                                       PARAM_LIMIT) final Integer limit)
            throws Exception {
        // Synchronize on change ID as to prevent multiple concurrent attempts
        // to rebase the same change.
        Change updatedChange;
        // synchronizers.get must return the same object for equal change IDs for this lock to
        // work. Two requests for change 42 then run one after another, while a request for change
        // 43 is not blocked by them.
        final Object lock = synchronizers.get(changeId);
        synchronized (lock) {
            // Calls the getChange endpoint method itself with mode null, so the change arrives
            // fully detailed, including its pull-request flag and SHAs.
            final Change change = getChange(user, changeId, null, null, VOTE_DETAIL_NONE, null, null, null);
            Change parentChange = null;
            String commonAncestor = null;
            // A non-empty parent_change_id selects a rebase onto that change. For pull requests
            // this is refused with 400 before the parent is loaded.
            if (!Strings.isNullOrEmpty(parentChangeId)) {
                if (change.isPullRequest()) {
                    throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                                           null,
                                           "Query parameter 'parent_change_id' is not supported for pull requests.",
                                           null,
                                           null);
                }
                parentChange = getChange(user, parentChangeId, null, null, VOTE_DETAIL_NONE, null, null, null);
            } else if (change.isPullRequest()) {
                // Without a parent, a pull request gets the common ancestor of its current branch
                // heads. For an ordinary change without a parent, both parentChange and
                // commonAncestor stay null when passed to the handler.
                commonAncestor = getCommonAncestor(change);
            }
            updatedChange = callHandler.rebaseChangeForUser(user, change, parentChange, commonAncestor);
            // Detail is filled inside the synchronized block, so a waiting request for the same
            // change starts only after this one has finished, including its detail lookups.
            setChangeDetail(user, updatedChange, limit);
        }
        return updatedChange;
    }

    /**
     * Merges after a fresh check. The change is reloaded with full detail, and if a rebase is
     * needed the request fails with 403 and code "RebaseNeeded" before the handler is asked to
     * merge.
     */
    @POST
    @ApiOperation(
            value = "Merges a change", nickname = "mergeChange", response = Change.class)
    @ApiResponses({@ApiResponse(code = 403, message = "Rebase needed."),
            @ApiResponse(code = 404, message = CHANGE_NOT_FOUND + "  " +
                                               NON_NUMERIC_LIMIT_TEXT),
            @ApiResponse(code = 500, message = "Change cannot be merged " +
                                               " (TODO:  Change this to a 403).")})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_MERGE)
    public Change mergeChange(@Context final CurrentUser user,
                              @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                      required = true) @PathParam(
                                      PARAM_CHANGE_ID) final String changeId,
                              @ApiParam(value = CHANGE_LIMIT_PARAMETER_TEXT,
                                      required = false) @QueryParam(
                                      PARAM_LIMIT) final Integer limit,
                              @ApiParam(value = "For merging on behalf of someone else",
                                      required = false)
                              final MergeChange mergeChange)
            throws Exception {
        final Change change = getChange(user, changeId, null, null, VOTE_DETAIL_NONE, null, null, null);
        // The flag comes from isRebaseNeeded, which can only be true for open pull requests whose
        // source branch head moved since the current patch set. Ordinary Gerrit changes therefore
        // pass this check.
        if (change.isRebaseNeeded()) {
            throw new AppException(Response.Status.FORBIDDEN.getStatusCode(),
                                   "RebaseNeeded",
                                   "Rebase needed for change " + changeId,
                                   null,
                                   null);
        }
        // The optional MergeChange body may be null and is passed on unchanged.
        final Change updatedChange = callHandler.mergeChangeForUser(user, changeId, mergeChange);
        setChangeDetail(user, updatedChange, limit);
        return updatedChange;
    }

    /**
     * Only the query is validated here. limit is a primitive int, so an absent parameter arrives
     * as 0 and is passed to the handler as is.
     */
    @GET
    @ApiOperation(
            value = "Suggests reviewers", nickname = "suggestReviewers",
            response = SuggestedReviewers.class)
    @ApiResponses({@ApiResponse(code = 400,
            message = "Query is null or empty."),
            @ApiResponse(code = 500,
                    message = CHANGE_NOT_FOUND_500)})
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_SUGGEST_REVIEWERS)
    public SuggestedReviewers suggestReviewers(@Context final CurrentUser user,
                                               @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                                       required = true) @PathParam(
                                                       PARAM_CHANGE_ID) final String changeId,
                                               @ApiParam(
                                                       value = "Partial user name, full name, email or group to search for",
                                                       required =
                                                               true) @QueryParam(
                                                       PARAM_QUERY)
                                               final String query,
                                               @ApiParam(value = "Maximum number of suggested reviewers to return",
                                                       required = false) @QueryParam(
                                                       PARAM_LIMIT) final int limit)
            throws Exception {
        if (Strings.isNullOrEmpty(query)) {
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                                   null,
                                   "Query parameter 'query' cannot be null or empty.",
                                   null,
                                   null);
        }
        return callHandler.getSuggestedReviewers(user, changeId, query, limit);
    }

    /**
     * The reviewer and vote endpoints that follow pass straight through to ChangeHandler, with no
     * validation or detail enrichment in this class.
     */
    @GET
    @ApiOperation(
            value = "Gets reviewers", nickname = "getReviewers",
            response = Reviewers.class)
    @ApiResponses({@ApiResponse(code = 500,
            message = CHANGE_NOT_FOUND_500)})
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_REVIEWERS)
    public Reviewers getReviewers(@Context final CurrentUser user,
                                  @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                          required = true) @PathParam(
                                          PARAM_CHANGE_ID) final String changeId)
            throws Exception {
        return callHandler.getReviewersForUser(user, changeId);
    }

    @POST
    @ApiOperation(
            value = "Adds a reviewer", nickname = "addReviewer",
            response = Reviewers.class)
    @ApiResponses({@ApiResponse(code = 400,
            message = "Reviewer is not valid for change."),
            @ApiResponse(code = 500,
                    message = CHANGE_NOT_FOUND_500)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_REVIEWERS)
    public Reviewers addReviewer(@Context final CurrentUser user,
                                 @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                         required = true) @PathParam(
                                         PARAM_CHANGE_ID) final String changeId,
                                 @ApiParam(value = "Reviewer to add",
                                         required = true) final Reviewer reviewer)
            throws Exception {
        return callHandler.addReviewerForUser(user, changeId, reviewer);
    }

    /**
     * Void method, so a successful delete answers 204 No Content.
     */
    @DELETE
    @ApiOperation(
            value = "Deletes a reviewer", nickname = "deleteReviewer")
    @ApiResponses({@ApiResponse(code = 404, message = CHANGE_NOT_FOUND + "  " +
                                                      "Account ID is not a reviewer for change.")})
    @Path(PATH_DELETE_REVIEWER)
    public void deleteReviewer(@Context final CurrentUser user,
                               @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                       required = true) @PathParam(
                                       PARAM_CHANGE_ID) final String changeId,
                               @ApiParam(value = "Account ID of reviewer to delete",
                                       required = true) @PathParam(
                                       PARAM_ACCOUNT_ID) final String accountId)
            throws Exception {
        callHandler.deleteReviewerForUser(user, changeId, accountId);
    }

    @GET
    @ApiOperation(
            value = "Gets votes", nickname = "getVotes", response = Votes.class)
    @ApiResponses(
            {
                    @ApiResponse(
                            code = 500, message = CHANGE_NOT_FOUND_500 +
                                                  "  " +
                                                  "Invalid label or value (TODO:  Change this to 400).")})
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_VOTES)
    public Votes getVotes(@Context final CurrentUser user,
                          @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                  required = true) @PathParam(
                                  PARAM_CHANGE_ID) final String changeId)
            throws Exception {
        return callHandler.getVotesForUser(user, changeId);
    }

    /**
     * The posted votes are forwarded unchanged; any label and value checking happens in the
     * handler.
     */
    @POST
    @ApiOperation(
            value = "Adds votes", nickname = "addVotes", response = Votes.class)
    @ApiResponses({@ApiResponse(code = 500,
            message = CHANGE_NOT_FOUND_500)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    @Path(PATH_VOTES)
    public Votes addVotes(@Context final CurrentUser user,
                          @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                  required = true) @PathParam(
                                  PARAM_CHANGE_ID) final String changeId,
                          @ApiParam(value = "Votes to add", required = true) final VotesPostEntity votes)
            throws Exception {
        return callHandler.addVotesForUser(user, changeId, votes);
    }

    /**
     * Publishes draft comments on the given patch set, or on the handler's default when patch_set
     * is absent. The method is void, so success is a 204.
     */
    @POST
    @ApiOperation(
            value = "Publishes draft comments", nickname = "publish")
    @ApiResponses({@ApiResponse(code = 404, message = "Change or patch set not found.")})
    @Path(PATH_PUBLISH)
    public void publish(@Context final CurrentUser user,
                        @ApiParam(value = CHANGE_ID_PARAMETER_TEXT,
                                required = true) @PathParam(
                                PARAM_CHANGE_ID) final String changeId,
                        @ApiParam(value = "Patch set for which to publish comments.  Default is current.",
                                required = false) @QueryParam(
                                PARAM_PATCH_SET) final String patchSet)
            throws Exception {
        callHandler.publishForUser(user, changeId, patchSet);
    }

    /**
     * Public accessor for the derived base URL; the private helpers call it rather than reading
     * the field.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Finds the merge base of the source and target branch heads as they are now, not as recorded
     * in the change. If target head T and source head S share ancestor A, the result is A's SHA. A
     * missing branch surfaces as the AppException from getBranch, and unrelated histories (null
     * result) become a 400 naming both branches.
     */
    private String getCommonAncestor(final Change change) throws AppException, IOException, GitAPIException {
        final Branch sourceBranch =
                gitCallHandler.getBranch(getBaseUrl(),
                                         change.getProject(),
                                         change.getSourceBranch());
        final Branch targetBranch =
                gitCallHandler.getBranch(getBaseUrl(),
                                         change.getProject(),
                                         change.getTargetBranch());
        final String commonAncestor =
                gitCallHandler.getCommonAncestor(change.getProject(),
                                                 sourceBranch.getCommit()
                                                         .getSha(),
                                                 targetBranch.getCommit()
                                                         .getSha());
        if (commonAncestor == null) {
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                                   null,
                                   "No common ancestor found for branches "
                                           + change.getSourceBranch()
                                           + " and "
                                           + change.getTargetBranch()
                                           + ".",
                                   null,
                                   null);
        }
        return commonAncestor;
    }

    /**
     * Reports whether any file in the change is conflicted. Files already on the change are used
     * when present; otherwise the file info is fetched against the current common ancestor, with
     * no diff base or limit. A tolerated branch error on that path leaves files null, which yields
     * false.
     */
    private boolean hasConflictedFiles(final Change change)
            throws Exception {
        List<File> files = change.getFiles();
        if (files == null) {
            try {
                final String currentCommonAncestor = getCommonAncestor(change);
                files = (callHandler.getChangeFileInfo(gitCallHandler,
                                                       canonicalWebUrl,
                                                       getBaseUrl(),
                                                       change,
                                                       currentCommonAncestor,
                                                       null,
                                                       null)).getFiles();
            } catch (final AppException ae) {
                handleGetBranchError(change, ae);
            }
        }
        if (files != null) {
            for (final File file : files) {
                // Only FileWithConflicts entries carry a conflict flag; plain File entries never
                // count, even in a list that mixes both.
                if ((file instanceof FileWithConflicts)
                        && ((FileWithConflicts) file).isConflicted()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Short form used after mutations: no diff base, and neither missing commits nor hidden files.
     */
    private void setChangeDetail(final CurrentUser user, final Change change, final Integer limit)
            throws Exception {
        setChangeDetail(user, change, null, limit, false, false);
    }

    /**
     * Enriches a change in place, in this order. First come the conflict and rebase flags and the
     * merge-blocked message for open changes, then the related-change lists and branch head SHAs.
     * Next come file diffs and counts against the current common ancestor, and a
     * common-ancestor-changed check for open pull requests. Last come a final rebase flag and, for
     * pull requests, the commit list and optional hidden files. Later steps overwrite earlier
     * values.
     */
    private void setChangeDetail(final CurrentUser user,
                                 final Change change,
                                 final String diffBase,
                                 final Integer limit,
                                 final boolean includeMissingCommits,
                                 final boolean includeHiddenFiles)
            throws Exception {
        if (change.isOpen()) {
            // Unless the handler already attached files, hasConflictedFiles fetches them itself
            // here. Its result is later replaced by the conflicted value from the file info when
            // the target branch resolves.
            change.setConflicted(hasConflictedFiles(change));
            change.setRebaseNeeded(isRebaseNeeded(change));
            // The blocked-by message is requested only when the flags just computed show nothing
            // preventing submission: submittable, mergeable, not conflicted and no rebase needed.
            if (change.isSubmittable() && change.isMergeable() && !change.isConflicted() && !change.isRebaseNeeded()) {
                change.setSubmitBlockedBy(callHandler.getMergeBlockedByMessage(user, change));
            }
        }
        // These lookups run for every change, open or closed. The integer argument on the last
        // three selects which related list is fetched, and each result goes to the setter named
        // for it.
        change.setRelatedChanges(callHandler.getRelatedChanges(change, user));
        change.setSubmittedTogetherChanges(callHandler.getSubmittedTogether(change, user));
        change.setConflictsWithChanges(callHandler.getRelatedChanges(change, user, 0));
        change.setCherryPickChanges(callHandler.getRelatedChanges(change, user, 1));
        change.setSameTopicChanges(callHandler.getRelatedChanges(change, user, 2));
        // Branch-based detail needs a target branch; without one, the change keeps only the flags
        // and related lists set above.
        if (change.getTargetBranch() != null) {
            Branch targetBranch = null;
            Branch sourceBranch = null;
            // Shas is created on demand so the head setters below never hit null.
            if (change.getShas() == null) {
                change.setShas(new Shas());
            }
            // A missing target branch is tolerated. targetBranch stays null, which skips the file
            // info below, and an open pull request gets a warning instead of a failure.
            try {
                targetBranch =
                        gitCallHandler.getBranch(getBaseUrl(),
                                                 change.getProject(),
                                                 change.getTargetBranch());
                change.getShas().setTargetBranchHead(targetBranch.getCommit().getSha());
            } catch (final AppException ae) {
                handleGetBranchError(change, ae);
            }
            // The source branch head is only looked up for pull requests that name a source
            // branch; for other changes, sourceBranch stays null.
            if (change.isPullRequest() && (change.getSourceBranch() != null)) {
                try {
                    sourceBranch =
                            gitCallHandler.getBranch(getBaseUrl(),
                                                     change.getProject(),
                                                     change.getSourceBranch());
                    change.getShas().setSourceBranchHead(sourceBranch.getCommit().getSha());
                } catch (final AppException ae) {
                    handleGetBranchError(change, ae);
                }
            }
            if (targetBranch != null) {
                // The current common ancestor is computed only when the source branch resolved, so
                // ordinary changes pass null to getChangeFileInfo.
                final String currentCommonAncestor =
                        (sourceBranch == null) ? null : getCommonAncestor(change);
                final Files files =
                        callHandler.getChangeFileInfo(gitCallHandler,
                                                      canonicalWebUrl,
                                                      getBaseUrl(),
                                                      change,
                                                      currentCommonAncestor,
                                                      diffBase,
                                                      limit);
                // The file list, the count of files left out, and the insertion and deletion
                // totals all come from one file-info call; limit is forwarded to it.
                change.setFiles(files.getFiles());
                change.setNotIncludedCount(files.getNotIncludedCount());
                change.setInsertions(files.getInsertions());
                change.setDeletions(files.getDeletions());
                // Overwrites the conflicted flag set earlier by hasConflictedFiles with the value
                // from this file info.
                change.setConflicted(files.getConflicted());
                // For open pull requests, the ancestor recorded in the current patch set is taken
                // from its merge commit's first two parents and compared with the ancestor of the
                // branches today. If the patch set recorded ancestor A but the branches now share
                // B, commonAncestorChanged becomes true.
                if ((sourceBranch != null)
                        && change.isPullRequest()
                        && change.isOpen()) {
                    final Commit mergeCommit =
                            gitCallHandler.getCommitBySha(getBaseUrl(),
                                                          change.getProject(),
                                                          change.getShas().getChangeSet());
                    // This requires the change-set commit of an open pull request to have at least
                    // two parents; getCommits checks the same condition explicitly.
                    final String changeCommonAncestor =
                            gitCallHandler.getCommonAncestor(change.getProject(),
                                                             mergeCommit.getParents()
                                                                     .get(0)
                                                                     .getSha(),
                                                             mergeCommit.getParents()
                                                                     .get(1)
                                                                     .getSha());
                    change.getShas().setCommonAncestor(changeCommonAncestor);
                    // currentCommonAncestor is non-null here because this block runs only when
                    // sourceBranch resolved, and getCommonAncestor throws rather than returning
                    // null.
                    if (change.isOpen()
                            && !currentCommonAncestor.equals(changeCommonAncestor)) {
                        change.setCommonAncestorChanged(true);
                    }
                }
            }
        }
        // Recomputed after the SHAs above are filled in, for every change; non-pull-request and
        // closed changes always end up false.
        change.setRebaseNeeded(isRebaseNeeded(change));
        if (change.isPullRequest()) {
            // getCommits reads rebaseNeeded, so it must run after the line above.
            final List<Commit> commitList = getCommits(change, includeMissingCommits);
            change.setCommits(commitList);
            // Hidden files reuse the commit list just built, so they depend on its order and on
            // the missing-commit flags set in getCommits.
            if (includeHiddenFiles) {
                change.setHiddenFiles(getHiddenFiles(change, commitList));
            }
        }
    }

    /**
     * Decides whether a branch lookup failure is fatal. Code "BranchNotFound" is swallowed and
     * becomes a warning on the change only for open pull requests; any other code is rethrown to
     * the caller.
     */
    private void handleGetBranchError(final Change change, final AppException ae)
            throws AppException {
        if (ae.getCode().equals("BranchNotFound")) {
            if (change.isPullRequest() && change.isOpen()) {
                change.addWarning(ae.getMessage());
            } // Else ignore the error
        } else {
            throw ae;
        }
    }

    /**
     * A pull request needs a rebase when its source branch head has moved since the current patch
     * set. If the patch set recorded source head S1 and the branch now points to S2, the result is
     * true; equal SHAs give false. Closed changes, ordinary changes and a tolerated missing source
     * branch give false.
     */
    private boolean isRebaseNeeded(final Change change)
            throws IOException, GitAPIException, AppException {
        boolean rebaseNeeded = false;
        if (change.isOpen() && change.isPullRequest()) {
            try {
                final Branch branch = gitCallHandler.getBranch(getBaseUrl(),
                                                               change.getProject(),
                                                               change.getSourceBranch());
                // Requires getShas() to be non-null for open pull requests; setChangeDetail
                // creates it when the change has a target branch.
                rebaseNeeded = !branch.getSha().equals(change.getShas().getChangeSetSourceBranch());
            } catch (final AppException ae) {
                handleGetBranchError(change, ae);
            }
        }
        return rebaseNeeded;
    }

    /**
     * Builds the pull request's commit list from its change-set merge commit: the commits found
     * between the merge base of its first two parents and the second parent. With
     * includeMissingCommits and a pending rebase, commits on the source branch after the recorded
     * patch-set head are added at the front, each flagged missingFromPullRequest.
     */
    private List<Commit> getCommits(final Change change,
                                    final boolean includeMissingCommits)
            throws Exception {
        final Commit changeSetCommit =
                gitCallHandler.getCommitBySha(getBaseUrl(),
                                              change.getProject(),
                                              change.getShas().getChangeSet());
        final List<GitObject> parents = changeSetCommit.getParents();
        // A change-set commit with zero or one parent is not a merge, so the parent-based range
        // below cannot be formed; that case is reported as 400.
        if (parents.size() < 2) {
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                                   null,
                                   "Change " + change.getChangeId() + " is not a merge commit.",
                                   null,
                                   null);
        }
        final String commonAncestor =
                gitCallHandler.getCommonAncestor(change.getProject(),
                                                 parents.get(0).getSha(),
                                                 parents.get(1).getSha());
        final List<Commit> commitList =
                gitCallHandler.findCommits(getBaseUrl(),
                                           change.getProject(),
                                           commonAncestor,
                                           parents.get(1).getSha());
        // rebaseNeeded was set by setChangeDetail just before this method is called, so this
        // condition reflects that earlier branch read.
        if (includeMissingCommits && change.isRebaseNeeded()) {
            final Branch branch =
                    gitCallHandler.getBranch(getBaseUrl(),
                                             change.getProject(),
                                             change.getSourceBranch());
            // Re-checks against a fresh read of the branch head; if it now matches the recorded
            // patch-set head, no commits are added.
            if (!branch.getSha().equals(change.getShas().getChangeSetSourceBranch())) {
                final List<Commit> missingCommitList =
                        gitCallHandler.findCommits(getBaseUrl(),
                                                   change.getProject(),
                                                   change.getShas()
                                                           .getChangeSetSourceBranch(),
                                                   branch.getSha());
                for (final Commit commit : missingCommitList) {
                    commit.setMissingFromPullRequest(Boolean.TRUE);
                }
                // Inserting at index 0 puts the missing commits ahead of the pull request commits.
                // getHiddenFiles relies on this when it walks the list in reverse and stops at the
                // first flagged commit.
                commitList.addAll(0, missingCommitList);
            }
        }
        return commitList;
    }

    /**
     * Finds files that one pull request commit added and a commit later in the walk deleted. The
     * list is walked in reverse, and each commit's file list is fetched. "added" files are
     * remembered with the adding commit, later touches append their commit, and a "deleted" entry
     * turns every recorded commit into a HiddenFile. For example, if C1 adds a.txt, C2 edits it
     * and C3 deletes it, the result has two entries, (a.txt, C1) and (a.txt, C2).
     */
    private List<HiddenFile> getHiddenFiles(final Change change, final List<Commit> commitList)
            throws RevisionSyntaxException, AppException, IOException,
            GitAPIException, URISyntaxException {
        final List<HiddenFile> hiddenFiles = new ArrayList<>();
        // Maps a file name to the SHAs of the commits that added or later touched it while it is
        // still tracked. A name leaves the map once its deletion is seen, so a re-added file
        // starts a fresh entry.
        final Map<String, List<String>> addedFiles = new HashMap<>();
        for (final Commit commit : Lists.reverse(commitList)) {
            // Missing commits sit at the front of the list and so come last in the reversed walk;
            // reaching the first one ends the loop, which leaves them out. A null flag counts as a
            // pull request commit.
            if ((commit.getMissingFromPullRequest() != null) && commit.getMissingFromPullRequest()) {
                // We are only interested in pull request commits
                break;
            }
            // Each pull request commit is loaded again with detail to obtain its per-file
            // statuses. That is one commit lookup per commit, so the cost grows with the length of
            // the pull request.
            final Commit commitWithDetail =
                    gitCallHandler.getCommitByRefSpec(canonicalWebUrl,
                                                      getBaseUrl(),
                                                      change.getProject(),
                                                      commit.getSha(),
                                                      null,
                                                      -1,
                                                      null,
                                                      null,
                                                      false,
                                                      null,
                                                      null,
                                                      null);
            final List<File> files = commitWithDetail.getFiles();
            for (final File file : files) {
                // Adding the same name twice before a delete keeps both adding commits in its
                // list.
                if ("added".equals(file.getStatus())) {
                    List<String> addedFileCommits = addedFiles.get(file.getFilename());
                    if (addedFileCommits == null) {
                        addedFileCommits = new ArrayList<>();
                        addedFiles.put(file.getFilename(), addedFileCommits);
                    }
                    addedFileCommits.add(commit.getSha());
                } else if ("deleted".equals(file.getStatus())) {
                    if (addedFiles.containsKey(file.getFilename())) {
                        final List<String> addedFileCommits =
                                addedFiles.get(file.getFilename());
                        for (final String addedFileCommit : addedFileCommits) {
                            final HiddenFile hiddenFile = new HiddenFile();
                            hiddenFile.setFilename(file.getFilename());
                            hiddenFile.setCommit(addedFileCommit);
                            hiddenFiles.add(hiddenFile);
                            // The key is removed while its list is still being iterated. The loop
                            // keeps reading that same list, which HashMap.remove does not alter.
                            addedFiles.remove(file.getFilename());
                        }
                    }
                } else {
                    // Any other status, such as a modification, only matters for files already
                    // tracked as added; untracked files are ignored here.
                    if (addedFiles.containsKey(file.getFilename())) {
                        final List<String> addedFileCommits = addedFiles.get(file.getFilename());
                        addedFileCommits.add(commit.getSha());
                    }
                }
            }
        }
        // An empty result yields null, so setHiddenFiles receives null rather than an empty list.
        return hiddenFiles.isEmpty() ? null : hiddenFiles;
    }
}
