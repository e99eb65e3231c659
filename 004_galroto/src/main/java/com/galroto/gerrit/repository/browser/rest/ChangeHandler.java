/*
 * Exposes Gerrit change operations to a REST layer: querying and paging changes, creating
 * pull-request merge changes, abandoning, restoring, reverting, rebasing and submitting, and
 * managing topics, messages, commit-message edits, reviewers, line comments and votes. Most public
 * methods pass a Callable to manager.callInScope so the Gerrit work runs in the given user's
 * scope. Inside, a ChangeResource is resolved from the change id and the matching Gerrit server
 * handler is applied with an input built from the model objects. Many write methods finish by
 * re-reading the change through getChangeForUser to return the model. Gerrit failures the code
 * recognizes become AppException with an HTTP status code; other exceptions propagate unchanged.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.GitCallHandler;
import com.galroto.gerrit.repository.browser.ProjectUtilities;
import com.galroto.gerrit.repository.browser.Utilities;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.Change;
import com.galroto.gerrit.repository.browser.model.ChangeAccess;
import com.galroto.gerrit.repository.browser.model.Changes;
import com.galroto.gerrit.repository.browser.model.CommentRange;
import com.galroto.gerrit.repository.browser.model.Commit;
import com.galroto.gerrit.repository.browser.model.File;
import com.galroto.gerrit.repository.browser.model.FileWithConflicts;
import com.galroto.gerrit.repository.browser.model.Files;
import com.galroto.gerrit.repository.browser.model.LineComment;
import com.galroto.gerrit.repository.browser.model.LineCommentPostEntity;
import com.galroto.gerrit.repository.browser.model.LineCommentPutEntity;
import com.galroto.gerrit.repository.browser.model.LineComments;
import com.galroto.gerrit.repository.browser.model.LineCommentsPostEntity;
import com.galroto.gerrit.repository.browser.model.Link;
import com.galroto.gerrit.repository.browser.model.Links;
import com.galroto.gerrit.repository.browser.model.MergeChange;
import com.galroto.gerrit.repository.browser.model.MergeCommit;
import com.galroto.gerrit.repository.browser.model.Message;
import com.galroto.gerrit.repository.browser.model.Person;
import com.galroto.gerrit.repository.browser.model.Reviewer;
import com.galroto.gerrit.repository.browser.model.SuggestedReviewer;
import com.galroto.gerrit.repository.browser.model.SuggestedReviewers;
import com.galroto.gerrit.repository.browser.model.TeamForgeProject;
import com.galroto.gerrit.repository.browser.model.Topic;
import com.galroto.gerrit.repository.browser.model.Vote;
import com.galroto.gerrit.repository.browser.model.VotePostEntity;
import com.galroto.gerrit.repository.browser.model.VoteSummary;
import com.galroto.gerrit.repository.browser.model.Votes;
import com.galroto.gerrit.repository.browser.model.VotesPostEntity;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gerrit.common.FooterConstants;
import com.google.gerrit.common.TimeUtil;
import com.google.gerrit.common.errors.NotSignedInException;
import com.google.gerrit.extensions.api.changes.AbandonInput;
import com.google.gerrit.extensions.api.changes.AddReviewerInput;
import com.google.gerrit.extensions.api.changes.DraftInput;
import com.google.gerrit.extensions.api.changes.RebaseInput;
import com.google.gerrit.extensions.api.changes.RestoreInput;
import com.google.gerrit.extensions.api.changes.RevertInput;
import com.google.gerrit.extensions.api.changes.ReviewInput;
import com.google.gerrit.extensions.api.changes.SubmitInput;
import com.google.gerrit.extensions.api.changes.SubmittedTogetherInfo;
import com.google.gerrit.extensions.api.changes.SubmittedTogetherOption;
import com.google.gerrit.extensions.client.Comment;
import com.google.gerrit.extensions.client.Side;
import com.google.gerrit.extensions.common.ChangeInfo;
import com.google.gerrit.extensions.common.CommentInfo;
import com.google.gerrit.extensions.common.SuggestedReviewerInfo;
import com.google.gerrit.extensions.restapi.AuthException;
import com.google.gerrit.extensions.restapi.IdString;
import com.google.gerrit.extensions.restapi.RestApiException;
import com.google.gerrit.extensions.restapi.TopLevelResource;
import com.google.gerrit.extensions.restapi.UnprocessableEntityException;
import com.google.gerrit.extensions.restapi.Url;
import com.google.gerrit.extensions.webui.UiAction;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.Branch;
import com.google.gerrit.reviewdb.client.Patch;
import com.google.gerrit.reviewdb.client.PatchLineComment;
import com.google.gerrit.reviewdb.client.PatchSet;
import com.google.gerrit.reviewdb.client.PatchSetApproval;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.reviewdb.client.RevId;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.ApprovalsUtil;
import com.google.gerrit.server.ChangeUtil;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.CommentsUtil;
import com.google.gerrit.server.Sequences;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.gerrit.server.change.Abandon;
import com.google.gerrit.server.change.ChangeInserter;
import com.google.gerrit.server.change.ChangesCollection;
import com.google.gerrit.server.change.CreateDraftComment;
import com.google.gerrit.server.change.DeleteDraftComment;
import com.google.gerrit.server.change.DeleteReviewer;
import com.google.gerrit.server.change.DraftCommentResource;
import com.google.gerrit.server.change.GetRelated;
import com.google.gerrit.server.change.PatchSetInserter;
import com.google.gerrit.server.change.PostReview;
import com.google.gerrit.server.change.PostReviewers;
import com.google.gerrit.server.change.PublishChangeEdit;
import com.google.gerrit.server.change.PutDraftComment;
import com.google.gerrit.server.change.PutTopic;
import com.google.gerrit.server.change.Rebase;
import com.google.gerrit.server.change.Restore;
import com.google.gerrit.server.change.Revert;
import com.google.gerrit.extensions.api.changes.AddReviewerResult;
import com.google.gerrit.server.change.ReviewerResource;
import com.google.gerrit.server.change.Reviewers;
import com.google.gerrit.server.change.RevisionResource;
import com.google.gerrit.server.change.Revisions;
import com.google.gerrit.server.change.Submit;
import com.google.gerrit.server.change.SubmittedTogether;
import com.google.gerrit.server.change.SuggestChangeReviewers;
import com.google.gerrit.server.config.AnonymousCowardNameProvider;
import com.google.gerrit.server.edit.ChangeEdit;
import com.google.gerrit.server.edit.ChangeEditModifier;
import com.google.gerrit.server.edit.ChangeEditUtil;
import com.google.gerrit.server.edit.UnchangedCommitMessageException;
import com.google.gerrit.server.update.BatchUpdate;
import com.google.gerrit.server.git.IntegrationException;
import com.google.gerrit.server.update.UpdateException;
import com.google.gerrit.server.git.validators.CommitValidators;
import com.google.gerrit.server.notedb.ChangeNotes;
import com.google.gerrit.server.project.ChangeControl;
import com.google.gerrit.server.project.RefControl;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.ChangeIdUtil;

/**
 * One instance serves all requests, so per-request data lives only in locals and in the anonymous
 * Callables. Instance fields hold injected collaborators and the three conversion functions at the
 * end.
 */
@Singleton
public class ChangeHandler {
    /**
     * Runs Callables within a given user's request scope and hands out scoped instances such as
     * RestChangeQuery; most public methods route their Gerrit calls through it.
     */
    private final RestRequestManager manager;
    private final Utilities utilities;
    /**
     * Server identity; only its time zone is used, when the merge commit's committer ident is
     * built in createChangeForUser.
     */
    private final PersonIdent myIdent;
    private final BatchUpdate.Factory updateFactory;
    private final ChangeInserter.Factory changeInserterFactory;
    private final PatchSetInserter.Factory patchSetInserterFactory;
    private final ChangeEditUtil editUtil;
    private final ChangeEditModifier editModifier;
    private final PublishChangeEdit publishChangeEdit;
    private final PutTopic putTopic;
    /**
     * Resolves change ids to ChangeResource objects, through getChangeResource and directly by
     * numeric id in createNewPatchSet; get() is called at each use rather than once at
     * construction.
     */
    private final Provider<ChangesCollection> changesProvider;
    private final Revisions revisions;
    private final Provider<PostReview> review;
    /**
     * Reads published comments and a user's draft comments per patch set, and looks up a single
     * comment by key in getDraftCommentResource.
     */
    private final CommentsUtil patchLineCommentsUtil;
    private final CreateDraftComment createDraftComment;
    private final PutDraftComment putDraftComment;
    private final DeleteDraftComment deleteDraftComment;
    private final ApprovalsUtil approvalsUtil;
    private final Reviewers reviewers;
    private final PostReviewers postReviewers;
    private final DeleteReviewer deleteReviewer;
    private final Provider<SuggestChangeReviewers> suggestChangeReviewers;
    private final Submit submit;
    private final Rebase rebase;
    /**
     * Review database access, used to load Account rows for reviewers, voters and owners, to load
     * the change row in createNewPatchSet, and to open batch updates.
     */
    private final Provider<ReviewDb> db;
    /**
     * Supplies the next numeric change id when createNewChange builds a brand new change.
     */
    private final Provider<Sequences> sequences;
    private final AccountCache accountCache;
    private final Provider<GetRelated> getRelated;
    private final Provider<SubmittedTogether> submittedTogether;
    private final ProjectUtilities projectUtilities;
    /**
     * Supplies the display name used as the author in getCurrentPerson when the user is not an
     * identified user.
     */
    private final AnonymousCowardNameProvider anonymousNameProvider;
    /**
     * Prefixes matched against the message of an exception thrown by the change query in
     * getChangesForUser; a match turns the failure into a 400 InvalidStatus or a 404 error.
     */
    private static final String INVALID_STATUS_ERROR = "Error in operator status:";
    private static final String INVALID_TEAMFORGE_PROJECT_ERROR = "No user or group matches \"TF-Projects/";
    /**
     * Substring looked for in an exception message, and in its direct cause's message, by
     * handleRejectedByTeamForgeException.
     */
    private static final String REJECTED_BY_TEAMFORGE = "Rejected by TeamForge";
    /**
     * Text fragments matched against the submit action's description title in
     * getMergeBlockedByMessage: the title must start with the first or contain the second to be
     * reported as the block reason.
     */
    private static final String THIS_CHANGE_DEPENDS_ON_OTHER = "This change depends on other";
    private static final String SEE_SUBMITTED_TOGETHER_TAB_FOR_PROBLEMS =
            "See the \"Submitted Together\" tab for problems";
    /**
     * Anchored pattern for mentions such as "team7" or "team042"; "team", "team7a" and "myteam7"
     * do not match. Used to decide whether a failed mention gets a second, prefixed attempt.
     */
    private static final Pattern TEAM_ID = Pattern.compile("^team\\d+$");
    /**
     * Passed to SubmittedTogether so the returned set also covers changes the user cannot see.
     */
    private static final EnumSet<SubmittedTogetherOption>
            INCLUDE_HIDDEN_SUBMITTED_TOGETHER = EnumSet.of(
            SubmittedTogetherOption.NON_VISIBLE_CHANGES);

