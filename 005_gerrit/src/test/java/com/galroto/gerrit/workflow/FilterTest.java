/*
 * Each test wraps one or more filters in a single unconditional block rule and asks whether the
 * rule applies to the Fixture change. The defaults are: branch refs/heads/master, topic parser,
 * owner carol (leads), author and committer alice (devs), current user dave (ops), files
 * src/Parser.java and README, 10 lines inserted and 5 deleted. Tests change a Fixture field first
 * when a case needs different data. Without a caret a pattern is trimmed and compared literally,
 * while a caret makes it a regex over the whole value.
 */
package com.galroto.gerrit.workflow;

import static com.galroto.gerrit.workflow.Fixture.workflow;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;

import org.junit.Test;

/** The change, commit, statistics and user filters decide whether a rule applies at all. */
public class FilterTest {
    private final Fixture change = new Fixture();

    /** BLOCK when the filter matches the change, IMPOSSIBLE (no matching rule) when it does not. */
    private boolean applies(String filter) {
        // With no condition the rule is satisfied whenever its filters match.
        // Fixture.workflow(rules) enables no label, so no MAY result joins the list.
        String xml = workflow("<cn:SubmitRule displayName=\"R\" actionIfSatisfied=\"block\">" + filter
                + "</cn:SubmitRule>");
        // The list must equal exactly this one entry, so any other result counts as false,
        // including IMPOSSIBLE for a rule that does not match.
        return asList("BLOCK R").equals(change.results(xml));
    }

    @Test
    public void patternWithCaretIsAWholeValueRegex() {
        assertEquals(true, applies("<cn:ChangeDetailFilter branchPattern=\"^refs/heads/ma.*\"/>"));
        // The whole value must match: "^refs/heads/ma" leaves "ster" unmatched in
        // refs/heads/master, so the rule does not apply.
        assertEquals(false, applies("<cn:ChangeDetailFilter branchPattern=\"^refs/heads/ma\"/>"));
        change.branch = "refs/heads/release";
        assertEquals(false, applies("<cn:ChangeDetailFilter branchPattern=\"^refs/heads/ma.*\"/>"));
        // A null topic fails even a pattern that would match "parser".
        change.topic = null;
        assertEquals(false, applies("<cn:ChangeDetailFilter changeTopicPattern=\"^pars.*\"/>"));
    }

    @Test
    public void otherPatternsCompareLiterallyAfterTrimming() {
        // The pattern " parser\t" trims to "parser", which equals the topic.
        assertEquals(true, applies("<cn:ChangeDetailFilter changeTopicPattern=\" parser\t\"/>"));
        // Without a caret, ".*" is taken literally, so "pars.*" does not equal "parser".
        assertEquals(false, applies("<cn:ChangeDetailFilter changeTopicPattern=\"pars.*\"/>"));
        change.message = "Fix\r\n";
        // The message "Fix\r\n" matches "Fix", so the trailing line break on the change's side is
        // dropped before comparing.
        assertEquals(true, applies("<cn:CommitDetailFilter commitMessagePattern=\"Fix\"/>"));
    }

    @Test
    public void changeOwnerAndOwnerGroup() {
        // Any listed owner is enough; carol is the owner here.
        assertEquals(true, applies("<cn:ChangeDetailFilter><cn:ChangeOwner>bob</cn:ChangeOwner>"
                + "<cn:ChangeOwner>carol</cn:ChangeOwner></cn:ChangeDetailFilter>"));
        // Name comparison is case-sensitive: "Carol" does not match carol.
        assertEquals(false, applies("<cn:ChangeDetailFilter><cn:ChangeOwner>Carol</cn:ChangeOwner></cn:ChangeDetailFilter>"));
        assertEquals(true, applies("<cn:ChangeDetailFilter><cn:ChangeOwnerGroup>leads</cn:ChangeOwnerGroup></cn:ChangeDetailFilter>"));
        assertEquals(false, applies("<cn:ChangeDetailFilter><cn:ChangeOwnerGroup>devs</cn:ChangeOwnerGroup></cn:ChangeDetailFilter>"));
    }

