/*
 * Gives an empty implementation of every Visitor callback, one visit overload per node type of the
 * GerritWorkflow tree, so a subclass overrides only the node types it needs and inherits no-ops
 * for the rest.
 */
package com.galroto.gerrit.jaxb;

public class BaseVisitor implements Visitor {

    /**
     * Only receives the callback for the root; it does not walk to any child node, and the other
     * overloads below behave the same way for their own node type.
     */
    public void visit(GerritWorkflow aBean) {
    }


    public void visit(GerritWorkflow.SubmitRule aBean) {
    }


    public void visit(GerritWorkflow.SubmitRule.ChangeDetailFilter aBean) {
    }


    public void visit(GerritWorkflow.SubmitRule.CommitDetailFilter aBean) {
    }


    public void visit(GerritWorkflow.SubmitRule.CommitStatsFilter aBean) {
    }


    public void visit(GerritWorkflow.SubmitRule.UserFilter aBean) {
    }


    public void visit(GerritWorkflow.SubmitRule.VotingCondition aBean) {
    }


    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter aBean) {
    }


    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter aBean) {
    }


    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter aBean) {
    }


    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter aBean) {
    }


    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter aBean) {
    }


    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter aBean) {
    }

}
