/*
 * Checks a voting condition against a set of votes that has already been narrowed by category.
 * apply builds one predicate for each optional filter the condition carries (author, committer,
 * voter and range) and keeps only the votes that pass all of them. The result must then be
 * non-empty, its size must lie within the counting bounds and its value sum within the summing
 * bounds; these three checks run in that order and stop at the first failure. The author and
 * committer given at construction are used only by the user criteria.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.galroto.gerrit.workflow.data.dto.VoteDTO;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VotingFilter {
  /**
   * Shared by the nested criteria classes, which log when a user cannot be identified.
   */
  private static Logger LOG = LoggerFactory.getLogger(VotingFilter.class);
  private ImmutableSet<VoteDTO> votes;
  private final UserDTO author;
  private final UserDTO committer;

  public VotingFilter(ImmutableSet<VoteDTO> votes, UserDTO author, UserDTO committer) {
    this.votes = votes;
    this.author = author;
    this.committer = committer;
  }

  public boolean apply(GerritWorkflow.SubmitRule.VotingCondition votingCondition) {
    Iterable<Predicate<VoteDTO>> criterias = getCriterias(votingCondition);
    // Predicates.and means a vote stays only if every criterion in the list accepts it.
    ImmutableSet<VoteDTO> filtered = ImmutableSet.copyOf(Iterables.filter(votes, Predicates.and(criterias)));
    // An empty result fails the condition before the counting filter is consulted, even when that
    // filter's minimum would allow zero votes.
    return anyRemainingRulesExists(filtered)
        && applyCounting(votingCondition.getVoteCountingFilter(), filtered)
        && applySumming(votingCondition.getVoteSummingFilter(), filtered);
  }

  private Iterable<Predicate<VoteDTO>> getCriterias(GerritWorkflow.SubmitRule.VotingCondition votingCondition) {
    List<Predicate<VoteDTO>> predicates = Lists.newArrayList();

    GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter authorFilter = votingCondition.getVoteAuthorFilter();
    if (authorFilter != null) {
      // The label appears only in the log messages that VoteUserCriteria writes.
      predicates.add(new VoteUserCriteria("Author", author, authorFilter.isIgnoreAuthorVotes(), authorFilter.isIgnoreNonAuthorVotes()));
    }

    GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter committerFilter = votingCondition.getVoteCommitterFilter();
    if (committerFilter != null) {
      predicates.add(new VoteUserCriteria("Committer", committer, committerFilter.isIgnoreCommitterVotes(), committerFilter.isIgnoreNonCommitterVotes()));

    }

    GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter voteVoterFilter = votingCondition.getVoteVoterFilter();
    if (voteVoterFilter != null) {
      predicates.add(new VoteVoterCriteria(voteVoterFilter));
    }

    GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter voteRangeFilter = votingCondition.getVoteRangeFilter();
    if (voteRangeFilter != null) {
      predicates.add(new VoteRangeCriteria(voteRangeFilter));
    }

    // With no filters configured, alwaysTrue keeps every vote.
    if (predicates.isEmpty()) {
      predicates.add(Predicates.<VoteDTO> alwaysTrue());
    }
    return predicates;
  }


  private boolean anyRemainingRulesExists(ImmutableSet<VoteDTO> votes) {
    return !votes.isEmpty();
  }

  private boolean applyCounting(GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter voteCountingFilter, ImmutableSet<VoteDTO> votes) {
    if (voteCountingFilter == null) {
      return true;
    }
    // The count is the number of votes that passed all the criteria, not the number of votes on
    // the patch set.
    return FilterUtils.checkBoundary(voteCountingFilter.getMinCount(), voteCountingFilter.getMaxCount(), Integer.valueOf(votes.size()));
  }

  private boolean applySumming(GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter voteSummingFilter, ImmutableSet<VoteDTO> votes) {
    if (voteSummingFilter == null) {
      return true;
    }
    return FilterUtils.checkBoundary(voteSummingFilter.getMinSum(), voteSummingFilter.getMaxSum(), getSum(votes));
  }

  /**
   * Adds the raw vote values, so votes of +2, +1 and -1 give a sum of 2.
   */
  private Integer getSum(ImmutableSet<VoteDTO> votes) {
    int sum = 0;
    for (VoteDTO vote : votes) {
      sum += vote.getValue();
    }
    return sum;
  }

  /**
   * Filters votes by whether they were cast by one user, the author or the committer. When
   * ignoreUserCondition is true, that user's own votes are dropped; when ignoreNonUserCondition is
   * true, everyone else's votes are dropped. When both are true, no vote passes. While either flag
   * is true and the user or the voter has no name, the vote is rejected and a message is logged.
   */
  private static class VoteUserCriteria implements Predicate<VoteDTO> {
    private final String label;
    private final UserDTO user;
    private final Boolean ignoreUserCondition;
    private final Boolean ignoreNonUserCondition;

    private VoteUserCriteria(String label, UserDTO user, Boolean ignoreIdCondition, Boolean ignoreNonIdCondition) {
      this.label = label;
      this.user = user;
      this.ignoreUserCondition = ignoreIdCondition;
      this.ignoreNonUserCondition = ignoreNonIdCondition;
    }

    /**
     * A null flag counts the same as false, so an absent setting never drops a vote.
     */
    private boolean isNotSetToTrue(Boolean id) {
      return id == null || !id;
    }

    @Override
    public boolean apply(VoteDTO input) {
      // The first call checks the ignore-own-votes flag and the second the ignore-others flag; a
      // vote must pass both.
      return ignoreUserVotes(ignoreUserCondition, input.getVoter(), false) && ignoreUserVotes(ignoreNonUserCondition, input.getVoter(), true);
    }

    /**
     * Example: with useNon false and a voter whose name equals the user's, true XOR true gives
     * false, so the vote is dropped; a different voter gives true XOR false, so the vote is kept.
     */
    private boolean ignoreUserVotes(Boolean condition, UserDTO voter, Boolean useNon) {
      if (isNotSetToTrue(condition)) {
        return true;
      }

      // If the author or committer has no name, the flag cannot be applied, so the vote is
      // rejected rather than kept.
      if (isUnknownUser(user)) {
        LOG.warn(getMsg(useNon, label, label));
        return false;
      }

      if (isUnknownUser(voter)) {
        LOG.error(getMsg(useNon, "Voter", label));
        return false;
      }
      // keeps votes of other users, or with useNon only the user's own votes
      return !useNon ^ (voter.getName().equals(user.getName()));
    }

    /**
     * For example, isNon true, user "Voter" and rulePart "Author" name the condition
     * CheckIgnoreNonAuthorVotes in the message.
     */
    private String getMsg(boolean isNon, String user, String rulePart) {
      String non = isNon ? "Non" : "";
      return String.format("There are either zero or more than one gerrit accounts associated with the %s's email address - Condition CheckIgnore%s%sVotes will not be satisfied.", user, non, rulePart);
    }

    private boolean isUnknownUser(UserDTO user) {
      return user == null || Strings.isNullOrEmpty(user.getName());
    }
  }

  /**
   * Keeps a vote only if its voter is in the configured name list and belongs to at least one
   * configured group. An empty list skips that check, so with both lists empty every vote passes.
   */
  private static class VoteVoterCriteria implements Predicate<VoteDTO> {
    private final List<String> voters;
    private final List<String> votersGroups;

    VoteVoterCriteria(GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter voteVoterFilter) {
      this.voters = voteVoterFilter.getVoter();
      this.votersGroups = voteVoterFilter.getVoterGroup();
    }

    @Override
    public boolean apply(VoteDTO input) {
      return checkVoters(input.getVoter().getName()) && checkVotersGroup(input.getVoter().getGroups());
    }

    private boolean checkVoters(String voterName) {
      return Iterables.isEmpty(voters) || Iterables.any(voters, Predicates.equalTo(voterName));
    }

    private boolean checkVotersGroup(ImmutableSet<String> groups) {
      // The configured groups are copied into a set so that Sets.intersection can test for any
      // shared group.
      return Iterables.isEmpty(votersGroups) || !Sets.intersection(ImmutableSet.copyOf(votersGroups), groups).isEmpty();
    }
  }

  /**
   * Keeps votes whose value lies within the configured lower and upper range, as judged by
   * FilterUtils.checkBoundary.
   */
  private static class VoteRangeCriteria implements Predicate<VoteDTO> {
    private final Integer lowerRange;
    private final Integer upperRange;

    public VoteRangeCriteria(GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter vrf) {
      this.lowerRange = vrf.getLowerRange();
      this.upperRange = vrf.getUpperRange();
    }

    @Override
    public boolean apply(VoteDTO input) {
      // The vote value is widened to int and boxed so that it can be compared with the Integer
      // bounds.
      Integer value = (int) input.getValue();
      return FilterUtils.checkBoundary(lowerRange, upperRange, value);
    }
  }

}
