package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.model.Change;
import com.galroto.gerrit.repository.browser.model.ChangeAccess;
import com.galroto.gerrit.repository.browser.model.MergeCommit;
import com.galroto.gerrit.repository.browser.model.Person;
import com.galroto.gerrit.repository.browser.model.Shas;
import com.galroto.gerrit.repository.browser.model.SuggestedReviewer;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gerrit.common.FooterConstants;
import com.google.gerrit.extensions.client.ChangeStatus;
import com.google.gerrit.extensions.common.AccountInfo;
import com.google.gerrit.extensions.common.ChangeInfo;
import com.google.gerrit.extensions.common.RevisionInfo;
import com.google.gerrit.extensions.common.SuggestedReviewerInfo;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.project.ChangeControl;
import com.google.gwtorm.server.OrmException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.Sequence;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.MergeFormatter;
import org.eclipse.jgit.merge.MergeResult;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Conversions from Gerrit's change data to the repository browser model, and the git work behind
 * pull requests: merge commits of a source branch onto a target branch and their conflicts.
 */
public final class ChangeUtilities {

    /** Footer naming the source branch of a pull request. */
    public static final String PULL_REQUEST_FOR = "Pull-Request-For";

    private static final Pattern FOOTER = Pattern.compile("^([A-Za-z0-9][A-Za-z0-9-]*):\\s*(.*)$");
    private static final Pattern MENTION = Pattern.compile("(?<![\\w@.])@([\\w][\\w.\\-]*[\\w]|[\\w])");
    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static final Function<ChangeInfo, Change> TO_CHANGE = new Function<ChangeInfo, Change>() {
        @Override
        public Change apply(ChangeInfo info) {
            return getChange(info, false, null, "list");
        }
    };

    public static final Function<AccountInfo, Person> TO_PERSON = new Function<AccountInfo, Person>() {
        @Override
        public Person apply(AccountInfo account) {
            if (account == null) {
                return null;
            }
            Person person = new Person();
            if (account._accountId != null) {
                person.setId(String.valueOf(account._accountId));
            }
            person.setUsername(account.username);
            person.setName(account.name);
            person.setEmail(account.email);
            return person;
        }
    };

    public static final Function<SuggestedReviewerInfo, SuggestedReviewer> TO_SUGGESTED_REVIEWER =
            new Function<SuggestedReviewerInfo, SuggestedReviewer>() {
        @Override
        public SuggestedReviewer apply(SuggestedReviewerInfo info) {
            SuggestedReviewer reviewer = new SuggestedReviewer();
            reviewer.setAccount(TO_PERSON.apply(info.account));
            if (info.group != null) {
                reviewer.setGroupId(info.group.id);
                reviewer.setGroupName(info.group.name);
            }
            reviewer.setCount(info.count);
            return reviewer;
        }
    };

    private ChangeUtilities() {
    }

