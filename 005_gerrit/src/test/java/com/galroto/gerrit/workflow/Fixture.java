/*
 * Holds a change as mutable DTO fields that tests overwrite, and builds from them the
 * SubmitRuleConverter that Engine needs. evaluate runs the same path Main takes: it unmarshals the
 * XML against the schema, builds a fresh converter from the current field values, and passes both
 * to Engine.processWorkflow. Because the converter is rebuilt on every call, a field or vote
 * changed between two asserts takes effect on the next one. Votes accumulate for the life of the
 * instance.
 */
package com.galroto.gerrit.workflow;

import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.data.ChangeDetail;
import com.galroto.gerrit.workflow.data.CommitDetail;
import com.galroto.gerrit.workflow.data.CommitStats;
import com.galroto.gerrit.workflow.data.UserDetail;
import com.galroto.gerrit.workflow.data.VotingDetails;
import com.galroto.gerrit.workflow.data.dto.ChangeDTO;
import com.galroto.gerrit.workflow.data.dto.PatchListDTO;
import com.galroto.gerrit.workflow.data.dto.PatchSetInfoDTO;
import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.galroto.gerrit.workflow.data.dto.VoteDTO;
import com.galroto.gerrit.workflow.data.dto.VotesSetDTO;
import com.galroto.gerrit.workflow.rule.RuleResult;
import com.galroto.gerrit.workflow.rule.SubmitRuleConverter;
import com.galroto.gerrit.workflow.xml.GerritWorkflowUnmarshaller;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

/** A change as the DTOs describe it, evaluated the way Main does: unmarshal, convert, Engine. */
class Fixture {
    /**
     * ALICE and BOB share the devs group, while CAROL and DAVE each have a group of their own.
     */
    static final UserDTO ALICE = user("alice", "devs");
    static final UserDTO BOB = user("bob", "devs");
    static final UserDTO CAROL = user("carol", "leads");
    static final UserDTO DAVE = user("dave", "ops");

    /**
     * The defaults give each role one person: alice is both author and committer, carol is owner,
     * and dave, the current user, holds no other role.
     */
    UserDTO author = ALICE;
    UserDTO committer = ALICE;
    UserDTO owner = CAROL;
    UserDTO currentUser = DAVE;
    String branch = "refs/heads/master";
    String topic = "parser";
    String message = "Fix the parser\n\nChange-Id: I1";
    /**
     * Two files, only one of them a .java file, so file patterns can be tested both ways.
     */
    ImmutableList<String> files = ImmutableList.of("src/Parser.java", "README");
    int linesInserted = 10;
    int linesDeleted = 5;
    final List<VoteDTO> votes = new ArrayList<VoteDTO>();

    /**
     * user(null) with no groups gives a user with a null name and an empty group set, which the
     * tests use as a user who matches no name.
     */
    static UserDTO user(String name, String... groups) {
        return new UserDTO(name, ImmutableSet.copyOf(groups));
    }

    /**
     * The value is narrowed to short for VoteDTO. Returning this lets tests chain several vote()
     * calls.
     */
    Fixture vote(UserDTO voter, int value, String category) {
        votes.add(new VoteDTO(voter, (short) value, category));
        return this;
    }

    /** The rules inside a workflow that enables neither Code-Review nor Verified, so no MAY results follow. */
    static String workflow(String rules) {
        return workflow(false, false, rules);
    }

    /**
     * The booleans are written as "true" or "false", and version is fixed at 1.
     */
    static String workflow(boolean codeReview, boolean verification, String rules) {
        return "<cn:GerritWorkflow xmlns:cn=\"http://www.collab.net/gerritworkflow\" name=\"w\" version=\"1\""
                + " enableCodeReview=\"" + codeReview + "\" enableVerification=\"" + verification + "\">" + rules
                + "</cn:GerritWorkflow>";
    }

    static GerritWorkflow parse(String xml) {
        Optional<GerritWorkflow> gw = new GerritWorkflowUnmarshaller().unmarshal(xml);
        // A schema rejection fails the test here with the offending XML in the message, instead of
        // surfacing later as an absent Optional.
        assertTrue("workflow must pass the schema: " + xml, gw.isPresent());
        return gw.get();
    }

    List<RuleResult> evaluate(String xml) {
        return Engine.processWorkflow(parse(xml), converter());
    }

    /** "ACTION label" of each result, for short asserts. */
    List<String> results(String xml) {
        List<String> out = new ArrayList<String>();
        for (RuleResult r : evaluate(xml)) {
            out.add(r.getAction() + " " + r.getLabel());
        }
        return out;
    }

    /**
     * One patch list feeds both CommitDetail and CommitStats. The votes are copied into an
     * immutable set at this point, so later vote() calls reach only converters built after them.
     */
    SubmitRuleConverter converter() {
        PatchListDTO patchList = new PatchListDTO.Builder().linesInserted(linesInserted).linesDeleted(linesDeleted)
                .files(files).build();
        PatchSetInfoDTO patchSetInfo = new PatchSetInfoDTO.Builder().author(author).committer(committer)
                .message(message).build();
        ChangeDTO change = new ChangeDTO.Builder().owner(owner).branch(branch).topic(topic).build();
        return new SubmitRuleConverter(new ChangeDetail(change), new CommitDetail(patchSetInfo, patchList),
                new CommitStats(patchList), new UserDetail(currentUser, change.getOwner(), patchSetInfo),
                new VotingDetails(patchSetInfo, new VotesSetDTO(ImmutableSet.copyOf(votes)), owner));
    }
}
