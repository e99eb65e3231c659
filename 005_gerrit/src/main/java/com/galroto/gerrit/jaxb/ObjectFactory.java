/*
 * Registry of no-argument factory methods, one for each class in the workflow element tree. JAXB
 * finds it through the XmlRegistry annotation and can use it to create instances during
 * unmarshalling. Each method returns a new, empty instance and does nothing else, so the
 * unmarshaller or caller must fill in its fields. Nested types are reached through GerritWorkflow,
 * and each method name spells out the nesting path of the type it returns.
 */
package com.galroto.gerrit.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {


    public ObjectFactory() {
    }

    /**
     * Root factory; the rest build the nested SubmitRule, VotingCondition and filter types.
     */
    public GerritWorkflow createGerritWorkflow() {
        return new GerritWorkflow();
    }

    public GerritWorkflow.SubmitRule createGerritWorkflowSubmitRule() {
        return new GerritWorkflow.SubmitRule();
    }

    public GerritWorkflow.SubmitRule.VotingCondition createGerritWorkflowSubmitRuleVotingCondition() {
        return new GerritWorkflow.SubmitRule.VotingCondition();
    }

    public GerritWorkflow.SubmitRule.ChangeDetailFilter createGerritWorkflowSubmitRuleChangeDetailFilter() {
        return new GerritWorkflow.SubmitRule.ChangeDetailFilter();
    }

    public GerritWorkflow.SubmitRule.CommitDetailFilter createGerritWorkflowSubmitRuleCommitDetailFilter() {
        return new GerritWorkflow.SubmitRule.CommitDetailFilter();
    }

    public GerritWorkflow.SubmitRule.CommitStatsFilter createGerritWorkflowSubmitRuleCommitStatsFilter() {
        return new GerritWorkflow.SubmitRule.CommitStatsFilter();
    }

    public GerritWorkflow.SubmitRule.UserFilter createGerritWorkflowSubmitRuleUserFilter() {
        return new GerritWorkflow.SubmitRule.UserFilter();
    }

    /**
     * The vote filter factories set no attributes, so ranges, sums and similar values stay unset
     * until assigned.
     */
    public GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter createGerritWorkflowSubmitRuleVotingConditionVoteVoterFilter() {
        return new GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter();
    }

    public GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter createGerritWorkflowSubmitRuleVotingConditionVoteAuthorFilter() {
        return new GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter();
    }

    public GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter createGerritWorkflowSubmitRuleVotingConditionVoteCountingFilter() {
        return new GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter();
    }

    public GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter createGerritWorkflowSubmitRuleVotingConditionVoteSummingFilter() {
        return new GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter();
    }

    public GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter createGerritWorkflowSubmitRuleVotingConditionVoteRangeFilter() {
        return new GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter();
    }

    public GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter createGerritWorkflowSubmitRuleVotingConditionVoteCommitterFilter() {
        return new GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter();
    }

    public GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter createGerritWorkflowSubmitRuleVotingConditionVoteOwnerFilter() {
        return new GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter();
    }

}
