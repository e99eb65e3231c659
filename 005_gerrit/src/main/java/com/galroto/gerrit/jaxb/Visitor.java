/*
 * Declares one visit overload for each element class of the workflow tree, from the root through
 * SubmitRule and its filters down to each vote filter under a VotingCondition. Java chooses
 * overloads at compile time, so each bean's accept must pass itself to visit for the method of its
 * concrete type to run.
 */
package com.galroto.gerrit.jaxb;

public interface Visitor {


    public void visit(GerritWorkflow aBean);

    public void visit(GerritWorkflow.SubmitRule aBean);

    public void visit(GerritWorkflow.SubmitRule.ChangeDetailFilter aBean);

    public void visit(GerritWorkflow.SubmitRule.CommitDetailFilter aBean);

    public void visit(GerritWorkflow.SubmitRule.CommitStatsFilter aBean);

    public void visit(GerritWorkflow.SubmitRule.UserFilter aBean);

    public void visit(GerritWorkflow.SubmitRule.VotingCondition aBean);

    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter aBean);

    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter aBean);

    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter aBean);

    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter aBean);

    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter aBean);

    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter aBean);

    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter aBean);

}
