/*
 * Declares one traverse overload for each element class of the workflow tree; an implementation
 * decides which children of the given bean are handed to the visitor. Java picks the overload by
 * static type, so the caller must hold the bean as its concrete nested type for the matching
 * method to run.
 */
package com.galroto.gerrit.jaxb;

public interface Traverser {


    /**
     * Entry point for a whole document. DepthFirstTraverserImpl passes each SubmitRule to its
     * accept method.
     */
    public void traverse(GerritWorkflow aBean, Visitor aVisitor);

    public void traverse(GerritWorkflow.SubmitRule aBean, Visitor aVisitor);

    public void traverse(GerritWorkflow.SubmitRule.ChangeDetailFilter aBean, Visitor aVisitor);

    public void traverse(GerritWorkflow.SubmitRule.CommitDetailFilter aBean, Visitor aVisitor);

    public void traverse(GerritWorkflow.SubmitRule.CommitStatsFilter aBean, Visitor aVisitor);

    public void traverse(GerritWorkflow.SubmitRule.UserFilter aBean, Visitor aVisitor);

    public void traverse(GerritWorkflow.SubmitRule.VotingCondition aBean, Visitor aVisitor);

    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter aBean, Visitor aVisitor);

    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter aBean, Visitor aVisitor);

    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter aBean, Visitor aVisitor);

    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter aBean, Visitor aVisitor);

    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter aBean, Visitor aVisitor);

    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter aBean, Visitor aVisitor);

    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter aBean, Visitor aVisitor);

}
