/*
 * Implements every Visitor method with an empty body, so a subclass overrides only the element
 * types it needs and the rest are ignored. It does no traversal itself; reaching child elements is
 * left to a Traverser such as DepthFirstTraverserImpl.
 */
package com.galroto.gerrit.jaxb;

public class BaseVisitor
    implements Visitor
{


    public BaseVisitor() {
        super();
    }

    /**
     * Empty for the root as well, so a subclass that must see each SubmitRule still depends on a
     * Traverser to reach them.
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

    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter aBean) {
    }

    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter aBean) {
    }

    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter aBean) {
    }

    public void visit(GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter aBean) {
    }

}
