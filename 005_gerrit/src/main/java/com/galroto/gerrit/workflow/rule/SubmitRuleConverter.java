package com.galroto.gerrit.workflow.rule;

import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition;
import com.galroto.gerrit.workflow.data.ChangeDetail;
import com.galroto.gerrit.workflow.data.CommitDetail;
import com.galroto.gerrit.workflow.data.CommitStats;
import com.galroto.gerrit.workflow.data.UserDetail;
import com.galroto.gerrit.workflow.data.VotingDetails;
import com.galroto.gerrit.workflow.rule.RuleResult.Action;
import com.google.common.base.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies filters of the given
 * {@link SubmitRule} with data wrappers of
 * review entities. Evaluates Voting Conditions of the given rule.
 */
public class SubmitRuleConverter implements Function<SubmitRule, RuleResult> {

	private static Logger LOG = LoggerFactory.getLogger(SubmitRuleConverter.class);
	private final ChangeDetail changeDetail;
	private final CommitDetail commitDetail;
	private final CommitStats commitStats;
	private final UserDetail userDetail;
	private final VotingDetails votingDetails;
	
	
	public SubmitRuleConverter(final ChangeDetail changeDetail, 
			final CommitDetail commitDetail,
			final CommitStats commitStats,
			final UserDetail userDetail,
			final VotingDetails votingDetails) {
		super();
		this.changeDetail = changeDetail;
		this.commitDetail = commitDetail;
		this.commitStats = commitStats;
		this.userDetail = userDetail;
		this.votingDetails = votingDetails;
	}

	/**
	 * Implementation of the transformation.
	 * @param input
	 *            - the GerritWorkflow.SubmitRule to convert.
	 * @return RuleResult - the resulting action of the evaluation.
	 */
	@Override
	public RuleResult apply(SubmitRule input) {
		// All four filters must match. They are checked in this order and stop at the first
		// mismatch, and then the rule is ignored without evaluating votes.
		if (changeDetail.matches(input.getChangeDetailFilter())
				&& commitDetail.matches(input.getCommitDetailFilter())
				&& commitStats.matches(input.getCommitStatsFilter())
				&& userDetail.matches(input.getUserFilter())){				
			return evaluate(input);
		}
		LOG.debug("Rule:'{}' will be ignored.", input.getDisplayName());
		return new RuleResult(input.getDisplayName(), Action.IGNORE);		
	}

	/**
	 * Evaluate given rule
	 * 
	 * @param rule   - the rule to evaluate
	 * @return RuleResult - the resulting action from the evaluated rule.
	 **/
	private RuleResult evaluate(final SubmitRule rule) {		
		LOG.debug("Evaluating rule: '{}' ", rule.getDisplayName());
		// Starts true, so a rule with no voting conditions counts as satisfied.
		boolean satisfied = true;
		LOG.debug("Voting conditions: {} ", rule.getVotingCondition().size());
		
		for (VotingCondition votingCondition : rule.getVotingCondition()) {
			// Once one condition fails, && skips votingDetails.evaluate for the remaining
			// conditions.
			satisfied = satisfied && votingDetails.evaluate(votingCondition);
		}

		// Both actions are parsed before branching, so an unknown name throws even on the side not
		// taken. A missing name means IGNORE.
		final Action ifSatisfied = Action.parse(rule.getActionIfSatisfied());
		final Action ifNotSatisfied = Action.parse(rule.getActionIfNotSatisfied());
		Action actual, other;
		if (satisfied) {
			actual = ifSatisfied;
			other = ifNotSatisfied;
		} else {
			actual = ifNotSatisfied;
			other = ifSatisfied;
		}

		// propagating the fact that this rule could be satisfied in future
		if (actual.equals(Action.IGNORE) && other.equals(Action.ALLOW)) {
			// A rule that allows if satisfied and is ignored otherwise yields IGNORED_CANDIDATE
			// while its votes are still short.
			actual = Action.IGNORED_CANDIDATE;
		}		
		LOG.debug("Action:" + actual);
		return new RuleResult(rule.getDisplayName(), actual);
	}

	
}
