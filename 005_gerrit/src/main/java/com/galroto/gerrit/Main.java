/*
 * Runs a sample rule evaluation from start to finish. It builds a SubmitRuleConverter over
 * hand-made change, commit, user and vote data, unmarshals an inline workflow XML into a
 * GerritWorkflow, and passes both to Engine.processWorkflow. Each RuleResult is printed as its
 * action and label. If the XML does not unmarshal, the process ends with status -1 before the
 * engine is reached.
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
		
		SubmitRuleConverter converter = getSubmitConverterPopulatedWithData();
		
		GerritWorkflowUnmarshaller gwu = new GerritWorkflowUnmarshaller();
		String xml = get1plus1is2forCodeReview();
		// unmarshal reports failure with an absent Guava Optional rather than an exception, which
		// is why the presence check below is needed; gw.get() on an absent Optional throws
		// IllegalStateException.
		Optional<GerritWorkflow> gw = gwu.unmarshal(xml);
		
		if(!gw.isPresent()){
			System.out.println(String.format("Unable to validate xml: %n%s%n", xml));
			// System.exit stops the JVM here, so the code below runs only with a present workflow.
			System.exit(-1);
		}

		// Placed on the local declaration, the suppression covers only this one assignment.
		@SuppressWarnings("unchecked")
		Iterable<RuleResult> results = Engine.processWorkflow(gw.get(), converter);
		
		for(RuleResult rr : results){
			System.out.println(String.format("Rule: %s, %s",rr.getAction(), rr.getLabel()));
		}
	}
	
	/**
	 * Fixed sample data: three files with 10 inserted and 5 deleted lines, a patch set with a
	 * message, and a change on refs/head/master with topic "topic". The author, committer and
	 * owner are default-constructed; only currentUser is given a name, userC.
	 */
	@SuppressWarnings("unchecked")
	private static SubmitRuleConverter getSubmitConverterPopulatedWithData() {

		UserDTO author = new UserDTO();
		UserDTO committer = new UserDTO();
		UserDTO currentUser = new UserDTO("userC", ImmutableSet.of());
		UserDTO owner = new UserDTO();
		
		ImmutableList<String> files = ImmutableList.<String>builder().add("FileA.txt").add("FileB.txt").add("FileC.txt").build();
		PatchListDTO patchSetList = new PatchListDTO.Builder().linesDeleted(5).linesInserted(10).files(files).build();
		PatchSetInfoDTO patchSetInfo = new PatchSetInfoDTO.Builder().author(author).committer(committer).message("CommitMessage").build();
		
		// The vote set is empty, so the sample change carries no votes at all.
		ImmutableSet<VoteDTO> votes = ImmutableSet.<VoteDTO> of();
		ChangeDTO change = new ChangeDTO.Builder().owner(owner).branch("refs/head/master").topic("topic").build();
		
		ChangeDetail changeDetail = new ChangeDetail(change);
		CommitDetail commitDetail = new CommitDetail(patchSetInfo, patchSetList);
		CommitStats commitStats = new CommitStats(patchSetList);
		UserDetail userDetail = new UserDetail(currentUser, change.getOwner(), patchSetInfo);
		VotesSetDTO votesList = new VotesSetDTO(votes);
		VotingDetails votingDetails = new VotingDetails(patchSetInfo, votesList, owner);
		return new SubmitRuleConverter(changeDetail, commitDetail, commitStats, userDetail, votingDetails);
	}
	
	/**
	 * Three SubmitRule elements. The first, with actionIfSatisfied allow, pairs a Code-Review
	 * condition (VoteRangeFilter -2 to 2, VoteSummingFilter minSum 2) with a Verified value of 1.
	 * The other two block, for Verified -1 and Code-Review -2. The cn prefix binds the namespace
	 * set in package-info.
	 */
	private static String get1plus1is2forCodeReview(){
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+"<cn:GerritWorkflow enableVerification=\"true\" enableCodeReview=\"true\" "
			+"description=\"1+1=2-Code-Review\" name=\"1+1 = 2 for Code-Review\" version=\"1\" "
			+"xsi:schemaLocation=\"http://www.collab.net/gerritworkflow gerritworkflow.xsd\" "
			+"xmlns:cn=\"http://www.collab.net/gerritworkflow\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
			+"<cn:SubmitRule displayName=\"Sum-Code-Review->1-And-+1-Verified-Enables-Submit\" actionIfSatisfied=\"allow\">"
			+"<cn:VotingCondition votingCategory=\"Code-Review\">"
			+"<cn:VoteRangeFilter upperRange=\"2\" lowerRange=\"-2\" /><cn:VoteSummingFilter minSum=\"2\" /></cn:VotingCondition>"
			+"<cn:VotingCondition votingCategory=\"Verified\" value=\"1\" /></cn:SubmitRule>"
			+"<cn:SubmitRule displayName=\"Minus-1-Verified-blocks-Submit\" actionIfSatisfied=\"block\">"
			+"<cn:VotingCondition votingCategory=\"Verified\" value=\"-1\" /></cn:SubmitRule>"
			+"<cn:SubmitRule displayName=\"Minus-2-Code-Review-Still-Blocks-Submit\" actionIfSatisfied=\"block\">"
			+"<cn:VotingCondition votingCategory=\"Code-Review\" value=\"-2\" /></cn:SubmitRule></cn:GerritWorkflow>";
	}
}