    /**
     * The model of a change. The patch set shown is the requested one, or the current one when
     * none is requested; a requested patch set that the change lacks leaves patchSet null. The
     * commit message (description), the pull request footer and the shas come from that patch
     * set's commit when the query returned it.
     */
    public static Change getChange(ChangeInfo info, boolean detailed, String patchSet, String mode) {
        Change change = new Change(info.changeId);
        change.setNumber(info._number);
        change.setProject(info.project);
        change.setTargetBranch(info.branch);
        change.setTopic(info.topic);
        change.setSubject(info.subject);
        if (info.status != null) {
            change.setStatus(info.status.name());
            change.setOpen(info.status == ChangeStatus.NEW || info.status == ChangeStatus.DRAFT);
        }
        change.setMergeable(Boolean.TRUE.equals(info.mergeable));
        change.setSubmittable(Boolean.TRUE.equals(info.submittable));
        change.setOwner(TO_PERSON.apply(info.owner));
        change.setCreated(getUtcDateString(info.created));
        change.setUpdated(getUtcDateString(info.updated));

        RevisionInfo current = info.revisions != null && info.currentRevision != null
                ? info.revisions.get(info.currentRevision) : null;
        if (current != null) {
            change.setCurrentPatchSet(current._number);
        }
        String sha = null;
        RevisionInfo shown = null;
        if (patchSet == null) {
            sha = info.currentRevision;
            shown = current;
            if (current != null) {
                change.setPatchSet(current._number);
            }
        } else if (info.revisions != null) {
            for (Map.Entry<String, RevisionInfo> revision : info.revisions.entrySet()) {
                if (String.valueOf(revision.getValue()._number).equals(patchSet)) {
                    sha = revision.getKey();
                    shown = revision.getValue();
                    change.setPatchSet(shown._number);
                }
            }
        }

        Shas shas = new Shas();
        shas.setChangeSet(sha);
        change.setShas(shas);
        if (shown != null && shown.commit != null) {
            if (shown.commit.message != null) {
                if (detailed) {
                    change.setDescription(shown.commit.message);
                }
                String sourceBranch = getFooters(shown.commit.message).get(PULL_REQUEST_FOR);
                if (!Strings.isNullOrEmpty(sourceBranch)) {
                    change.setSourceBranch(sourceBranch);
                    change.setPullRequest(true);
                }
            }
            if (shown.commit.parents != null && !shown.commit.parents.isEmpty()) {
                shas.setChangeSetTargetBranch(shown.commit.parents.get(0).commit);
                if (shown.commit.parents.size() > 1) {
                    shas.setChangeSetSourceBranch(shown.commit.parents.get(1).commit);
                }
            }
        }
        return change;
    }

    public static ChangeAccess toChangeAccess(ReviewDb db, ChangeControl control) throws OrmException {
        ChangeAccess access = new ChangeAccess();
        access.setRefVisible(control.isRefVisible());
        access.setOwner(control.isOwner());
        access.setCanSubmit(control.getRefControl().canSubmit(control.isOwner()));
        access.setCanSubmitAs(control.getRefControl().canSubmitAs());
        access.setCanRebase(control.canRebase(db));
        access.setCanAbandon(control.canAbandon(db));
        access.setCanRestore(control.canRestore(db));
        access.setCanAddPatchSet(control.canAddPatchSet(db));
        access.setCanEditTopicName(control.canEditTopicName());
        access.setCanEditHashTags(control.canEditHashtags());
        return access;
    }

