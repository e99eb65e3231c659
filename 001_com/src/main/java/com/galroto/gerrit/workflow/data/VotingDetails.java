/*
 * Decides whether the votes on a patch set meet one voting condition from the workflow
 * configuration. The constructor takes the patch set's author and committer source and its vote
 * set. evaluate first keeps only votes whose category matches the condition, ignoring case, and,
 * when the condition gives a value, only votes with exactly that value. It then passes those
 * votes, with the author and committer, to VotingFilter for the user, voter, range, count and sum
 * checks.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.data.dto.PatchSetInfoDTO;
import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.galroto.gerrit.workflow.data.dto.VoteDTO;
import com.galroto.gerrit.workflow.data.dto.VotesSetDTO;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

public class VotingDetails {
  private ImmutableSet<VoteDTO> votes;
  private final PatchSetInfoDTO patchSetInfo;

  public ImmutableSet<VoteDTO> getVotes() {
    return votes;
  }

  public UserDTO getAuthor() {
    return patchSetInfo.getAuthor();
  }

  public UserDTO getCommitter() {
    return patchSetInfo.getCommitter();
  }

  public VotingDetails(PatchSetInfoDTO patchSetInfo, VotesSetDTO votesSet) {
    this.patchSetInfo = patchSetInfo;
    // A null vote set becomes an empty set, and an empty set makes evaluate return false, because
    // VotingFilter rejects a condition once no votes remain.
    this.votes = (votesSet == null) ? ImmutableSet.<VoteDTO> of() : votesSet.getVotes();
  }

  @Override
  public String toString() {
    return "Votes List: " + this.votes.toString();
  }

  public boolean evaluate(GerritWorkflow.SubmitRule.VotingCondition votingCondition) {
    // Sets.filter returns a lazy view, so copyOf runs both predicates once and gives VotingFilter
    // a fixed set.
    ImmutableSet<VoteDTO> actualVotes = ImmutableSet.copyOf(Sets.filter(getVotes(), getPredicate(votingCondition)));
    return new VotingFilter(actualVotes, getAuthor(), getCommitter()).apply(votingCondition);
  }

  private Predicate<VoteDTO> getPredicate(GerritWorkflow.SubmitRule.VotingCondition votingCondition) {
    Predicate<VoteDTO> predicate;
    // With no value, only the category decides; with value 2, a category's +1 votes are dropped
    // and only its +2 votes go on.
    if (votingCondition.getValue() == null) {
      predicate = Predicates.alwaysTrue();
    } else {
      predicate = new VotingValueCriteria(votingCondition.getValue());
    }
    return Predicates.and(new VotingCategoryCriteria(votingCondition.getVotingCategory()), predicate);
  }

  private static class VotingCategoryCriteria implements Predicate<VoteDTO> {
    private final String category;

    public VotingCategoryCriteria(String category) {
      this.category = category;
    }

    @Override
    public boolean apply(VoteDTO input) {
      return category.equalsIgnoreCase(input.getCategory());
    }
  }

  private static class VotingValueCriteria implements Predicate<VoteDTO> {
    private final Integer value;

    public VotingValueCriteria(Integer value) {
      this.value = value;
    }

    @Override
    public boolean apply(VoteDTO input) {
      // The configured Integer is narrowed to short before the comparison, so a configured 2
      // matches a vote whose value is 2.
      return value.shortValue() == input.getValue();
    }
  }
}
