/*
 * Declares one traverse overload per GerritWorkflow node type, each taking the node and a Visitor;
 * an implementation such as DepthFirstTraverserImpl decides which children are walked and in what
 * order.
 */
package com.galroto.gerrit.jaxb;

public interface Traverser {

    /**
     * The compiler picks an overload from the static type of aBean, so each new node type needs
     * its own overload here and in every implementing class.
     */
    void traverse(GerritWorkflow aBean, Visitor v);


    void traverse(GerritWorkflow.SubmitRule aBean, Visitor v);


    void traverse(GerritWorkflow.SubmitRule.ChangeDetailFilter aBean, Visitor v);


    void traverse(GerritWorkflow.SubmitRule.CommitDetailFilter aBean, Visitor v);


    void traverse(GerritWorkflow.SubmitRule.CommitStatsFilter aBean, Visitor v);


    void traverse(GerritWorkflow.SubmitRule.UserFilter aBean, Visitor v);


    void traverse(GerritWorkflow.SubmitRule.VotingCondition aBean, Visitor v);


    void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter aBean, Visitor v);


    void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter aBean, Visitor v);


    void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter aBean, Visitor v);


    void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter aBean, Visitor v);


    void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter aBean, Visitor v);


    void traverse(GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter aBean, Visitor v);

}
