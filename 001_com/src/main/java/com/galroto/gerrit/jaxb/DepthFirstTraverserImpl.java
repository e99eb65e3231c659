/*
 * Walks a GerritWorkflow tree depth first by calling accept with the given visitor on each child
 * node that is present. The traverse overloads only descend and never call visit themselves, so
 * each child's accept decides what the visitor sees next. The filter overloads are empty because
 * this traverser treats those filters as leaves.
 */
package com.galroto.gerrit.jaxb;

public class DepthFirstTraverserImpl
    implements Traverser
{


    /**
     * Submit rules are handed to accept in list order, and an empty list visits nothing;
     * getSubmitRule must not return null, or the loop throws NullPointerException.
     */
    public void traverse(GerritWorkflow aBean, Visitor aVisitor) {
        for (GerritWorkflow.SubmitRule b: aBean.getSubmitRule()) {
            b.accept(aVisitor);
        }
    }


    /**
     * Children go in a fixed order: the change detail, commit detail, commit stats and user
     * filters, each skipped when null, then every voting condition in list order. Reordering these
     * steps changes the order in which visitors see nodes.
     */
    public void traverse(GerritWorkflow.SubmitRule aBean, Visitor aVisitor) {
        if (aBean.getChangeDetailFilter()!= null) {
            aBean.getChangeDetailFilter().accept(aVisitor);
        }
        if (aBean.getCommitDetailFilter()!= null) {
            aBean.getCommitDetailFilter().accept(aVisitor);
        }
        if (aBean.getCommitStatsFilter()!= null) {
            aBean.getCommitStatsFilter().accept(aVisitor);
        }
        if (aBean.getUserFilter()!= null) {
            aBean.getUserFilter().accept(aVisitor);
        }
        for (GerritWorkflow.SubmitRule.VotingCondition b: aBean.getVotingCondition()) {
            b.accept(aVisitor);
        }
    }


    /**
     * This and the other filter overloads walk nothing below the node.
     */
    public void traverse(GerritWorkflow.SubmitRule.ChangeDetailFilter aBean, Visitor aVisitor) {
    }


    public void traverse(GerritWorkflow.SubmitRule.CommitDetailFilter aBean, Visitor aVisitor) {
    }


    public void traverse(GerritWorkflow.SubmitRule.CommitStatsFilter aBean, Visitor aVisitor) {
    }


    public void traverse(GerritWorkflow.SubmitRule.UserFilter aBean, Visitor aVisitor) {
    }


    /**
     * Vote filters go in the order voter, author, counting, summing, range, committer, not the
     * order of the overloads in this class; a filter that is null is skipped.
     */
    public void traverse(GerritWorkflow.SubmitRule.VotingCondition aBean, Visitor aVisitor) {
        if (aBean.getVoteVoterFilter()!= null) {
            aBean.getVoteVoterFilter().accept(aVisitor);
        }
        if (aBean.getVoteAuthorFilter()!= null) {
            aBean.getVoteAuthorFilter().accept(aVisitor);
        }
        if (aBean.getVoteCountingFilter()!= null) {
            aBean.getVoteCountingFilter().accept(aVisitor);
        }
        if (aBean.getVoteSummingFilter()!= null) {
            aBean.getVoteSummingFilter().accept(aVisitor);
        }
        if (aBean.getVoteRangeFilter()!= null) {
            aBean.getVoteRangeFilter().accept(aVisitor);
        }
        if (aBean.getVoteCommitterFilter()!= null) {
            aBean.getVoteCommitterFilter().accept(aVisitor);
        }
    }


    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter aBean, Visitor aVisitor) {
    }


    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter aBean, Visitor aVisitor) {
    }


    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter aBean, Visitor aVisitor) {
    }


    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter aBean, Visitor aVisitor) {
    }


    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter aBean, Visitor aVisitor) {
    }


    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter aBean, Visitor aVisitor) {
    }

}
