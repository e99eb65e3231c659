/*
 * Each test places one voting condition in a rule that allows when the condition is satisfied and
 * blocks when it is not, then reads the result as true or false. Votes are added with the
 * Fixture's chained vote() and accumulate within a test. Filters inside a condition first narrow
 * the votes, and the summing and counting filters then judge what remains. The users keep their
 * Fixture roles: alice is author, carol is owner, and bob and alice are in devs.
 */
package com.galroto.gerrit.workflow;

import static com.galroto.gerrit.workflow.Fixture.ALICE;
import static com.galroto.gerrit.workflow.Fixture.BOB;
import static com.galroto.gerrit.workflow.Fixture.CAROL;
import static com.galroto.gerrit.workflow.Fixture.DAVE;
import static com.galroto.gerrit.workflow.Fixture.workflow;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Voting conditions: category, value and the vote filters. */
public class VotingTest {
    private final Fixture change = new Fixture();

    private boolean satisfied(String condition) {
        // Fixture.workflow enables no label, so the only result is this rule's ALLOW or BLOCK.
        String xml = workflow("<cn:SubmitRule displayName=\"R\" actionIfSatisfied=\"allow\" actionIfNotSatisfied=\"block\">"
                + condition + "</cn:SubmitRule>");
        // False means the rule blocked.
        return asList("ALLOW R").equals(change.results(xml));
    }

    /**
     * Without a value attribute, any vote value counts: the summing test passes with votes of 1, 2
     * and -1.
     */
    private static String codeReview(String filters) {
        return "<cn:VotingCondition votingCategory=\"Code-Review\">" + filters + "</cn:VotingCondition>";
    }

    @Test
    public void categoryIgnoresCaseAndValueMustBeEqual() {
        // The lower-case category still matches Code-Review, because categories are compared
        // ignoring case.
        change.vote(BOB, 1, "code-review");
        assertEquals(true, satisfied("<cn:VotingCondition votingCategory=\"Code-Review\" value=\"1\"/>"));
        // The vote value must equal the condition's value: 1 is not 2.
        assertEquals(false, satisfied("<cn:VotingCondition votingCategory=\"Code-Review\" value=\"2\"/>"));
        // There is no Verified vote, so the condition fails.
        assertEquals(false, satisfied("<cn:VotingCondition votingCategory=\"Verified\"/>"));
    }

    @Test
    public void sumOfVotesWithinTheRange() {
        change.vote(BOB, 1, "Code-Review").vote(DAVE, 2, "Code-Review").vote(CAROL, -1, "Code-Review");
        // Here 1 + 2 - 1 = 2, which lies within the range from 2 to 2.
        assertEquals(true, satisfied(codeReview("<cn:VoteSummingFilter minSum=\"2\" maxSum=\"2\"/>")));
        // the range drops the +2 before summing: 1 - 1 = 0
        assertEquals(false, satisfied(codeReview("<cn:VoteRangeFilter lowerRange=\"-1\" upperRange=\"1\"/>"
                + "<cn:VoteSummingFilter minSum=\"1\"/>")));
        // After the range drops the +2, the sum is 0, which meets maxSum 0.
        assertEquals(true, satisfied(codeReview("<cn:VoteRangeFilter lowerRange=\"-1\" upperRange=\"1\"/>"
                + "<cn:VoteSummingFilter maxSum=\"0\"/>")));
    }

    @Test
    public void countOfVotes() {
        change.vote(BOB, 1, "Code-Review").vote(DAVE, 1, "Code-Review");
        // Two votes meet a minimum of 2, fail a minimum of 3 and exceed a maximum of 1.
        assertEquals(true, satisfied(codeReview("<cn:VoteCountingFilter minCount=\"2\"/>")));
        assertEquals(false, satisfied(codeReview("<cn:VoteCountingFilter minCount=\"3\"/>")));
        assertEquals(false, satisfied(codeReview("<cn:VoteCountingFilter maxCount=\"1\"/>")));
    }

    @Test
    public void noRemainingVoteFailsEvenWithAZeroMinimum() {
        // The condition fails when no vote remains, even though a count of 0 would meet minCount
        // 0.
        assertEquals(false, satisfied(codeReview("<cn:VoteCountingFilter minCount=\"0\"/>")));
    }

    @Test
    public void voterAndVoterGroup() {
        change.vote(BOB, 2, "Code-Review");
        assertEquals(true, satisfied(codeReview("<cn:VoteVoterFilter><cn:Voter>bob</cn:Voter></cn:VoteVoterFilter>")));
        assertEquals(false, satisfied(codeReview("<cn:VoteVoterFilter><cn:Voter>dave</cn:Voter></cn:VoteVoterFilter>")));
        assertEquals(true, satisfied(codeReview("<cn:VoteVoterFilter><cn:VoterGroup>devs</cn:VoterGroup></cn:VoteVoterFilter>")));
        // Listing both a voter and a group requires the vote to satisfy each: bob matches the name
        // but is not in ops.
        assertEquals(false, satisfied(codeReview("<cn:VoteVoterFilter><cn:Voter>bob</cn:Voter>"
                + "<cn:VoterGroup>ops</cn:VoterGroup></cn:VoteVoterFilter>")));
    }

    @Test
    public void authorAndCommitterVotes() {
        // With bob as committer, alice's vote is the author's vote but not the committer's.
        change.committer = BOB;
        change.vote(ALICE, 2, "Code-Review");
        assertEquals(false, satisfied(codeReview("<cn:VoteAuthorFilter ignoreAuthorVotes=\"true\"/>")));
        assertEquals(true, satisfied(codeReview("<cn:VoteAuthorFilter ignoreNonAuthorVotes=\"true\"/>")));
        assertEquals(true, satisfied(codeReview("<cn:VoteCommitterFilter ignoreCommitterVotes=\"true\"/>")));
        assertEquals(false, satisfied(codeReview("<cn:VoteCommitterFilter ignoreNonCommitterVotes=\"true\"/>")));
    }

    @Test
    public void ownerVotes() {
        change.vote(CAROL, 2, "Code-Review");
        // carol owns the change, so ignoring owner votes leaves no vote and the condition fails.
        assertEquals(false, satisfied(codeReview("<cn:VoteOwnerFilter ignoreOwnerVotes=\"true\"/>")));
        assertEquals(true, satisfied(codeReview("<cn:VoteOwnerFilter ignoreNonOwnerVotes=\"true\"/>")));
        // BOB's vote survives the owner filter, giving a count of 1, which meets maxCount 1.
        change.vote(BOB, 2, "Code-Review");
        assertEquals(true, satisfied(codeReview("<cn:VoteOwnerFilter ignoreOwnerVotes=\"true\"/>"
                + "<cn:VoteCountingFilter maxCount=\"1\"/>")));
    }

    @Test
    public void unknownRoleUserFailsItsFilter() {
        // An owner with a null name makes ignoreOwnerVotes fail even though bob is not the owner.
        // With the flag set to false, the filter passes.
        change.owner = Fixture.user(null);
        change.vote(BOB, 2, "Code-Review");
        assertEquals(false, satisfied(codeReview("<cn:VoteOwnerFilter ignoreOwnerVotes=\"true\"/>")));
        assertEquals(true, satisfied(codeReview("<cn:VoteOwnerFilter ignoreOwnerVotes=\"false\"/>")));
    }
}
