/*
 * Walks a GerritWorkflow tree by calling accept with the given visitor on each child of a node:
 * SubmitRules under the workflow, filters and VotingConditions under each rule, and vote filters
 * under each condition. It only hands children to accept. Whether a node is visited before its
 * children, and whether the walk goes deeper, depends on what each accept does with the visitor.
 * Leaf filter types have no children, so their traverse methods do nothing.
 */
package com.galroto.gerrit.jaxb;

public class DepthFirstTraverserImpl
    implements Traverser
{


    public DepthFirstTraverserImpl() {
        super();
    }

    /**
     * Rules are passed on in the order getSubmitRule returns them; an empty list passes on
     * nothing.
     */
    public void traverse(GerritWorkflow aBean, Visitor aVisitor) {
        for (GerritWorkflow.SubmitRule bean: aBean.getSubmitRule()) {
            bean.accept(aVisitor);
        }
    }

    /**
     * The single filters are optional and null when absent, so each one is checked before accept.
     * The order is change detail, commit detail, commit stats and user, then every VotingCondition
     * in list order. Reordering these lines changes the order in which visitors see the nodes.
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
        for (GerritWorkflow.SubmitRule.VotingCondition bean: aBean.getVotingCondition()) {
            bean.accept(aVisitor);
        }
    }

    /**
     * No child elements, so nothing is passed on.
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
     * Vote filters go in the order voter, author, counting, summing, range, committer, owner. This
     * differs from their order in Visitor, and any visitor that relies on sequence sees them in
     * this order.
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
        if (aBean.getVoteOwnerFilter()!= null) {
            aBean.getVoteOwnerFilter().accept(aVisitor);
        }
    }

    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter aBean, Visitor aVisitor) {
    }

    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter aBean, Visitor aVisitor) {
    }

    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter aBean, Visitor aVisitor) {
    }

    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter aBean, Visitor aVisitor) {
    }

    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter aBean, Visitor aVisitor) {
    }

    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter aBean, Visitor aVisitor) {
    }

    public void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter aBean, Visitor aVisitor) {
    }

}
