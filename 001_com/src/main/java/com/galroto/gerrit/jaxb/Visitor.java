/*
 * Declares one visit callback per GerritWorkflow node type, from the root down to the six vote
 * filters of a voting condition; BaseVisitor supplies empty versions of all of them.
 */
package com.galroto.gerrit.jaxb;

public interface Visitor {

    /**
     * Adding a method here forces every implementing class, including BaseVisitor, to implement
     * it.
     */
    void visit(GerritWorkflow aBean);


    void visit(GerritWorkflow.SubmitRule aBean);


    void visit(GerritWorkflow.SubmitRule.ChangeDetailFilter aBean);


    void visit(GerritWorkflow.SubmitRule.CommitDetailFilter aBean);


    void visit(GerritWorkflow.SubmitRule.CommitStatsFilter aBean);


    void visit(GerritWorkflow.SubmitRule.UserFilter aBean);


    void visit(GerritWorkflow.SubmitRule.VotingCondition aBean);


    void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter aBean);


    void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter aBean);


    void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter aBean);


    void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter aBean);


    void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter aBean);


    void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter aBean);

}