    /**
     * Stores the collaborators only. Fields held as Provider are resolved with get() when used, so
     * each call obtains an instance from the injector in the current scope rather than one fixed
     * at construction.
     */
    @Inject
    public ChangeHandler(@GerritPersonIdent PersonIdent myIdent,
                         BatchUpdate.Factory updateFactory,
                         ChangeInserter.Factory changeInserterFactory,
                         PatchSetInserter.Factory patchSetInserterFactory,
                         ChangeEditUtil editUtil,
                         ChangeEditModifier editModifier,
                         PublishChangeEdit publishChangeEdit,
                         PutTopic putTopic,
                         Provider<ChangesCollection> changesProvider,
                         Revisions revisions,
                         Provider<PostReview> review,
                         Provider<ReviewDb> db,
                         Provider<Sequences> sequences,
                         AccountCache accountCache,
                         CommentsUtil patchLineCommentsUtil,
                         CreateDraftComment createDraftComment,
                         PutDraftComment putDraftComment,
                         DeleteDraftComment deleteDraftComment,
                         ApprovalsUtil approvalsUtil,
                         Reviewers reviewers,
                         PostReviewers postReviewers,
                         DeleteReviewer deleteReviewer,
                         Provider<SuggestChangeReviewers> suggestChangeReviewers,
                        Submit submit,
                        Rebase rebase,
                        RestRequestManager manager,
                        Utilities utilities,
                        Provider<GetRelated> getRelated,
                        Provider<SubmittedTogether> submittedTogether,
                        ProjectUtilities projectUtilities,
                        AnonymousCowardNameProvider anonymousNameProvider) {
        this.manager = manager;
        this.utilities = utilities;
        this.myIdent = myIdent;
        this.updateFactory = updateFactory;
        this.changeInserterFactory = changeInserterFactory;
        this.patchSetInserterFactory = patchSetInserterFactory;
        this.editUtil = editUtil;
        this.editModifier = editModifier;
        this.publishChangeEdit = publishChangeEdit;
        this.putTopic = putTopic;
        this.changesProvider = changesProvider;
        this.revisions = revisions;
        this.review = review;
        this.patchLineCommentsUtil = patchLineCommentsUtil;
        this.createDraftComment = createDraftComment;
        this.putDraftComment = putDraftComment;
        this.deleteDraftComment = deleteDraftComment;
        this.approvalsUtil = approvalsUtil;
        this.reviewers = reviewers;
        this.postReviewers = postReviewers;
        this.deleteReviewer = deleteReviewer;
        this.suggestChangeReviewers = suggestChangeReviewers;
        this.submit = submit;
        this.rebase = rebase;
        this.db = db;
        this.sequences = sequences;
        this.accountCache = accountCache;
        this.getRelated = getRelated;
        this.submittedTogether = submittedTogether;
        this.projectUtilities = projectUtilities;
        this.anonymousNameProvider = anonymousNameProvider;
    }

    /**
     * Returns the change with no patch-set filter, no vote detail ("none") and the default mode.
     */
    public Change getChangeForUser(final CurrentUser user, String changeId)
            throws Exception {
        return getChangeForUser(user, changeId, null, "none");
    }

    /**
     * Adds a patch-set filter and a vote detail level but leaves mode null, which is handled like
     * a full read: access rights are computed and getChange receives true.
     */
    public Change getChangeForUser(final CurrentUser user, String changeId,
                                   String patchSet, String voteDetail)
            throws Exception {
        return getChangeForUser(user, changeId, patchSet, voteDetail, null);
    }

    /**
     * Main read path. The change is first found by id in the user's scope. "minimal" then returns
     * only the id and update time. "list" skips the access computation and passes false to
     * getChange. Any other mode builds the full model and fills in ChangeAccess. Finally
     * voteDetail controls reviewers and votes: "full" sets reviewers, individual votes and totals,
     * "summary" sets reviewers and totals only, and any other value adds nothing.
     */
    public Change getChangeForUser(final CurrentUser user, final String
            changeId, String patchSet, String voteDetail, String mode)
            throws Exception {
        // The query runs inside callInScope, so only changes the given user can see are returned;
        // the RestChangeQuery is fetched inside the Callable so it belongs to that scope.
        List<ChangeInfo> queryResult = manager.callInScope(user,
                new Callable<List<ChangeInfo>>() {
            public List<ChangeInfo> call() throws Exception {
                RestChangeQuery queryBuilder = manager.getScopedInstance
                        (RestChangeQuery.class);
                return queryBuilder.queryChangeById(changeId);
            }
        });

        // A null or empty result means the id matched nothing visible to this user, and the caller
        // gets a 404 ChangeNotFound. When several results come back, only the first is used below.
        if (queryResult == null || queryResult.isEmpty()) {
            throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
                    "ChangeNotFound", changeId + " not found", null, null);
        }

        // Cheapest mode: no conversion, access check or vote lookup, just the id and the UTC
        // update time. setTopic uses it through getMinimalChange.
        if ("minimal".equals(mode)) {
            Change change = new Change(changeId);
            change.setUpdated(ChangeUtilities.getUtcDateString
                    (queryResult.get(0).updated));
            return change;
        }

