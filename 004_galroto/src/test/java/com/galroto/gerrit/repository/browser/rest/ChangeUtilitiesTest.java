/*
 * Exercises the static helpers of ChangeUtilities that turn Gerrit change data and Git objects
 * into the browser's model. A hand-built ChangeInfo with two patch sets feeds getChange, which
 * picks a patch set and reads its message footers to decide whether the change is a pull request.
 * Footer and mention parsing are checked on plain strings. Merge creation and conflict listing run
 * on an in-memory repository with one base and three branches, one of which conflicts with master.
 */
package com.galroto.gerrit.repository.browser.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.repository.browser.model.Change;
import com.galroto.gerrit.repository.browser.model.MergeCommit;
import com.google.common.collect.ImmutableMap;
import com.google.gerrit.extensions.client.ChangeStatus;
import com.google.gerrit.extensions.common.ChangeInfo;
import com.google.gerrit.extensions.common.CommitInfo;
import com.google.gerrit.extensions.common.RevisionInfo;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.jgit.internal.storage.dfs.DfsRepositoryDescription;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.junit.TestRepository;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.junit.Test;

public class ChangeUtilitiesTest {

    /**
     * Fills the patch set number and message, and adds one CommitInfo per parent id, in the order
     * given.
     */
    private static RevisionInfo revision(int number, String message, String... parents) {
        RevisionInfo revision = new RevisionInfo();
        revision._number = number;
        revision.commit = new CommitInfo();
        revision.commit.message = message;
        revision.commit.parents = new java.util.ArrayList<>();
        for (String parent : parents) {
            CommitInfo p = new CommitInfo();
            p.commit = parent;
            revision.commit.parents.add(p);
        }
        return revision;
    }

    /**
     * Change 7 has patch set 1 (aaa) with a plain message and current patch set 2 (bbb), a
     * two-parent commit whose message carries a Pull-Request-For footer naming feature.
     */
    private static ChangeInfo pullRequest() {
        ChangeInfo info = new ChangeInfo();
        info.changeId = "I1";
        info._number = 7;
        info.project = "demo";
        info.branch = "master";
        info.status = ChangeStatus.NEW;
        info.currentRevision = "bbb";
        info.revisions = ImmutableMap.of(
                "aaa", revision(1, "Old\n\nChange-Id: I1\n"),
                "bbb", revision(2, "Merge feature\n\nChange-Id: I1\nPull-Request-For: feature\n",
                        "target", "source"));
        return info;
    }

    @Test
    public void pullRequestComesFromTheFooterOfTheShownPatchSet() {
        // A null patch set selects the current revision bbb; its footer makes the change a pull
        // request from feature, and its first and second parents supply the target and source
        // shas.
        Change current = ChangeUtilities.getChange(pullRequest(), true, null, "full");
        assertTrue(current.isPullRequest());
        assertTrue(current.isOpen());
        assertEquals("feature", current.getSourceBranch());
        assertEquals(Integer.valueOf(2), current.getPatchSet());
        assertEquals(2, current.getCurrentPatchSet());
        assertEquals("bbb", current.getShas().getChangeSet());
        assertEquals("target", current.getShas().getChangeSetTargetBranch());
        assertEquals("source", current.getShas().getChangeSetSourceBranch());

        // Asking for "1" selects aaa, whose message has no Pull-Request-For footer, so the same
        // change is not a pull request at that patch set.
        Change first = ChangeUtilities.getChange(pullRequest(), true, "1", "full");
        assertFalse(first.isPullRequest());
        assertEquals("aaa", first.getShas().getChangeSet());

        // A patch set number with no matching revision yields a change with a null patch set.
        assertNull(ChangeUtilities.getChange(pullRequest(), true, "9", "full").getPatchSet());
    }

    @Test
    public void footersAreReadFromTheLastParagraph() {
        // Only the last paragraph counts, so "Body:" is ignored. When a key repeats, the later
        // value wins, which leaves Pull-Request-For as b.
        Map<String, String> footers = ChangeUtilities.getFooters(
                "Subject\n\nBody: not a footer\n\nChange-Id: I1\nPull-Request-For: a\nPull-Request-For: b\n");
        assertEquals(ImmutableMap.of("Change-Id", "I1", "Pull-Request-For", "b"), footers);
    }

    @Test
    public void mentionsAreNamesAfterAnAtSign() {
        // Mentions keep first-seen order and drop repeats (alice appears twice). They may hold
        // digits and dots, and the @ inside a mail address is not a mention.
        assertEquals(Arrays.asList("alice", "team12", "bob.b"),
                ChangeUtilities.getMentions("@alice and @team12, ask @alice or @bob.b; mail x@example.com"));
    }

    @Test
    public void mergeCommitJoinsBothHeadsOrReportsTheConflicts() throws Exception {
        InMemoryRepository repo = new InMemoryRepository(new DfsRepositoryDescription("demo"));
        TestRepository<InMemoryRepository> git = new TestRepository<>(repo);
        RevCommit base = git.branch("master").commit().add("a.txt", "1\n2\n3\n").create();
        RevCommit target = git.branch("master").commit().parent(base).add("a.txt", "1\nx\n3\n").create();
        RevCommit clean = git.branch("clean").commit().parent(base).add("b.txt", "b\n").create();
        RevCommit conflicting = git.branch("feature").commit().parent(base).add("a.txt", "1\ny\n3\n")
                .create();
        PersonIdent me = new PersonIdent("Me", "me@example.com");

        try (ObjectInserter oi = repo.newObjectInserter(); RevWalk rw = new RevWalk(repo)) {
            // target becomes the first parent and clean the second, and the given identity is used
            // as author.
            MergeCommit merged = ChangeUtilities.createMergeCommit(repo, oi, target, clean, base, null,
                    me, "Merge", rw, false, true);
            assertNotNull(merged.getCommit());
            assertEquals(target, merged.getCommit().getParent(0));
            assertEquals(clean, merged.getCommit().getParent(1));
            assertEquals(me.getName(), merged.getCommit().getAuthorIdent().getName());

            // With the conflicting branch and the first flag true, no commit is made; instead the
            // conflicting path and its content with conflict markers are returned.
            MergeCommit failed = ChangeUtilities.createMergeCommit(repo, oi, target, conflicting, base,
                    null, me, "Merge", rw, true, true);
            assertNull(failed.getCommit());
            assertEquals(Arrays.asList("a.txt"), failed.getConflictedFiles());
            assertTrue(failed.getConflictContent().get("a.txt").contains("<<<<<<<"));
        }

        // This variant takes refs for source and target plus the base id. It returns a map from
        // path to merged content, where feature's y follows the separator line.
        Map<String, String> conflicts = ChangeUtilities.getConflictedFiles(repo, "refs/heads/feature",
                "refs/heads/master", base.name());
        assertEquals(1, conflicts.size());
        assertTrue(conflicts.get("a.txt").contains("=======\ny\n"));
        // A clean merge yields null, not an empty map, and so does a source ref that does not
        // exist.
        assertNull(ChangeUtilities.getConflictedFiles(repo, "refs/heads/clean", "refs/heads/master",
                base.name()));
        assertNull(ChangeUtilities.getConflictedFiles(repo, "refs/heads/none", "refs/heads/master",
                ObjectId.zeroId().name()));
    }
}
