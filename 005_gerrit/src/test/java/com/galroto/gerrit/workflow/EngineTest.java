/*
 * Each test builds workflow XML from the rule helper and Fixture.workflow, evaluates it against a
 * Fixture change and compares the "ACTION label" strings that come back. A change starts with no
 * votes, so any voting condition fails until a test calls vote(). The asserts fix the precedence
 * of results: IMPOSSIBLE beats BLOCK, and BLOCK beats ALLOW. They also fix when the rule actions
 * are taken, and when MAY lines follow for the labels the workflow enables.
 */
package com.galroto.gerrit.workflow;

import static com.galroto.gerrit.workflow.Fixture.workflow;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Precedence of the rule results and the actions a rule takes. */
public class EngineTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts from the Fixture
     * defaults. Votes added within a test stay in place for that test's later asserts.
     */
    private final Fixture change = new Fixture();

    /**
     * A null action leaves its attribute out entirely, and conditions is raw XML placed in the
     * body. For example, rule("A", "allow", null, "") gives <cn:SubmitRule displayName="A"
     * actionIfSatisfied="allow"></cn:SubmitRule>, a rule with no conditions that is always
     * satisfied.
     */
    private static String rule(String name, String ifSatisfied, String ifNot, String conditions) {
        return "<cn:SubmitRule displayName=\"" + name + "\""
                + (ifSatisfied == null ? "" : " actionIfSatisfied=\"" + ifSatisfied + "\"")
                + (ifNot == null ? "" : " actionIfNotSatisfied=\"" + ifNot + "\"") + ">" + conditions
                + "</cn:SubmitRule>";
    }

    /**
     * The condition needs a Verified vote of value 1, so it fails on the default change, which has
     * no votes.
     */
    private static final String VERIFIED = "<cn:VotingCondition votingCategory=\"Verified\" value=\"1\"/>";

    @Test
    public void blockWinsOverAllowAndMayLabelsFollow() {
        // Both labels are enabled, so a MAY line follows for each of them. The single BLOCK
        // displaces the two ALLOW rules, which appear nowhere in the result.
        String xml = workflow(true, true, rule("A", "allow", null, "") + rule("B", "block", null, "")
                + rule("C", "allow", null, ""));
        assertEquals(asList("BLOCK B", "MAY Code-Review", "MAY Verified"), change.results(xml));
    }

    @Test
    public void impossibleWinsOverBlock() {
        String xml = workflow(rule("B", "block", null, "") + rule("I", "impossible", null, ""));
        assertEquals(asList("IMPOSSIBLE I"), change.results(xml));
    }

    @Test
    public void allAllowedRulesAreKept() {
        // Only verification is enabled, so the only MAY line is for Verified, after both ALLOW
        // results.
        String xml = workflow(false, true, rule("A1", "allow", null, "") + rule("A2", "allow", null, ""));
        assertEquals(asList("ALLOW A1", "ALLOW A2", "MAY Verified"), change.results(xml));
    }

    @Test
    public void noRulesIsImpossible() {
        assertEquals(asList("IMPOSSIBLE Rules-To-Be-Present-To-Submit"), change.results(workflow(true, true, "")));
    }

    @Test
    public void onlyIgnoredRulesIsImpossibleWithoutMayLabels() {
        // "Unmet" fails its condition and has no actionIfNotSatisfied, and "Nothing" has no action
        // at all, so both are ignored. Even with both labels enabled, no MAY line is produced.
        String xml = workflow(true, true, rule("Unmet", "block", null, VERIFIED) + rule("Nothing", null, null, ""));
        assertEquals(asList("IMPOSSIBLE Matching-Rule-With-Block-Or-Allow-To-Submit"), change.results(xml));
    }

    @Test
    public void unmetAllowRuleIsACandidateUntilTheVoteComes() {
        String xml = workflow(rule("Verified", "allow", null, VERIFIED));
        assertEquals(asList("IGNORED_CANDIDATE Verified"), change.results(xml));
        // BOB's +1 on Verified satisfies the condition, so the same XML now yields ALLOW.
        change.vote(Fixture.BOB, 1, "Verified");
        assertEquals(asList("ALLOW Verified"), change.results(xml));
    }

    @Test
    public void actionIfNotSatisfiedTakesOverWhenAConditionFails() {
        // The failing condition takes actionIfNotSatisfied, so the rule ends as BLOCK rather than
        // as a candidate.
        String xml = workflow(rule("NeedsVerified", "allow", "block", VERIFIED));
        assertEquals(asList("BLOCK NeedsVerified"), change.results(xml));
    }

    @Test
    public void everyConditionMustHold() {
        String xml = workflow(rule("Both", "allow", "block",
                VERIFIED + "<cn:VotingCondition votingCategory=\"Code-Review\" value=\"2\"/>"));
        // Only one of the two conditions holds after this vote, so the rule still takes its
        // not-satisfied action.
        change.vote(Fixture.BOB, 1, "Verified");
        assertEquals(asList("BLOCK Both"), change.results(xml));
        change.vote(Fixture.CAROL, 2, "Code-Review");
        assertEquals(asList("ALLOW Both"), change.results(xml));
    }

    @Test
    public void actionNamesIgnoreCase() {
        assertEquals(asList("BLOCK R"), change.results(workflow(rule("R", "Block", null, ""))));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownActionNameIsRejected() {
        // The test calls evaluate directly because an exception is expected. Fixture.parse would
        // raise AssertionError rather than this exception if the schema refused "permit", so the
        // test also relies on the schema accepting that name.
        change.evaluate(workflow(rule("R", "permit", null, "")));
    }
}
