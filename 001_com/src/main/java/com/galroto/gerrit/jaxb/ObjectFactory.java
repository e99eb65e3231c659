/*
 * Holds the factory methods, registered for JAXB through XmlRegistry, that create each node of the
 * GerritWorkflow tree when XML is unmarshalled. Each method returns a new empty instance with
 * nothing set, which the unmarshaller then fills from the document.
 */
package com.galroto.gerrit.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {


    /**
     * JAXB and callers need this public no-argument constructor to create the registry.
     */
    public ObjectFactory() {
    }


    /**
     * A fresh root has no submit rules yet; Engine treats a workflow left in that state as
     * impossible to submit.
     */
    public GerritWorkflow createGerritWorkflow() {
        return new GerritWorkflow();
    }


    /**
     * Method names join the full nesting path of the created class, so
     * GerritWorkflow.SubmitRule.VotingCondition becomes
     * createGerritWorkflowSubmitRuleVotingCondition and each nested type gets a unique factory
     * name.
     */
    public GerritWorkflow.SubmitRule createGerritWorkflowSubmitRule() {
        return new GerritWorkflow.SubmitRule();
    }


    public GerritWorkflow.SubmitRule.VotingCondition createGerritWorkflowSubmitRuleVotingCondition() {
        return new GerritWorkflow.SubmitRule.VotingCondition();
    }


    /**
     * The four SubmitRule filter factories from here on each return an empty filter whose fields
     * keep their default values.
     */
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
     * The six vote filter factories from here on follow the same naming rule, one level deeper
     * under VotingCondition.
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

}