        // The boolean is false only in "list" mode; patchSet and mode are passed through so
        // getChange can select the requested patch set.
        final Change change = ChangeUtilities.getChange
                (queryResult.get(0), !"list".equals(mode), patchSet, mode);
        // A null patch set on the model after asking for one means getChange could not match the
        // requested patch set, which is reported as a 404 PatchSetNotFound naming that patch set
        // and the change.
        if (patchSet != null && change.getPatchSet() == null) {
            throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
                    "PatchSetNotFound", "Patch set " + patchSet + " not" +
                    " found in " + "change " + change.getChangeId() + ".",
                    null, null);
        }

        // Access rights need a ChangeControl, so a second scoped call resolves the ChangeResource
        // again by the model's change id.
        if (!"list".equals(mode)) {
            manager.callInScope(user, new Callable<Void>() {
                public Void call() throws Exception {
                    ChangeControl changeControl = getChangeResource
                            (change.getChangeId()).getControl();
                    ChangeAccess changeAccess = ChangeUtilities
                            .toChangeAccess(db.get(), changeControl);
                    // Only pull requests with a known source branch get the extra flag; it is
                    // whatever deletion right the user's RefControl reports for that source
                    // branch.
                    if (change.isPullRequest() && change.getSourceBranch()
                            != null) {
                        RefControl refControl = changeControl.getProjectControl
                                ().controlForRef(change.getSourceBranch());
                        changeAccess.setCanDeleteSourceBranch
                                (refControl.canDelete());
                    }
                    change.setChangeAccess(changeAccess);
                    return null;
                }
            });
        }

        // Each of these adds two more scoped calls per change, one for reviewers and one for
        // votes.
        if ("full".equals(voteDetail) || "summary".equals(voteDetail)) {
            change.setReviewers(getReviewersForUser(user,
                    change.getChangeId()).getReviewers());
            Votes votes = getVotesForUser(user, change.getChangeId());
            if ("full".equals(voteDetail)) {
                change.setVotes(votes.getVotes());
            }
            change.setVoteTotals(votes.getVoteTotals());
        }
        return change;
    }

    public Changes getChangesForUser(
            final String baseUrl, final CurrentUser user,
            final String changeId, final String query,
            final String gerritProject, final String teamForgeProject,
            final String status, final String sourceBranch,
            final String targetBranch, final String pullRequestsOnly,
            final String voteDetail, final String start, final String limit,
            final boolean includeMessages) throws Exception {
        // Obtained before entering the user scope and then used inside the Callable.
        final RestChangeQuery queryBuilder = manager.getScopedInstance
                (RestChangeQuery.class);
        // The try covers the whole query and paging so query errors can be turned into specific
        // HTTP errors in the catch below.
        try {
            List<ChangeInfo> queryResult = manager.callInScope(user, new
                    Callable<List<ChangeInfo>>() {
                public List<ChangeInfo> call() throws Exception {
                    // The filters are turned into one query string; includeMessages and the start
                    // and limit strings are passed through with two fixed false flags.
                    return queryBuilder.query(RestChangeQuery
                                    .getChangesQuery(changeId, query, gerritProject,
                                    teamForgeProject, status, sourceBranch,
                                    targetBranch, pullRequestsOnly),
                            includeMessages, false, false, start, limit);
                }
            });

            // Converts each ChangeInfo with ChangeUtilities.TO_CHANGE, keeping query order; the
            // result list is immutable, but the Change objects inside are updated in the vote loop
            // below.
            List<Change> changesList = FluentIterable.from(queryResult)
                    .transform(ChangeUtilities.TO_CHANGE).toList();
            Changes changes = new Changes();
            changes.setUsername(user.getUserName());
            changes.setChanges(changesList);
            // Only the last result is checked for the _moreChanges marker; when set, a "next" link
            // for the following page is added.
            if (queryResult.size() > 0) {
                ChangeInfo lastChange = queryResult.get(queryResult.size() - 1);
                if (lastChange._moreChanges != null &&
                        lastChange._moreChanges) {
                    Links links = new Links();
                    int startNumber;
                    // The next start is the current start plus the page size; for start "20" and
                    // limit "10" the link asks for start=30&limit=10, and an empty start counts as
                    // 0, giving start=10.
                    if (Strings.isNullOrEmpty(start)) {
                        startNumber = 0;
                    } else {
                        startNumber = Integer.parseInt(start);
                    }
                    startNumber += Integer.parseInt(limit);
                    StringBuilder next = new StringBuilder(
                            baseUrl + "changes/?start=" + startNumber + "&limit=" + limit);
                    // Each filter that was given is carried into the next link so the following
                    // page uses the same query; the values are appended as received.
                    if (!Strings.isNullOrEmpty(gerritProject)) {
                        next.append("&gerrit_project=" + gerritProject);
                    }
                    if (!Strings.isNullOrEmpty(teamForgeProject)) {
                        next.append("&teamforge_project=" +
                                teamForgeProject);
                    }
                    if (!Strings.isNullOrEmpty(status)) {
                        next.append("&status=" + status);
                    }
                    if (!Strings.isNullOrEmpty(sourceBranch)) {
                        next.append("&source_branch=" + sourceBranch);
                    }
                    if (!Strings.isNullOrEmpty(targetBranch)) {
                        next.append("&target_branch=" + targetBranch);
                    }
                    if (!Strings.isNullOrEmpty(pullRequestsOnly)) {
                        next.append("&pull_requests_only=" +
                                pullRequestsOnly);
                    }
                    links.setNext(new Link(next.toString()));
                    changes.set_links(links);
                }
            }

            // Same voteDetail handling as getChangeForUser, applied to each change on the page,
            // costing two scoped calls per change.
            if ("full".equals(voteDetail) || "summary".equals(voteDetail)) {
                for (Change change : changesList) {
                    change.setReviewers(getReviewersForUser(user,
                            change.getChangeId()).getReviewers());
                    Votes votes = getVotesForUser(user, change.getChangeId());
                    if ("full".equals(voteDetail)) {
                        change.setVotes(votes.getVotes());
                    }
                    change.setVoteTotals(votes.getVoteTotals());
                }
            }
            return changes;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                if (e.getMessage().startsWith(INVALID_STATUS_ERROR)) {
                    throw new AppException
                            (Response.Status.BAD_REQUEST.getStatusCode(),
                                    "InvalidStatus", "Invalid status: " +
                                    status, null, null);
                } else if (e.getMessage().startsWith
                        (INVALID_TEAMFORGE_PROJECT_ERROR)) {
                    throw new AppException
                            (Response.Status.NOT_FOUND.getStatusCode(),
                                    "TeamForgeProjectNotFound", "TeamForge " +
                                    "project not found: " + teamForgeProject,
                                    null, null);
                }
            }
            // Any exception whose message is null or matches neither prefix is rethrown unchanged.
            throw e;
        }
    }

    /**
     * Builds a merge commit of the source branch onto the target branch and stores it either as a
     * new change or, when rebase is true, as a new patch set of the existing change. Afterwards
     * the change is re-read and a change message recording the upload or rebase is posted.
     * commonAncestor must be a full hex object id, since ObjectId.fromString rejects anything
     * else.
     */
    public Change createChangeForUser(
            final CurrentUser user, final Change change,
            final String commonAncestor, final boolean rebase)
            throws Exception {

        // Anonymous users are refused before any repository work because a committer ident and
        // change owner come from the identified user.
        if (!(user instanceof IdentifiedUser)) {
            throw new NotSignedInException();
        }
        // The Callable returns the change key or the URL-encoded project~branch~key string from
        // createNewChange; Url.decode turns it back into a plain id for getChangeForUser.
        String changeId = Url.decode(manager.callInScope(user, new
                Callable<String>() {
            public String call() throws Exception {
                IdentifiedUser identifiedUser = (IdentifiedUser) user;
                // Repository and RevWalk are closed when the Callable ends; the same RevWalk
                // parses every commit here and is handed on to the merge and insert steps.
                try (Repository repository = utilities.getRepository
                        (change.getProject());
                     RevWalk revWalk = new RevWalk(repository)) {
                    // Both branches must exist; a missing source or target gives a 404
                    // BranchNotFound naming that branch.
                    Ref sourceRef = repository.findRef(change
                            .getSourceBranch());
                    if (sourceRef == null) {
                        final int notFound = Response.Status.NOT_FOUND
                                .getStatusCode();
                        throw new AppException(notFound, "BranchNotFound",
                                "Branch " + change.getSourceBranch() +
                                " does not exist.", null, null);
                    }
                    Ref targetRef = repository.findRef
                            (change.getTargetBranch());
                    if (targetRef == null) {
                        final int notFound = Response.Status.NOT_FOUND
                                .getStatusCode();
                        throw new AppException(notFound, "BranchNotFound",
                                "Branch " + change.getTargetBranch() +
                                " does not exist.", null, null);
                    }
                    RevCommit commonAncestorCommit = revWalk.parseCommit
                            (ObjectId.fromString(commonAncestor));
                    RevCommit mergeTip = revWalk.parseCommit
                            (targetRef.getObjectId());
                    RevCommit sourceHeadCommit = revWalk.parseCommit
                            (sourceRef.getObjectId());
                    // The committer is the signed-in user, stamped with the current time in the
                    // server identity's time zone.
                    PersonIdent committerIdent = identifiedUser
                            .newCommitterIdent(TimeUtil.nowTs(), myIdent
                                    .getTimeZone());

                    // An empty or null description falls back to the subject, so the change id
                    // computation always receives some message text.
                    String description = Strings.isNullOrEmpty
                            (change.getDescription()) ? change.getSubject() :
                            change.getDescription();
                    // The Change-Id is computed from the source head's tree, the target tip as
                    // parent, the source head's author and the new committer, so the same inputs
                    // give the same id.
                    ObjectId computedChangeId = ChangeIdUtil.computeChangeId(
                            sourceHeadCommit.getTree(), mergeTip,
                            sourceHeadCommit.getAuthorIdent(), committerIdent,
                            description);

                    // A rebase reuses the description as the full message; a new change gets a
                    // message built by ChangeUtilities from the change and the computed id.
                    String commitMessage = rebase ? change.getDescription() :
                            ChangeUtilities.getChangeMessage(change,
                                    computedChangeId);

                    // Only a rebase carries an author: the one on the commit recorded as the
                    // change set, so the rebased patch set keeps the earlier merge commit's
                    // author. For a new change null is passed.
                    PersonIdent authorIdent = null;
                    if (rebase) {
                        RevCommit previousMergeCommit = revWalk.parseCommit
                                (ObjectId.fromString(change.getShas()
                                        .getChangeSet()));
                        authorIdent = previousMergeCommit.getAuthorIdent();
                    }

                    RevCommit mergeCommit;
                    // The inserter is closed right after the merge; a null commit in the result
                    // means the merge failed, and its failure message becomes an
                    // IntegrationException.
                    try (ObjectInserter oi = repository.newObjectInserter()) {
                        MergeCommit mergeResult = ChangeUtilities
                                .createMergeCommit(
                                    repository, oi, mergeTip,
                                    sourceHeadCommit, commonAncestorCommit,
                                    authorIdent, committerIdent, commitMessage,
                                    revWalk, false, true);
                        mergeCommit = mergeResult.getCommit();
                        if (mergeCommit == null) {
                            throw new IntegrationException(mergeResult
                                    .getFailureMessage());
                        }
                    }

                    // Key choice: a rebase keeps the existing change id. A new change takes the
                    // last Change-Id footer in the merge commit's message, trimmed, or else "I"
                    // followed by the computed id's hex name.
                    com.google.gerrit.reviewdb.client.Change.Key
                            changeKey;
                    if (rebase) {
                        changeKey = new com.google.gerrit.reviewdb.client
                                .Change.Key(change.getChangeId());
                    } else {
                        List<String> idList = mergeCommit.getFooterLines
                                (FooterConstants.CHANGE_ID);
                        if (!idList.isEmpty()) {
                            String idStr = idList.get(idList.size() - 1)
                                    .trim();
                            changeKey = new com.google.gerrit.reviewdb
                                    .client.Change.Key(idStr);
                        } else {
                            changeKey = new com.google.gerrit
                                    .reviewdb.client.Change.Key
                                    ("I" + computedChangeId.name());
                        }
                    }

                    // Any failure while storing the change or patch set is passed to
                    // handleRejectedByTeamForgeException, which always throws, so the return below
                    // runs only after success.
                    try {
                        if (rebase) {
                            createNewPatchSet(repository, revWalk,
                                    mergeCommit, change);
                        } else {
                            // For a new change the key is replaced by the string createNewChange
                            // returns, the URL-encoded project, target branch and key joined by
                            // "~".
                            changeKey = new com.google.gerrit.reviewdb
                                    .client.Change.Key
                                    (createNewChange(repository, revWalk,
                                            changeKey, Project.NameKey.parse
                                            (change.getProject()), targetRef,
                                            mergeCommit, identifiedUser));
                        }
                    } catch (Exception e) {
                        handleRejectedByTeamForgeException(e);
                    }

                    return changeKey.get();
                }
            }
        }));

        // Reading the change back gives the current patch set number used in the message and the
        // model returned to the caller.
        final Change newChange = getChangeForUser(user, changeId);

        // After a rebase the new patch set is the current one, so the message names the one before
        // it: with current patch set 4 the text is "Patch set 3 was rebased"; a new change with
        // patch set 1 gets "Uploaded patch set 1.".
        String message = null;
        if (rebase) {
            message = "Patch set " + (newChange.getCurrentPatchSet() - 1) +
                    " was rebased";
        } else {
            message = "Uploaded patch set " + newChange.getCurrentPatchSet()
                    + ".";
        }
        // Posting the message also adds any reviewers mentioned in it, through
        // addChangeMessageForUser.
        addChangeMessageForUser(user, changeId, message);
        return newChange;
    }

    /**
     * Abandons the change with the caller's Abandon handler; a null message leaves the abandon
     * message unset. The change is then returned with full vote detail.
     */
    public Change abandonChangeForUser(final CurrentUser user, final String
            changeId, final Message message, final Abandon abandon) throws
            Exception {
        manager.callInScope(user, new Callable<String>() {
            public String call() throws Exception {
                com.google.gerrit.server.change.ChangeResource changeResource =
                        getChangeResource(changeId);
                AbandonInput input = new AbandonInput();
                if (message != null) {
                    input.message = message.getMessage();
                }
                abandon.apply(changeResource, input);
                return changeId;
            }
        });
        return getChangeForUser(user, changeId, null, "full");
    }

    /**
     * Restores an abandoned change with the caller's Restore handler; same message handling and
     * return as abandonChangeForUser.
     */
    public Change restoreChangeForUser(final CurrentUser user, final String
            changeId, final Message message, final Restore restore) throws
            Exception {
        manager.callInScope(user, new Callable<String>() {
            public String call() throws Exception {
                com.google.gerrit.server.change.ChangeResource changeResource =
                        getChangeResource(changeId);
                RestoreInput input = new RestoreInput();
                if (message != null) {
                    input.message = message.getMessage();
                }
                restore.apply(changeResource, input);
                return changeId;
            }
        });
        return getChangeForUser(user, changeId, null, "full");
    }

    /**
     * Reverting creates a new change; the id returned by the Revert handler is used to load and
     * return that new change, not the reverted one.
     */
    public Change revertChangeForUser(final CurrentUser user, final String
            changeId, final Message message, final Revert revert) throws
            Exception {
        String newChangeId = manager.callInScope(user, new Callable<String>
                () {
            public String call() throws Exception {
                com.google.gerrit.server.change.ChangeResource changeResource =
                        getChangeResource(changeId);
                RevertInput input = new RevertInput();
                if (message != null) {
                    input.message = message.getMessage();
                }
                ChangeInfo changeInfo = revert.apply(changeResource, input);
                return changeInfo.id;
            }
        });
        return getChangeForUser(user, newChangeId);
    }

    /**
     * Rebases a change onto a new base. A pull request is rebuilt as a new patch set through
     * createChangeForUser with rebase set. Any other change goes through Gerrit's Rebase handler
     * on its current patch set, optionally onto parentChange. Either way the change is returned
     * with full vote detail.
     */
    public Change rebaseChangeForUser(
            final CurrentUser user, final Change change,
            final Change parentChange, final String commonAncestor)
            throws Exception {
        manager.callInScope(user, new Callable<String>() {
            public String call() throws Exception {
                if (change.isPullRequest()) {
                    // This nests a second callInScope for the same user inside the current one,
                    // and also posts the "was rebased" message.
                    createChangeForUser(user, change, commonAncestor, true);
                } else {
                    com.google.gerrit.server.change.ChangeResource
                            changeResource = getChangeResource(change
                            .getChangeId());
                    // The revision resource is built from the model's current patch set number and
                    // its change-set sha rather than read from the database.
                    PatchSet.Id patchSetId = new PatchSet.Id
                            (changeResource.getChange().getId(), change
                                    .getCurrentPatchSet());
                    PatchSet patchSet = new PatchSet(patchSetId);
                    patchSet.setRevision
                            (new RevId(change.getShas().getChangeSet
                                    ()));
                    RevisionResource revisionResource =
                            new RevisionResource(changeResource, patchSet);
                    RebaseInput input = new RebaseInput();
                    // With no parentChange the base stays unset in the input; with one, its change
                    // number is given as the base.
                    if (parentChange != null) {
                        input.base = Integer.toString
                                (parentChange.getNumber());
                    }

                    // Every rebase failure becomes a 400 ChangeNotRebased carrying the original
                    // message.
                    try {
                        rebase.apply(revisionResource, input);
                    } catch (Exception e) {
                        throw new AppException(Response.Status
                                .BAD_REQUEST.getStatusCode(), "ChangeNot" +
                                "Rebased", e.getMessage(), null, null);
                    }
                }
                return change.getChangeId();
            }
        });
        return getChangeForUser(user, change.getChangeId(), null, "full");
    }

    /**
     * Returns the submit action's title only when it says the change depends on other changes or
     * points to the submitted-together set; any other title, or none, gives null.
     */
    public String getMergeBlockedByMessage(
            final CurrentUser user, final Change change)
            throws Exception {
        String message = manager.callInScope(user, new Callable<String>() {
            public String call() throws Exception {
                com.google.gerrit.server.change.ChangeResource changeResource =
                        getChangeResource(change.getChangeId());
                PatchSet.Id patchSetId = new PatchSet.Id
                        (changeResource.getChange().getId(), change
                                .getCurrentPatchSet());
                // The revision is parsed by the current patch set number, so the model's current
                // patch set must exist on the change.
                RevisionResource revisionResource = revisions.parse
                        (changeResource, IdString.fromDecoded(patchSetId.getId
                                ()));
                UiAction.Description description = submit
                        .getDescription(revisionResource);
                if (description != null && description.getTitle() != null) {
                    if (description.getTitle().startsWith(THIS_CHANGE_DEPENDS_ON_OTHER)
                            || description.getTitle().contains
                            (SEE_SUBMITTED_TOGETHER_TAB_FOR_PROBLEMS)) {
                        return description.getTitle();
                    }
                }
                return null;
            }
        });
        return message;
    }

    /**
     * Submits the change's current patch set, optionally on behalf of another account, then
     * returns the change with full vote detail.
     */
    public Change mergeChangeForUser(
            final CurrentUser user, final String changeId,
            final MergeChange mergeChange) throws Exception {
        // Read first, outside the scoped call, to learn the current patch set number.
        Change change = getChangeForUser(user, changeId);
        manager.callInScope(user, new Callable<String>() {
            public String call() throws Exception {
                com.google.gerrit.server.change.ChangeResource changeResource =
                        getChangeResource(changeId);
                PatchSet.Id patchSetId = new PatchSet.Id
                        (changeResource.getChange().getId(), change
                                .getCurrentPatchSet());
                // The PatchSet carries only its id here; no revision is set on it before it goes
                // to Submit.
                PatchSet patchSet = new PatchSet(patchSetId);
                RevisionResource revisionResource =
                        new RevisionResource(changeResource, patchSet);
                // A null mergeChange submits as the calling user; otherwise onBehalfOf is copied
                // from it.
                SubmitInput submitInput = new SubmitInput();
                if (mergeChange != null) {
                    submitInput.onBehalfOf = mergeChange.getOnBehalfOf();
                }
                submit.apply(revisionResource, submitInput);
                return changeId;
            }
        });
        return getChangeForUser(user, changeId, null, "full");
    }

    /**
     * Lists changes related to the current patch set, each with full vote detail in list mode, and
     * labels each as "neededBy" or "dependsOn". Returns null when there are none.
     */
    public List<Change> getRelatedChanges(final Change change,
                                          final CurrentUser user)
            throws Exception {
        List<Change> relatedChanges = null;
        List<GetRelated.ChangeAndCommit> changeAndCommits = manager
                .callInScope(user, new Callable<List<GetRelated
                        .ChangeAndCommit>>() {
                    public List<GetRelated.ChangeAndCommit> call() throws
                            Exception {
                        com.google.gerrit.server.change.ChangeResource
                                changeResource = getChangeResource(change
                                .getChangeId());
                        PatchSet.Id patchSetId = new PatchSet.Id
                                (changeResource.getChange().getId(),
                                        change.getCurrentPatchSet());
                        RevisionResource revisionResource = revisions.parse
                                (changeResource, IdString.fromDecoded
                                        (patchSetId.getId()));
                        GetRelated.RelatedInfo relatedInfo = getRelated.get()
                                .apply(revisionResource);
                        return relatedInfo.changes;
                    }
                });
        // Relationship comes from position around the change itself: entries before it are
        // "neededBy", entries after it "dependsOn". For [A, self, B], A is neededBy and B
        // dependsOn; if self never appears, every entry is neededBy.
        if (changeAndCommits.size() > 0) {
            relatedChanges = new ArrayList<>();
            boolean selfFound = false;
            for (GetRelated.ChangeAndCommit changeAndCommit : changeAndCommits) {
                // The change itself is matched either by exact id or when the model's id ends with
                // "~" plus the related entry's id, covering the project~branch~key form.
                if (change.getChangeId().endsWith("~" +
                        changeAndCommit.changeId) || changeAndCommit.changeId
                        .equals(change.getChangeId())) {
                    selfFound = true;
                } else {
                    // Each related change costs a full read including reviewers and votes.
                    Change relatedChange = getChangeForUser(user,
                            changeAndCommit.changeId, null, "full", "list");
                    relatedChange.setRelationship(selfFound ?
                            "dependsOn" : "neededBy");
                    relatedChanges.add(relatedChange);
                }
            }
        }
        return relatedChanges;
    }

    /**
     * Returns the other changes that would be submitted with this one, including ones hidden from
     * the user, with owner name, email and votes filled in. Returns null unless the set holds more
     * than one change.
     */
    public List<Change> getSubmittedTogether(
            final Change change, final CurrentUser user) throws Exception {
        return manager.callInScope(user, new Callable<List<Change>>() {
            public List<Change> call() throws Exception {
                List<Change> submittedTogetherChanges = null;
                com.google.gerrit.server.change.ChangeResource changeResource =
                        getChangeResource(change.getChangeId());
                SubmittedTogetherInfo info = submittedTogether.get()
                        .addSubmittedTogetherOption(INCLUDE_HIDDEN_SUBMITTED_TOGETHER)
                        .applyInfo(changeResource);
                List<ChangeInfo> changeInfos = info.changes;
                // One entry is only the change itself, so null is returned instead of an empty
                // list.
                if (changeInfos.size() > 1) {
                    submittedTogetherChanges = FluentIterable.from
                            (changeInfos).transform(ChangeUtilities
                            .TO_CHANGE).toList();
                    List<Change> filteredChanges = new ArrayList<>();
                    for (Change submittedTogetherChange :
                            submittedTogetherChanges) {
                        // The change itself is dropped by exact id comparison.
                        if (!submittedTogetherChange.getChangeId()
                                .equals(change.getChangeId())) {
                            // The owner id in the model is parsed back into an Account.Id, and the
                            // account row supplies the name and preferred email.
                            Account.Id id = Account.Id.parse
                                    (submittedTogetherChange.getOwner()
                                            .getId());
                            Account account = db.get().accounts().get(id);
                            submittedTogetherChange.getOwner().setName
                                    (account.getFullName());
                            submittedTogetherChange.getOwner().setEmail
                                    (account.getPreferredEmail());
                            // Votes are fetched by a separate scoped call per change; reviewers
                            // are not added here.
                            Votes votes = getVotesForUser(user,
                                    submittedTogetherChange.getChangeId());
                            submittedTogetherChange.setVotes(votes.getVotes());
                            submittedTogetherChange.setVoteTotals(
                                    votes.getVoteTotals());
                            filteredChanges.add(submittedTogetherChange);
                        }
                    }
                    submittedTogetherChanges = filteredChanges;
                }
                return submittedTogetherChanges;
            }
        });
    }


    /**
     * Variant that finds related changes with a RestChangeQuery for the given relation, removes
     * the change itself, and adds votes and totals to each. Returns null when the query finds
     * nothing.
     */
    public List<Change> getRelatedChanges(final Change change, final
    CurrentUser user, final int relation) throws Exception {
        List<Change> relatedChanges = null;
        final RestChangeQuery queryBuilder = manager.getScopedInstance
                (RestChangeQuery.class);
        List<ChangeInfo> queryResult = manager.callInScope(user, new
                Callable<List<ChangeInfo>>() {
            public List<ChangeInfo> call() throws Exception {
                return queryBuilder.queryRelated(change, relation);
            }
        });

        if (queryResult.size() > 0) {
            relatedChanges = FluentIterable.from(queryResult).transform
                    (ChangeUtilities.TO_CHANGE).toList();
            List<Change> filteredChanges = new ArrayList<>();
            for (Change relatedChange : relatedChanges) {
                if (!relatedChange.getChangeId().equals(change.getChangeId())) {
                    Votes votes = getVotesForUser(user,
                            relatedChange.getChangeId());
                    relatedChange.setVotes(votes.getVotes());
                    relatedChange.setVoteTotals(votes.getVoteTotals());
                    filteredChanges.add(relatedChange);
                }
            }
            relatedChanges = filteredChanges;
        }

        return relatedChanges;
    }


    /**
     * Lists the files of a change's change set with diff links, insertion and deletion totals and
     * a conflict flag. limit caps how many files are listed, but totals and the conflict flag
     * always cover every file.
     */
    public Files getChangeFileInfo(
            GitCallHandler gitCallHandler, String canonicalWebUrl,
            String baseUrl, Change change, String commonAncestor,
            String diffBase, Integer limit) throws Exception {
        // null means no cap (-1). 0 lists no files at all. A positive value caps the list: with 5
        // files and limit 2, two are listed and notIncludedCount is 3.
        int fileLimit = limit == null ? -1 : limit.intValue();
        try (Repository repository = utilities.getRepository(
                change.getProject())) {
            Map<String, String> conflictedFiles = null;
            // Conflict detection runs only for open pull requests when a common ancestor is given;
            // otherwise both conflict values stay null.
            if (commonAncestor != null && change.isPullRequest() && change
                    .isOpen()) {
                conflictedFiles = ChangeUtilities.getConflictedFiles(repository,
                        change, commonAncestor);
            }
            List<String> conflictedFileNames = conflictedFiles != null ?
                    new ArrayList<>(conflictedFiles.keySet()) : null;
            // The commit is read at the change-set sha with the conflicted file names and diffBase
            // passed through; its file list is the source for everything below.
            Commit commit = gitCallHandler.getCommitByRefSpec(canonicalWebUrl,
                    baseUrl, change.getProject(), change.getShas()
                            .getChangeSet(), null, -1, null, "1", true,
                    conflictedFileNames, diffBase, null);
            List<File> fileList = commit.getFiles();
            List<File> limitedFileList = new ArrayList<>();
            // When the cap is positive and smaller than the list, only the first fileLimit files
            // are iterated; otherwise the whole list is.
            if (fileLimit != 0) {
                for (File file : (fileLimit > 0 && fileLimit < fileList.size())
                        ? FluentIterable.from(fileList).limit(fileLimit)
                        .toList() : fileList) {
                    // Conflict text is attached only to files returned as FileWithConflicts, and
                    // only when conflicts were computed.
                    if (file instanceof FileWithConflicts && conflictedFiles !=
                            null) {
                        ((FileWithConflicts) file).setConflictContent
                                (conflictedFiles.get(file.getFilename()));
                    }
                    // The diff link compares the change set with diffBase, or with the target
                    // branch sha when diffBase is null or empty.
                    String refspec2 = Strings.isNullOrEmpty(diffBase) ?
                            change.getShas().getChangeSetTargetBranch() :
                            diffBase;
                    file.get_links().setDiff(new Link(baseUrl + "repos/" +
                            change.getProject() + "/contents/diff/" + file
                            .getFilename() + "?refspec=" + change.getShas()
                            .getChangeSet() + "&refspec_2=" + refspec2));
                    limitedFileList.add(file);
                }
            }

            // Counts run over the full list, not the capped one, so they describe the whole
            // change.
            int insertions = 0, deletions = 0;
            boolean conflicted = false;
            for (File file : fileList) {
                insertions += file.getStats().getAdditions();
                deletions += file.getStats().getDeletions();

                if (file instanceof FileWithConflicts &&
                        ((FileWithConflicts) file).isConflicted()) {
                    conflicted = true;
                }
            }
            Files files = new Files();
            files.setFiles(limitedFileList);
            // notIncludedCount is set only when files were left out.
            if (limitedFileList.size() < fileList.size()) {
                files.setNotIncludedCount(fileList.size() - limitedFileList
                        .size());
            }
            files.setInsertions(insertions);
            files.setDeletions(deletions);
            files.setConflicted(conflicted);
            return files;
        }
    }

    /**
     * Sets or clears the topic. A null topic leaves input.topic unset. A missing permission
     * becomes a 403 TopicChangeNotPermitted. The return is the minimal model, holding only id and
     * update time.
     */
    public Change setTopic(final CurrentUser user, final String changeId,
                           final Topic topic) throws Exception {
        manager.callInScope(user, new Callable<Void>() {
            public Void call() throws Exception {
                com.google.gerrit.server.change.ChangeResource changeResource =
                        getChangeResource(changeId);
                PutTopic.Input input = new PutTopic.Input();
                if (topic != null) {
                    input.topic = topic.getTopic();
                }
                try {
                    putTopic.apply(changeResource, input);
                } catch (AuthException e) {
                    throw new AppException(Response.Status.FORBIDDEN
                            .getStatusCode(), "TopicChangeNotPermitted",
                            e.getMessage(), null, null);
                }
                return null;
            }
        });
        return getMinimalChange(user, changeId);
    }

    /**
     * Posts a message on the current patch set for a signed-in user, then tries to add each user
     * mentioned in the message as a reviewer.
     */
    public void addChangeMessageForUser(
            final CurrentUser user, final String changeId,
            final String message) throws Exception {

        if (!(user instanceof IdentifiedUser)) {
            throw new NotSignedInException();
        }
        manager.callInScope(user, new Callable<Void>() {
            public Void call() throws Exception {
                // The change is read inside the scope to find its current patch set number.
                Change change = getChangeForUser(user, changeId);
                com.google.gerrit.server.change.ChangeResource changeResource =
                        getChangeResource(changeId);
                PatchSet.Id patchSetId = new PatchSet.Id
                        (changeResource.getChange().getId(), change
                                .getCurrentPatchSet());
                RevisionResource revisionResource = revisions.parse
                        (changeResource, IdString.fromDecoded(patchSetId
                                .getId()));
                ReviewInput input = new ReviewInput();
                input.message = message;
                // Existing drafts are kept so posting a message does not publish or delete them.
                input.drafts = ReviewInput.DraftHandling.KEEP;
                review.get().apply(revisionResource, input);
                // Mention handling swallows its own failures, so a bad mention never fails the
                // message post.
                addReviewersFromMentions(user, change, message);
                return null;
            }
        });
    }

    /**
     * Replaces a change's commit message through a change edit that is then published. Missing
     * Change-Id or Pull-Request-For footers are appended first. The change is then returned with
     * full vote detail.
     */
    public Change editCommitMessageForUser(
            final CurrentUser user, final String changeId,
            final String message) throws Exception {
        manager.callInScope(user, new Callable<String>() {
            public String call() throws Exception {
                Change change = getChangeForUser(user, changeId);
                com.google.gerrit.server.change.ChangeResource changeResource =
                        getChangeResource(changeId);
                String newCommitMessage = message;
                // Footer repair runs only when the change has a description. A Change-Id footer is
                // added when the message lacks the change's key, and a Pull-Request-For footer
                // when the change is a pull request and the footer is absent or names another
                // branch.
                if (change.getDescription() != null) {
                    Map<String, String> messageFooters = ChangeUtilities
                            .getFooters(message);
                    String messageChangeId = messageFooters
                            .get(FooterConstants.CHANGE_ID.getName());
                    String changeIdForCommitMsg = changeResource.getChange()
                            .getKey().get();
                    boolean appendChangeIdFooter = !changeIdForCommitMsg
                            .equals(messageChangeId);
                    String sourceBranch = messageFooters.get(
                            "Pull-Request-For");
                    boolean appendPullRequestFooter = change.isPullRequest() &&
                            !change.getSourceBranch().equals(sourceBranch);
                    // Example: a message "Fix" on a pull request from "feature" with neither
                    // footer becomes "Fix\n\nChange-Id: I…\nPull-Request-For: feature". When only
                    // the Pull-Request-For footer is needed, an extra "\n" keeps a blank line
                    // before it.
                    if (appendChangeIdFooter || appendPullRequestFooter) {
                        StringBuilder sb = new StringBuilder(message);
                        if (appendChangeIdFooter) {
                            sb.append("\n\n" + FooterConstants
                                    .CHANGE_ID.getName() +
                                    ": " + changeIdForCommitMsg);
                        }
                        if (appendPullRequestFooter) {
                            if (!appendChangeIdFooter) {
                                sb.append("\n");
                            }
                            sb.append("\nPull-Request-For: " + change
                                    .getSourceBranch());
                        }
                        newCommitMessage = sb.toString();
                    }
                }

                // An edit is created first when none exists, then looked up again; the looked-up
                // value is not used afterwards.
                java.util.Optional<ChangeEdit> edit = editUtil.byChange(changeResource
                        .getChange());

                if (!edit.isPresent()) {
                    try (Repository repo = utilities.getRepository(change.getProject())) {
                        editModifier.createEdit(repo, changeResource.getControl());
                    }
                    edit = editUtil.byChange(changeResource.getChange());
                }

                // A message identical to the current one is reported as a 409
                // UnchangedCommitMessage.
                try {
                    try (Repository repo = utilities.getRepository(change.getProject())) {
                        editModifier.modifyMessage(repo, changeResource.getControl(), newCommitMessage);
                    }
                } catch (UnchangedCommitMessageException e) {
                    throw new AppException(Response.Status.CONFLICT
                            .getStatusCode(), "UnchangedCommitMessage", e
                            .getMessage(), null, null);
                }

                // Publishing turns the edit into a new patch set; its failures go through the same
                // rejection mapping used when creating changes.
                try {
                    publishChangeEdit.post(changeResource).apply
                            (changeResource, null);
                } catch (Exception e) {
                    handleRejectedByTeamForgeException(e);
                }

                return changeId;
            }
        });
        return getChangeForUser(user, changeId, null, "full");
    }

    /**
     * Suggests reviewers for a change matching query. The limit is applied only when positive;
     * otherwise the handler's own default is kept.
     */
    public SuggestedReviewers getSuggestedReviewers(
            final CurrentUser user, final String changeId, final
    String query, final int limit) throws Exception {
        List<SuggestedReviewer> suggestedReviewerList = manager.callInScope
                (user, new Callable<List<SuggestedReviewer>>() {
                    public List<SuggestedReviewer> call() throws Exception {
                        com.google.gerrit.server.change.ChangeResource
                                changeResource = getChangeResource(changeId);
                        SuggestChangeReviewers mySuggestChangeReviewers =
                                suggestChangeReviewers.get();
                        mySuggestChangeReviewers.setQuery(query);
                        if (limit > 0) {
                            mySuggestChangeReviewers.setLimit(limit);
                        }
                        List<SuggestedReviewerInfo> suggestedReviewers =
                                mySuggestChangeReviewers.apply
                                        (changeResource);
                        return FluentIterable.from(suggestedReviewers)
                                .transform(ChangeUtilities
                                        .TO_SUGGESTED_REVIEWER).toList();
                    }
                });
        SuggestedReviewers suggestedReviewers = new SuggestedReviewers();
        suggestedReviewers.setSuggestedReviewers(suggestedReviewerList);
        return suggestedReviewers;
    }

    /**
     * Lists everyone recorded as a reviewer on the change, with id, full name, username and
     * preferred email. Reviewer ids with no account row are skipped.
     */
    public com.galroto.gerrit.repository.browser.model.Reviewers
    getReviewersForUser(
            final CurrentUser user, final String changeId)
            throws Exception {
        List<Person> reviewerList = manager.callInScope(user, new
                Callable<List<Person>>() {
            public List<Person> call() throws Exception {
                List<Person> result = new ArrayList<>();
                ChangeNotes notes = getChangeResource(changeId)
                        .getControl().getNotes();
                for (Account.Id id : approvalsUtil.getReviewers(db.get(),
                        notes).all()) {
                    Account account = db.get().accounts().get(id);
                    if (account != null) {
                        Person reviewer = new Person();
                        reviewer.setId(id.toString());
                        reviewer.setName(account.getFullName());
                        reviewer.setUsername(account.getUserName());
                        reviewer.setEmail(account.getPreferredEmail());
                        result.add(reviewer);
                    }
                }
                return result;
            }
        });
        com.galroto.gerrit.repository.browser.model.Reviewers r =
                new com.galroto.gerrit.repository.browser.model.Reviewers();
        r.setReviewers(reviewerList);
        return r;
    }

    /**
     * Adds one reviewer, by whatever name or id the Reviewer carries, and returns the reviewers
     * the add reported.
     */
    public com.galroto.gerrit.repository.browser.model
                    .Reviewers addReviewerForUser(
            final CurrentUser user, final String changeId,
            final Reviewer reviewer) throws Exception {

        List<Person> reviewerList = manager.callInScope(user, new
                Callable<List<Person>>() {
            public List<Person> call() throws Exception {
                com.google.gerrit.server.change.ChangeResource changeResource =
                        getChangeResource(changeId);
                AddReviewerInput input = new AddReviewerInput();
                input.reviewer = reviewer.getReviewer();
                AddReviewerResult postResult;
                try {
                    postResult = postReviewers.apply(changeResource, input);
                } catch (UnprocessableEntityException e) {
                    // Gerrit 2.14 throws this for an unknown reviewer, not a result without one.
                    postResult = new AddReviewerResult(input.reviewer);
                }
                // A result with no reviewers means the name did not resolve, giving a 400
                // InvalidReviewer; addReviewersFromMentions relies on this exception to try
                // another form of the name.
                if (postResult.reviewers == null) {
                    final int badRequest = Response.Status
                            .BAD_REQUEST.getStatusCode();
                    throw new AppException(badRequest, "InvalidReviewer",
                            reviewer.getReviewer() + " is not a valid " +
                            "reviewer for " + changeId + ".", null, null);
                }
                ImmutableList<Person> result = FluentIterable
                        .from(postResult.reviewers)
                        .transform(ChangeUtilities.TO_PERSON).toList();
                return result;
            }
        });
        com.galroto.gerrit.repository.browser.model
                .Reviewers r = new com.galroto.gerrit.repository.browser
                .model.Reviewers();
        r.setReviewers(reviewerList);
        return r;
    }

    /**
     * Removes a reviewer by account id; an exception whose message starts with "Not found:"
     * becomes a 404 ReviewerNotFound naming the account and change, and all others are rethrown.
     */
    public void deleteReviewerForUser(final CurrentUser user, final
    String changeId, final String accountId) throws Exception {
        manager.callInScope(user, new Callable<Void>() {
            public Void call() throws Exception {
                try {
                    com.google.gerrit.server.change.ChangeResource
                            changeResource = getChangeResource(changeId);
                    ReviewerResource reviewerResource = reviewers.parse
                            (changeResource, IdString.fromDecoded(accountId));
                    deleteReviewer.apply(reviewerResource, null);
                } catch (Exception e) {
                    if (e.getMessage() != null && e.getMessage().startsWith(
                            "Not found:")) {
                        throw new AppException(Response.Status
                                .NOT_FOUND.getStatusCode(), "ReviewerNotFound",
                                "Account ID " + accountId + " is not a reviewer"
                                        + " for " + changeId + ".", null, null);
                    }
                    throw e;
                }
                return null;
            }
        });
    }

    /**
     * Lists line comments on one patch set: published ones, plus the caller's drafts when signed
     * in. A null patchSet means the current patch set. A null or empty fileName means every file.
     */
    public LineComments getLineCommentsForUser(
            final CurrentUser user, final String changeId,
            final String fileName, final String patchSet) throws Exception {
        List<LineComment> lineCommentList = manager.callInScope(user, new
                Callable<List<LineComment>>() {
            public List<LineComment> call() throws Exception {
                com.google.gerrit.server.change.ChangeResource changeResource =
                        getChangeResource(changeId);
                // A given patch set must be numeric, or getPatchSetId raises a 400.
                PatchSet.Id psId = patchSet == null ? changeResource
                        .getChange().currentPatchSetId() : getPatchSetId(user,
                        changeId, patchSet);

                // Published comments come first, then the caller's drafts, each converted to
                // PatchLineComment with its status so TO_LINE_COMMENT can report it.
                List<PatchLineComment> patchLineComments = Lists.newArrayList(CommentsUtil
                        .toPatchLineComments(psId.getParentKey(), PatchLineComment.Status.PUBLISHED,
                                patchLineCommentsUtil.publishedByPatchSet(db.get(), changeResource.getNotes(), psId)));
                if (user.isIdentifiedUser()) {
                    Iterables.addAll(patchLineComments, CommentsUtil.toPatchLineComments(psId.getParentKey(),
                            PatchLineComment.Status.DRAFT, patchLineCommentsUtil.draftByPatchSetAuthor(db.get(),
                                    psId, user.getAccountId(), changeResource.getNotes())));
                }
                List<LineComment> lineComments = FluentIterable.from
                        (patchLineComments).transform(TO_LINE_COMMENT)
                        .toList();
                // A comment is kept when it is on the requested file, or any file if none was
                // given, and is either published or written by someone whose username equals the
                // caller's.
                List<LineComment> filteredLineComments = new ArrayList<>();
                for (LineComment lineComment : lineComments) {
                    if ((Strings.isNullOrEmpty(fileName) || lineComment
                            .getFilename().equals(fileName)) && (lineComment
                            .isPublished() || Objects.equals(lineComment
                            .getAuthor().getUsername(), user.getUserName()))) {
                        filteredLineComments.add(lineComment);
                    }
                }
                return filteredLineComments;
            }
        });
        LineComments lineComments = new LineComments();
        lineComments.setLineComments(lineCommentList);
        return lineComments;
    }

    /**
     * Creates each posted comment as a draft on the given patch set. When draft is false, the new
     * drafts are then published in a single review post. Afterwards reviewers are added from
     * mentions in every message. Returns the created comments with id, author, date and status.
     */
    public LineComments addLineCommentsForUser(
            final CurrentUser user, final String changeId,
            final String patchSetOrRevision,
            final LineCommentsPostEntity lineComments,
            final boolean draft) throws Exception {
        final LineComments newLineComments = new LineComments();
        newLineComments.setLineComments(new ArrayList<LineComment>());
        manager.callInScope(user, new Callable<Void>() {
            public Void call() throws Exception {
                // patchSetOrRevision selects the patch set; getChangeForUser raises a 404 when it
                // does not exist, and change.getPatchSet() is the resolved number.
                Change change = getChangeForUser(user, changeId,
                        patchSetOrRevision, "none");
                com.google.gerrit.server.change.ChangeResource changeResource =
                        getChangeResource(changeId);
                PatchSet.Id patchSetId = new PatchSet.Id
                        (changeResource.getChange().getId(), change.getPatchSet());
                PatchSet patchSet = new PatchSet(patchSetId);
                patchSet.setRevision(new RevId(change.getShas().getChangeSet()));
                RevisionResource revisionResource =
                        new RevisionResource(changeResource, patchSet);
                // The transform keeps order, so index i below matches the same posted entity in
                // both lists.
                List<DraftInput> draftInputList = FluentIterable.from
                        (lineComments.getLineComments())
                        .transform(TO_DRAFT_INPUT).toList();
                // No map is needed when only drafts are wanted; otherwise it groups the comments
                // to publish by file path.
                Map<String, List<ReviewInput.CommentInput>> commentInputMap
                        = draft ? null : new HashMap<String, List<ReviewInput
                        .CommentInput>>();
                Person author = getCurrentPerson(user);
                for (int i = 0; i < draftInputList.size(); i++) {
                    DraftInput draftInput = draftInputList.get(i);
                    // Every draft is pinned to the resolved patch set number before it is created.
                    draftInput.patchSet = patchSet.getPatchSetId();
                    com.google.gerrit.extensions.restapi.Response<CommentInfo>
                            response = createDraftComment
                            .apply(revisionResource, draftInput);
                    // The returned comment copies the posted entity and takes the id and update
                    // time Gerrit assigned to the new draft.
                    LineComment lineComment = new LineComment(
                            lineComments.getLineComments().get(i));
                    lineComment.setId(response.value().id);
                    lineComment.setAuthor(author);
                    lineComment.setDate(ChangeUtilities.getUtcDateString
                            (response.value().updated));
                    lineComment.setStatus(draft ? "DRAFT" : "PUBLISHED");
                    newLineComments.getLineComments().add(lineComment);
                    // Publishing reuses the draft's id through TO_COMMENT_INPUT so the review post
                    // refers to the draft just created.
                    if (!draft) {
                        List<ReviewInput.CommentInput> commentInputList =
                                commentInputMap.get(draftInput.path);
                        if (commentInputList == null) {
                            commentInputList = new ArrayList<>();
                            commentInputMap.put(draftInput.path,
                                    commentInputList);
                        }
                        commentInputList.add(TO_COMMENT_INPUT.apply(response
                                .value()));
                    }
                }
                // One review post publishes all comments at once; KEEP leaves any other drafts on
                // the patch set alone.
                if (!draft) {
                    ReviewInput input = new ReviewInput();
                    input.comments = commentInputMap;
                    input.drafts = ReviewInput.DraftHandling.KEEP;
                    review.get().apply(revisionResource, input);
                }
                // Mentions are handled after the comments exist, one message at a time; failures
                // there are ignored.
                for (LineCommentPostEntity lineComment : lineComments
                        .getLineComments()) {
                    addReviewersFromMentions(user, change, lineComment
                            .getMessage());
                }
                return null;
            }
        });
        return newLineComments;
    }

    /**
     * Updates a draft comment found by patch set, filename and id. The returned copy takes the new
     * update time, defaults to status "DRAFT" when none was given, and gets the caller as author
     * when none was set.
     */
    public LineComment changeLineCommentForUser(
            final CurrentUser user, final String changeId,
            final String patchSet,
            final LineCommentPutEntity lineComment) throws Exception {
        return manager.callInScope(user, new Callable<LineComment>() {
            public LineComment call() throws Exception {
                DraftCommentResource draftCommentResource =
                        getDraftCommentResource(user, changeId, patchSet,
                                lineComment.getFilename(), lineComment.getId());
                DraftInput draftInput = TO_DRAFT_INPUT.apply(lineComment);
                com.google.gerrit.extensions.restapi.Response<CommentInfo>
                        response = putDraftComment.apply(draftCommentResource,
                                draftInput);
                LineComment newLineComment = new LineComment(lineComment);
                newLineComment.setDate(ChangeUtilities.getUtcDateString
                        (response.value().updated));
                if (Strings.isNullOrEmpty(newLineComment.getStatus())) {
                    newLineComment.setStatus("DRAFT");
                }
                if (newLineComment.getAuthor() == null) {
                    newLineComment.setAuthor(getCurrentPerson(user));
                }
                return newLineComment;
            }
        });
    }

    /**
     * Deletes a draft comment located the same way as in changeLineCommentForUser; an unknown
     * comment id gives a 404 CommentNotFound.
     */
    public void deleteLineCommentForUser(
            final CurrentUser user, final String changeId,
            final String patchSet, final String filename,
            final String commentId) throws Exception {
        manager.callInScope(user, new Callable<Void>() {
            public Void call() throws Exception {
                DraftCommentResource draftCommentResource =
                        getDraftCommentResource(user, changeId,
                                patchSet, filename, commentId);
                deleteDraftComment.apply(draftCommentResource, null);
                return null;
            }
        });
    }

    /**
     * Lists every approval on the current patch set and sums the values per label. Voter details
     * come from the account row when present; the voter's date is always set from the grant time.
     */
    public Votes getVotesForUser(final CurrentUser user, final String changeId)
            throws Exception {
        final Map<String, VoteSummary> voteTotalMap = new HashMap<>();
        List<Vote> voteList = manager.callInScope(user, new
                Callable<List<Vote>>() {
            public List<Vote> call() throws Exception {
                List<Vote> result = new ArrayList<>();
                com.google.gerrit.server.change.ChangeResource changeResource =
                        getChangeResource(changeId);
                Iterable<PatchSetApproval> patchSetApprovals =
                        approvalsUtil.byPatchSet(db.get(),
                                changeResource.getControl(),
                                changeResource.getChange().currentPatchSetId());
                for (PatchSetApproval patchSetApproval : patchSetApprovals) {
                    Vote vote = new Vote();
                    Person voter = new Person();
                    Account account = db.get().accounts().get
                            (patchSetApproval.getAccountId());
                    if (account != null) {
                        voter.setName(account.getFullName());
                        voter.setUsername(account.getUserName());
                        voter.setEmail(account.getPreferredEmail());
                    }
                    voter.setDate(ChangeUtilities.getUtcDateString
                            (patchSetApproval.getGranted()));
                    vote.setVoter(voter);
                    vote.setCategory(patchSetApproval.getLabel());
                    vote.setValue(patchSetApproval.getValue());
                    result.add(vote);
                    // Totals are built in the map shared with the enclosing method; for
                    // "Code-Review" votes of +2 and -1 the total is 1. Their order in the result
                    // follows HashMap iteration, not vote order.
                    VoteSummary voteTotal = voteTotalMap.get(vote.getCategory());
                    if (voteTotal == null) {
                        voteTotal = new VoteSummary();
                        voteTotal.setCategory(vote.getCategory());
                        voteTotalMap.put(vote.getCategory(), voteTotal);
                    }
                    voteTotal.setValue(voteTotal.getValue() +
                            vote.getValue());
                }
                return result;
            }
        });
        Votes votes = new Votes();
        votes.setVotes(voteList);
        votes.setVoteTotals(new ArrayList<VoteSummary>(voteTotalMap.values()));
        return votes;
    }

    /**
     * Applies the posted label values and optional message to the current patch set as one review,
     * then returns the refreshed votes and totals.
     */
    public Votes addVotesForUser(
            final CurrentUser user, final String changeId,
            final VotesPostEntity votes) throws Exception {

        if (!(user instanceof IdentifiedUser)) {
            throw new NotSignedInException();
        }
        manager.callInScope(user, new Callable<Void>() {
            public Void call() throws Exception {
                Change change = getChangeForUser(user, changeId);
                com.google.gerrit.server.change.ChangeResource changeResource =
                        getChangeResource(changeId);
                PatchSet.Id patchSetId = new PatchSet.Id
                        (changeResource.getChange().getId(), change.getCurrentPatchSet());
                RevisionResource revisionResource = revisions.parse
                        (changeResource, IdString.fromDecoded(patchSetId.getId()));
                ReviewInput input = new ReviewInput();
                // If the same category is posted twice, the later value replaces the earlier one.
                Map<String, Short> approvals = new HashMap<>();
                for (VotePostEntity vote : votes.getVotes()) {
                    approvals.put(vote.getCategory(), vote.getValue());
                }
                input.labels = approvals;
                input.message = votes.getMessage();
                input.drafts = ReviewInput.DraftHandling.KEEP;
                review.get().apply(revisionResource, input);
                return null;
            }
        });
        return getVotesForUser(user, changeId);
    }

    /**
     * Publishes all of the caller's drafts on the chosen revision; getChangeForUser raises a 404
     * when that revision does not exist.
     */
    public void publishForUser(final CurrentUser user, final String changeId,
                               final String revision)
            throws Exception {

        if (!(user instanceof IdentifiedUser)) {
            throw new NotSignedInException();
        }
        manager.callInScope(user, new Callable<Void>() {
            public Void call() throws Exception {
                Change change = getChangeForUser(user, changeId, revision,
                        "none");
                com.google.gerrit.server.change.ChangeResource changeResource =
                        getChangeResource(changeId);
                PatchSet.Id patchSetId = new PatchSet.Id
                        (changeResource.getChange().getId(), change.getPatchSet());
                RevisionResource revisionResource = revisions.parse
                        (changeResource, IdString.fromDecoded(patchSetId.getId()));
                ReviewInput input = new ReviewInput();
                input.drafts = ReviewInput.DraftHandling.PUBLISH;
                review.get().apply(revisionResource, input);
                return null;
            }
        });
    }

    /**
     * Looks the account up in the account cache; returns null when the cache has no state or no
     * account for the id.
     */
    public Person getPerson(Account.Id accountId) {
        Person person = null;
        AccountState accountState = accountCache.get(accountId);
        if (accountState != null) {
            Account account = accountState.getAccount();
            if (account != null) {
                person = new Person();
                person.setName(account.getFullName());
                person.setUsername(account.getUserName());
                person.setEmail(account.getPreferredEmail());
            }
        }
        return person;
    }

    /**
     * IdString.fromUrl treats the id as URL-encoded, so ids carrying encoded separators resolve as
     * the ChangesCollection expects.
     */
    private com.google.gerrit.server.change.ChangeResource getChangeResource(
            String changeId)
            throws Exception {
        return changesProvider.get().parse(TopLevelResource.INSTANCE,
                IdString.fromUrl(changeId));
    }

    private Change getMinimalChange(CurrentUser user, String changeId) throws Exception {
        return getChangeForUser(user, changeId, null, "none", "minimal");
    }

    /**
     * Turns a patch set number string into a PatchSet.Id on the change's number; non-numeric input
     * gives a 400 InvalidNumeric with the parse error as detail.
     */
    private PatchSet.Id getPatchSetId(
            CurrentUser user, String changeId,
            String patchSet) throws Exception {
        int patchSetNumber;
        try {
            patchSetNumber = Integer.parseInt(patchSet);
        } catch (NumberFormatException e) {
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    "InvalidNumeric", "Invalid patch_set: " + patchSet, e
                    .getMessage(), null);
        }
        Change change = getChangeForUser(user, changeId);
        return new PatchSet.Id(new com.google.gerrit.reviewdb.client.Change.Id
                (change.getNumber()), patchSetNumber);
    }

    /**
     * Creates a new change for mergeCommit on the destination branch, owned by the user, with
     * Gerrit's commit validation. It is stored through one BatchUpdate that uses the caller's
     * repository, RevWalk and a fresh inserter.
     */
    private String createNewChange(
            Repository git, RevWalk revWalk,
            com.google.gerrit.reviewdb.client.Change.Key changeKey,
            Project.NameKey project, Ref destRef, RevCommit mergeCommit,
            IdentifiedUser identifiedUser)
            throws OrmException, UpdateException, RestApiException {
        Timestamp now = TimeUtil.nowTs();
        com.google.gerrit.reviewdb.client.Change gerritChange = new
                com.google.gerrit.reviewdb.client.Change(changeKey, new com
                .google.gerrit.reviewdb.client.Change.Id(sequences.get()
                .nextChangeId()), identifiedUser.getAccountId(),
                new Branch.NameKey(project, destRef.getName()), now);
        ChangeInserter ins = changeInserterFactory.create(gerritChange.getId(),
                mergeCommit, destRef.getName()).setValidatePolicy
                (CommitValidators.Policy.GERRIT);
        try (ObjectInserter oi = git.newObjectInserter();
             BatchUpdate bu = updateFactory.create(db.get(),
                     gerritChange.getProject(), identifiedUser, now)) {
            bu.setRepository(git, revWalk, oi);
            bu.insertChange(ins);
            bu.execute();
        }
        // Each part is URL-encoded before being joined with "~", so a "/" in a project name cannot
        // be confused with the separators; createChangeForUser decodes the joined string.
        return Joiner.on('~').join(Url.encode(gerritChange.getProject().get()),
                Url.encode(gerritChange.getDest
                        ().getShortName()), Url.encode(gerritChange
                .getKey().get()));
    }

    /**
     * Adds mergeCommit as the next patch set of an existing change found by its number, with a
     * "Patch Set N created" message; the batch update runs as the user of the destination branch's
     * RefControl.
     */
    private void createNewPatchSet(
            Repository git, RevWalk revWalk, RevCommit mergeCommit,
            Change change) throws OrmException, IOException,
            UpdateException, RestApiException {
        com.google.gerrit.reviewdb.client.Change gerritChange = db.get()
                .changes().get(com.google.gerrit.reviewdb.client.Change.Id
                .parse(Integer.toString(change.getNumber())));
        RefControl ctl = changesProvider.get().parse(gerritChange.getId())
                .getControl().getProjectControl().controlForRef(gerritChange
                .getDest());
        // The next patch set id is derived from the change's current patch set and the repository.
        PatchSet.Id psId = ChangeUtil.nextPatchSetId(git, gerritChange
                .currentPatchSetId());
        PatchSetInserter patchSetInserter = patchSetInserterFactory.create
                (changesProvider.get().parse(gerritChange.getId()).getControl(), psId, mergeCommit);
        StringBuilder message = new StringBuilder("Patch Set ");
        message.append(patchSetInserter.getPatchSetId().get()).append(" " +
                "created");
        try (ObjectInserter oi = git.newObjectInserter();
             BatchUpdate bu = updateFactory.create(db.get(),
                     gerritChange.getProject(), ctl.getUser(),
                     TimeUtil.nowTs())) {
            bu.setRepository(git, revWalk, oi);
            bu.addOp(gerritChange.getId(), patchSetInserter
                    .setMessage(message.toString()));
            bu.execute();
        }
    }

    /**
     * Builds the resource Gerrit's draft handlers need. The change must have the requested patch
     * set, or the current one when patchSetId is null. The comment key is its id, filename and
     * patch set number, and a missing comment gives a 404 CommentNotFound.
     */
    private DraftCommentResource getDraftCommentResource(
            CurrentUser user, String changeId, String patchSetId,
            String filename, String commentId) throws Exception, OrmException,
            AppException {
        Change change = getChangeForUser(user, changeId, patchSetId, "none");
        com.google.gerrit.server.change.ChangeResource changeResource =
                getChangeResource(changeId);
        PatchSet.Id psId = patchSetId == null ? changeResource.getChange()
                .currentPatchSetId() : getPatchSetId(user, changeId,
                patchSetId);
        PatchSet patchSet = new PatchSet(psId);
        // The revision sha is the model's change-set sha as resolved for the requested patch set.
        patchSet.setRevision(new RevId(change.getShas().getChangeSet()));

        RevisionResource revisionResource = new RevisionResource
                (changeResource, patchSet);
        com.google.gerrit.reviewdb.client.Comment.Key key = new com.google.gerrit.reviewdb.client
                .Comment.Key(commentId, filename, patchSet.getId().get());
        java.util.Optional<com.google.gerrit.reviewdb.client.Comment> patchLineComment =
                patchLineCommentsUtil.get(db.get(), changeResource.getNotes(), key);
        if (!patchLineComment.isPresent()) {
            throw new AppException(Response.Status
                    .NOT_FOUND.getStatusCode(), "CommentNotFound",
                    commentId + " not found", null, null);
        }
        return new DraftCommentResource(revisionResource, patchLineComment.get());
    }

    /**
     * Always throws. When the rejection marker appears in the exception's own message or in its
     * direct cause's message, a 400 RejectedByTeamForge with that message is thrown; deeper causes
     * are not examined, and any other exception is rethrown unchanged.
     */
    private void handleRejectedByTeamForgeException(Exception e) throws
            Exception {
        Throwable rejectedException = null;
        if (e.getMessage() != null && e.getMessage().contains
                (REJECTED_BY_TEAMFORGE)) {
            rejectedException = e;
        } else if (e.getCause() != null && e.getCause().getMessage() != null &&
                e.getCause().getMessage().contains(REJECTED_BY_TEAMFORGE)) {
            rejectedException = e.getCause();
        }
        if (rejectedException != null) {
            throw new AppException(Response.Status.BAD_REQUEST
                    .getStatusCode(), "RejectedByTeamForge",
                    rejectedException.getMessage(), null, null);
        }
        throw e;
    }

    /**
     * Tries each mention in the message as a reviewer. When that fails and the mention matches
     * TEAM_ID, it retries with a prefixed form built from the project's external project id, for
     * example "team7" becoming the format string filled with that id and "team7". Every failure is
     * ignored, so one bad mention never stops the others.
     */
    private void addReviewersFromMentions(final CurrentUser user, Change change, String message) {
        List<String> mentions = ChangeUtilities.getMentions(message);
        if (!mentions.isEmpty()) {
            for (String mention : mentions) {
                Reviewer reviewer = new Reviewer();
                reviewer.setReviewer(mention);
                try {
                    addReviewerForUser(user, change.getChangeId(), reviewer);
                } catch (Exception e) {
                    // ignore. try again
                    try {
                        Matcher m = TEAM_ID.matcher(mention);
                        if (m.matches()) {
                            TeamForgeProject tfProject =
                                    projectUtilities.getTeamForgeProject(
                                            change.getProject());
                            if (tfProject != null && !Strings.isNullOrEmpty(tfProject.getId())) {
                                reviewer.setReviewer(String.format
                                        ("teamforge:%s:%s",tfProject.getId(),
                                                mention));
                                addReviewerForUser(user, change.getChangeId(),
                                        reviewer);
                            }
                        }
                    } catch (Exception e1) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Builds the author shown on new comments. A signed-in user gets their name and the account's
     * preferred email. Any other user gets the configured anonymous name and no email. The
     * username is set in both cases.
     */
    private Person getCurrentPerson(CurrentUser user) throws OrmException {
        Person author = new Person();
        author.setUsername(user.getUserName());
        if (user.isIdentifiedUser()) {
            author.setName(user.asIdentifiedUser().getName());
            Account account = db.get().accounts().get(user.getAccountId());
            author.setEmail(account.getPreferredEmail());
        } else {
            author.setName(anonymousNameProvider.get());
        }
        return author;
    }

    /**
     * An instance field rather than a static one because it calls getPerson, which needs the
     * account cache.
     */
    public Function<PatchLineComment, LineComment> TO_LINE_COMMENT = new
            Function<PatchLineComment, LineComment>() {
                @Override
                public LineComment apply(PatchLineComment input) {
                    LineComment lineComment = new LineComment();
                    lineComment.setFilename(input.getKey().getParentKey()
                            .getFileName());
                    lineComment.setDate(ChangeUtilities.getUtcDateString(input
                            .getWrittenOn()));
                    lineComment.setId(input.getKey().get());
                    lineComment.setLineNumber(input.getLine());
                    lineComment.setMessage(input.getMessage());
                    lineComment.setParentId(input.getParentUuid());
                    lineComment.setStatus(input.getStatus().name());
                    lineComment.setAuthorId(input.getAuthor());
                    if (input.getRange() != null) {
                        CommentRange range = new CommentRange();
                        range.setStartLine(input.getRange().getStartLine());
                        range.setStartCharacter(input.getRange()
                                .getStartCharacter());
                        range.setEndLine(input.getRange().getEndLine());
                        range.setEndCharacter(input.getRange()
                                .getEndCharacter());
                        lineComment.setRange(range);
                    }
                    // The author comes from the account cache and may be null for an unknown
                    // account.
                    lineComment.setAuthor(getPerson(lineComment.getAuthorId()));
                    // Side 0 is the base revision and 1 the patch set; any other value leaves side
                    // unset.
                    switch (input.getSide()) {
                        case 0:
                            lineComment.setSide("ancestor");
                            break;
                        case 1:
                            lineComment.setSide("new");
                            break;
                    }
                    return lineComment;
                }
            };


    /**
     * Maps a posted or edited comment to Gerrit's DraftInput; line, path, reply id and range are
     * copied, and the range only when present.
     */
    public Function<LineCommentPostEntity, DraftInput> TO_DRAFT_INPUT = new
            Function<LineCommentPostEntity, DraftInput>() {
                @Override
                public DraftInput apply(LineCommentPostEntity input) {
                    DraftInput draftInput = new DraftInput();
                    draftInput.message = input.getMessage();
                    draftInput.line = input.getLineNumber();
                    draftInput.path = input.getFilename();
                    draftInput.inReplyTo = input.getParentId();
                    // Only "ancestor" selects the parent side; "new", null or any other value
                    // means the revision, matching the names TO_LINE_COMMENT emits.
                    if ("ancestor".equals(input.getSide())) {
                        draftInput.side = Side.PARENT;
                    } else {
                        draftInput.side = Side.REVISION;
                    }
                    if (input.getRange() != null) {
                        Comment.Range range = new Comment.Range();
                        range.startLine = input.getRange().getStartLine();
                        range.endLine = input.getRange().getEndLine();
                        range.startCharacter = input.getRange()
                                .getStartCharacter();
                        range.endCharacter = input.getRange()
                                .getEndCharacter();
                        draftInput.range = range;
                    }
                    return draftInput;
                }
            };

    /**
     * Copies a created draft's fields, including its id, into the form a review post takes, so
     * addLineCommentsForUser can publish the drafts it just made.
     */
    public Function<CommentInfo, ReviewInput.CommentInput> TO_COMMENT_INPUT =
            new Function<CommentInfo, ReviewInput.CommentInput>() {
                @Override
                public ReviewInput.CommentInput apply(CommentInfo input) {
                    ReviewInput.CommentInput commentInput = new ReviewInput
                            .CommentInput();
                    commentInput.id = input.id;
                    commentInput.inReplyTo = input.inReplyTo;
                    commentInput.line = input.line;
                    commentInput.message = input.message;
                    commentInput.patchSet = input.patchSet;
                    commentInput.path = input.path;
                    commentInput.range = input.range;
                    commentInput.side = input.side;
                    commentInput.updated = input.updated;
                    return commentInput;
                }
            };
}
