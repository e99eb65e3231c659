/*
 * Runs a sample workflow evaluation from the command line: it builds a SubmitRuleConverter from
 * fixed in-memory change, commit, user and vote data, unmarshals an embedded workflow XML and
 * passes both to Engine.processWorkflow. Each returned rule result is printed as its action and
 * label; if the XML does not unmarshal, the XML is printed and the process exits. The sample data
 * has three files, ten inserted and five deleted lines, and an empty vote set.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.Engine;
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

public class Main {

    public static void main(String[] args) {
        // Pull the main elements of a change and start evaluation
        SubmitRuleConverter converter = getSubmitConverterPopulatedWithData();

        // 1+1 = 2 for Code-Review

        GerritWorkflowUnmarshaller gwu = new GerritWorkflowUnmarshaller();
        String xml = get1plus1is2forCodeReview();

        Optional<GerritWorkflow> gw = gwu.unmarshal(xml);
        if(!gw.isPresent()) {
            System.out.println(String.format("Unable to validate xml: %n%s%n", xml));
            // Exit status -1 marks the XML failure; without it gw.get() below would be called on
            // an absent Optional and throw.
            System.exit(-1);
        }

        // Results are printed in the order processWorkflow returns them, one line per rule result.
        Iterable<RuleResult> results = Engine.processWorkflow(gw.get(), converter);
        for(RuleResult rr : results) {
            System.out.println(String.format("Rule: %s, %s", rr.getAction(), rr.getLabel()));
        }
    }

    private static SubmitRuleConverter getSubmitConverterPopulatedWithData() {
        UserDTO author = new UserDTO();
        UserDTO committer = new UserDTO();
        // Only the current user gets a name, userC, with an empty set as second argument; author,
        // committer and owner use the no-argument constructor.
        UserDTO currentUser = new UserDTO("userC", ImmutableSet.of());
        UserDTO owner = new UserDTO();

        ImmutableList<String> files = new ImmutableList.Builder<String>()
                .add("FileA.txt")
                .add("FileB.txt")
                .add("FileC.txt")
                .build();

        // The same patch list feeds both CommitDetail and CommitStats, so the file list and line
        // counts seen by each agree.
        PatchListDTO patchSetList = new PatchListDTO.Builder()
                .linesDeleted(5)
                .linesInserted(10)
                .files(files)
                .build();

        PatchSetInfoDTO patchSetInfo = new PatchSetInfoDTO.Builder()
                .author(author)
                .committer(committer)
                .message("CommitMessage")
                .build();

        // No votes are added, so every voting condition in the sample XML is evaluated against an
        // empty vote set.
        ImmutableSet<VoteDTO> votes = new ImmutableSet.Builder<VoteDTO>()
                .build();

        ChangeDTO change = new ChangeDTO.Builder().owner(owner)
                .branch("refs/head/master")
                .topic("topic")
                .build();
        ChangeDetail changeDetail = new ChangeDetail(change);
        CommitDetail commitDetail = new CommitDetail(patchSetInfo, patchSetList);
        CommitStats commitStats = new CommitStats(patchSetList);

        // The owner is taken from the change built above rather than from the local owner
        // variable.
        UserDetail userDetail = new UserDetail(currentUser, change.getOwner(), patchSetInfo);

        VotesSetDTO votesList = new VotesSetDTO(votes);
        VotingDetails votingDetails = new VotingDetails(patchSetInfo, votesList);

        return new SubmitRuleConverter(changeDetail, commitDetail, commitStats, userDetail, votingDetails);
    }

    /**
     * Embedded workflow with three submit rules: allow when Code-Review votes limited to -2..2 sum
     * to at least 2 and Verified is 1, block on a Verified -1, and block on a Code-Review -2.
     */
    private static String get1plus1is2forCodeReview() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cn:GerritWorkflow enableVerification=\"true\" enableCodeReview=\"true\" description=\"1+1=2-Code-Review\" name=\"1+1 = 2 for Code-Review\" version=\"1\" xsi:schemaLocation=\"http://www.collab.net/gerritworkflow gerritworkflow.xsd\" xmlns:cn=\"http://www.collab.net/gerritworkflow\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><cn:SubmitRule displayName=\"Sum-Code-Review->1-And-+1-Verified-Enables-Submit\" actionIfSatisfied=\"allow\"><cn:VotingCondition votingCategory=\"Code-Review\"><cn:VoteRangeFilter upperRange=\"2\" lowerRange=\"-2\" /><cn:VoteSummingFilter minSum=\"2\" /></cn:VotingCondition><cn:VotingCondition votingCategory=\"Verified\" value=\"1\" /></cn:SubmitRule><cn:SubmitRule displayName=\"Minus-1-Verified-blocks-Submit\" actionIfSatisfied=\"block\"><cn:VotingCondition votingCategory=\"Verified\" value=\"-1\" /></cn:SubmitRule><cn:SubmitRule displayName=\"Minus-2-Code-Review-Still-Blocks-Submit\" actionIfSatisfied=\"block\"><cn:VotingCondition votingCategory=\"Code-Review\" value=\"-2\" /></cn:SubmitRule></cn:GerritWorkflow>";
    }
}