    @Test
    public void filePatternNeedsOneMatchingFile() {
        // One matching file is enough: src/Parser.java matches even though README does not.
        assertEquals(true, applies("<cn:CommitDetailFilter commitDeltaFilePattern=\"^.*\\.java\"/>"));
        change.files = ImmutableList.of("README");
        assertEquals(false, applies("<cn:CommitDetailFilter commitDeltaFilePattern=\"^.*\\.java\"/>"));
    }

    @Test
    public void authorCommitterAndTheirGroups() {
        change.committer = Fixture.BOB;
        // Committer bob and author alice both hold, so the filter matches.
        assertEquals(true, applies("<cn:CommitDetailFilter><cn:Committer>bob</cn:Committer><cn:Author>alice</cn:Author></cn:CommitDetailFilter>"));
        assertEquals(false, applies("<cn:CommitDetailFilter><cn:Committer>alice</cn:Committer></cn:CommitDetailFilter>"));
        // alice, the author, is in devs, not leads.
        assertEquals(false, applies("<cn:CommitDetailFilter><cn:AuthorGroup>leads</cn:AuthorGroup></cn:CommitDetailFilter>"));
        // An author with a null name fails an Author list, even one naming alice.
        change.author = Fixture.user(null);
        assertEquals(false, applies("<cn:CommitDetailFilter><cn:Author>alice</cn:Author></cn:CommitDetailFilter>"));
    }

    @Test
    public void commitStatsBoundsAreInclusive() {
        // There are 2 files, 10 lines inserted and 5 deleted. Bounds equal to these values pass,
        // so both ends of each range are inclusive.
        assertEquals(true, applies("<cn:CommitStatsFilter minFilesModified=\"2\" maxFilesModified=\"2\""
                + " minLinesInserted=\"10\" maxLinesDeleted=\"5\"/>"));
        assertEquals(false, applies("<cn:CommitStatsFilter maxLinesInserted=\"9\"/>"));
        assertEquals(false, applies("<cn:CommitStatsFilter minLinesDeleted=\"6\"/>"));
        assertEquals(false, applies("<cn:CommitStatsFilter maxFilesModified=\"1\"/>"));
    }

    @Test
    public void userFilterIgnoresTheAuthorOrEveryoneElse() {
        // dave is neither author, committer nor owner, so ignoring the author keeps the rule,
        // while ignoring every non-author drops it.
        assertEquals(true, applies("<cn:UserFilter ignoreAuthor=\"true\"/>"));
        assertEquals(false, applies("<cn:UserFilter ignoreNonAuthor=\"true\"/>"));
        change.currentUser = Fixture.ALICE;
        assertEquals(false, applies("<cn:UserFilter ignoreAuthor=\"true\"/>"));
        assertEquals(false, applies("<cn:UserFilter ignoreCommitter=\"true\"/>"));
        // alice is committer but not owner, so neither flag excludes her.
        assertEquals(true, applies("<cn:UserFilter ignoreOwner=\"true\" ignoreNonCommitter=\"true\"/>"));
        change.currentUser = Fixture.CAROL;
        assertEquals(false, applies("<cn:UserFilter ignoreOwner=\"true\"/>"));
        // carol is the owner, so ignoring non-owners keeps the rule.
        assertEquals(true, applies("<cn:UserFilter ignoreNonOwner=\"true\"/>"));
    }

    @Test
    public void currentUserAndGroup() {
        assertEquals(true, applies("<cn:UserFilter><cn:CurrentUser>dave</cn:CurrentUser></cn:UserFilter>"));
        assertEquals(false, applies("<cn:UserFilter><cn:CurrentUser>alice</cn:CurrentUser></cn:UserFilter>"));
        assertEquals(true, applies("<cn:UserFilter><cn:CurrentUserGroup>ops</cn:CurrentUserGroup></cn:UserFilter>"));
        assertEquals(false, applies("<cn:UserFilter><cn:CurrentUserGroup>devs</cn:CurrentUserGroup></cn:UserFilter>"));
    }

    @Test
    public void allFiltersMustMatch() {
        // The literal branch matches, but the change has 2 files against a maximum of 1, so the
        // rule is dropped.
        assertEquals(false, applies("<cn:ChangeDetailFilter branchPattern=\"refs/heads/master\"/>"
                + "<cn:CommitStatsFilter maxFilesModified=\"1\"/>"));
    }
}