    /** "2017-05-01T12:30:00Z", or null for no time. */
    public static String getUtcDateString(Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(UTC_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(timestamp);
    }

    /**
     * The footers of the message's last paragraph, by key; a later line wins over an earlier one
     * with the same key.
     */
    public static Map<String, String> getFooters(String message) {
        Map<String, String> footers = new LinkedHashMap<>();
        if (message == null) {
            return footers;
        }
        String[] paragraphs = message.trim().split("\n\\s*\n");
        String last = paragraphs[paragraphs.length - 1];
        for (String line : last.split("\n")) {
            Matcher m = FOOTER.matcher(line.trim());
            if (m.matches()) {
                footers.put(m.group(1), m.group(2).trim());
            }
        }
        return footers;
    }

    /** The names mentioned as "@name" in a message, each once, in order. */
    public static List<String> getMentions(String message) {
        LinkedHashSet<String> mentions = new LinkedHashSet<>();
        if (message != null) {
            Matcher m = MENTION.matcher(message);
            while (m.find()) {
                mentions.add(m.group(1));
            }
        }
        return new ArrayList<>(mentions);
    }

    /**
     * The commit message of a new pull request change: its description (or subject), then the
     * Change-Id footer and the footer naming the source branch.
     */
    public static String getChangeMessage(Change change, ObjectId changeId) {
        String text = Strings.isNullOrEmpty(change.getDescription()) ? change.getSubject()
                : change.getDescription();
        StringBuilder sb = new StringBuilder(Strings.nullToEmpty(text).trim());
        sb.append("\n\n").append(FooterConstants.CHANGE_ID.getName()).append(": I")
                .append(changeId.name());
        if (change.getSourceBranch() != null) {
            sb.append("\n").append(PULL_REQUEST_FOR).append(": ")
                    .append(RefNames.fullName(change.getSourceBranch()));
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Merges the source head into the merge tip over the given common ancestor. On success the
     * merge commit (parents: merge tip, source head) is inserted and returned; otherwise the result
     * carries the failing paths and, for content conflicts, the conflicted files, with their
     * conflict-marked content when includeConflictContent is set.
     *
     * @param author the author, or null for the committer
     * @param inCore merge without touching the working tree
     */
    public static MergeCommit createMergeCommit(Repository repository, ObjectInserter inserter,
            RevCommit mergeTip, RevCommit sourceHead, RevCommit commonAncestor, PersonIdent author,
            PersonIdent committer, String message, RevWalk revWalk, boolean includeConflictContent,
            boolean inCore) throws IOException {
        ResolveMerger merger = (ResolveMerger) MergeStrategy.RESOLVE.newMerger(repository, inCore);
        merger.setBase(commonAncestor);
        if (merger.merge(mergeTip, sourceHead)) {
            CommitBuilder commit = new CommitBuilder();
            commit.setTreeId(merger.getResultTreeId());
            commit.setParentIds(mergeTip, sourceHead);
            commit.setAuthor(author != null ? author : committer);
            commit.setCommitter(committer);
            commit.setMessage(message);
            ObjectId id = inserter.insert(commit);
            inserter.flush();
            return new MergeCommit(revWalk.parseCommit(id));
        }
        MergeCommit failed = new MergeCommit(merger.getFailingPaths());
        if (merger.getFailingPaths() == null) {
            failed.setConflictedFiles(new ArrayList<>(merger.getUnmergedPaths()));
            if (includeConflictContent) {
                failed.setConflictContent(formatConflicts(merger, mergeTip.name(),
                        sourceHead.name()));
            }
        }
        return failed;
    }

    /**
     * The files that merging the compare ref into the base ref over the common ancestor leaves in
     * conflict, each with its conflict-marked content; null when the merge is clean or a ref is
     * missing.
     */
    public static Map<String, String> getConflictedFiles(Repository repository, String compareRef,
            String baseRef, String commonAncestor) throws IOException {
        Ref compare = repository.findRef(compareRef);
        Ref base = repository.findRef(baseRef);
        if (compare == null || base == null || commonAncestor == null) {
            return null;
        }
        try (RevWalk rw = new RevWalk(repository)) {
            RevCommit baseCommit = rw.parseCommit(base.getObjectId());
            RevCommit compareCommit = rw.parseCommit(compare.getObjectId());
            ResolveMerger merger = (ResolveMerger) MergeStrategy.RESOLVE.newMerger(repository, true);
            merger.setBase(rw.parseCommit(ObjectId.fromString(commonAncestor)));
            if (merger.merge(baseCommit, compareCommit) || merger.getFailingPaths() != null) {
                return null;
            }
            return formatConflicts(merger, baseRef, compareRef);
        }
    }

    /** The conflicts of an open pull request: its source branch merged into its target. */
    public static Map<String, String> getConflictedFiles(Repository repository, Change change,
            String commonAncestor) throws IOException {
        return getConflictedFiles(repository, change.getSourceBranch(), change.getTargetBranch(),
                commonAncestor);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> formatConflicts(ResolveMerger merger, String oursName,
            String theirsName) throws IOException {
        Map<String, String> conflicts = new LinkedHashMap<>();
        Map<String, MergeResult<? extends Sequence>> results = merger.getMergeResults();
        for (String path : merger.getUnmergedPaths()) {
            MergeResult<? extends Sequence> result = results.get(path);
            if (result == null) {
                conflicts.put(path, null);
                continue;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new MergeFormatter().formatMerge(out, (MergeResult<RawText>) result,
                    Arrays.asList("BASE", oursName, theirsName), "UTF-8");
            conflicts.put(path, out.toString("UTF-8"));
        }
        return conflicts;
    }
}
