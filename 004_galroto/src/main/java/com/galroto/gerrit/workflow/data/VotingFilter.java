/*
 * Decides whether a set of votes meets one voting condition. apply turns each optional author,
 * committer, owner, voter and range sub-filter of the condition into a per-vote predicate, and
 * keeps only the votes that pass all of them. The result is true only if some votes remain and,
 * where the condition gives them, the count of kept votes and the sum of their values pass
 * FilterUtils.checkBoundary. The author, committer and owner given to the constructor are the
 * users the per-user predicates compare voter names against.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter;
import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter;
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
     * Used only by VoteUserCriteria, to report that a rule's user or a voter has no usable name.
     */
    private static Logger LOG = LoggerFactory.getLogger(VotingFilter.class);

    private ImmutableSet<VoteDTO> votes;
    private final UserDTO author;
    private final UserDTO committer;
    private final UserDTO owner;

    public VotingFilter(ImmutableSet<VoteDTO> votes, UserDTO author,
            UserDTO committer, UserDTO owner) {
        this.votes = votes;
        this.author = author;
        this.committer = committer;
        this.owner = owner;
    }

    /**
     * 
     * @param votingCondition
     * @return Returns true if there is any votes returned match with the given
     *         criteria else false.
     */
    public boolean apply(VotingCondition votingCondition) {
        Iterable<Predicate<VoteDTO>> criterias = getCriterias(votingCondition);
        // The checks below short-circuit: an empty filtered set returns false at once, before the
        // counting or summing filters are looked at, whatever bounds those filters give.
        ImmutableSet<VoteDTO> filtered = ImmutableSet.copyOf(Iterables.filter(
                votes, Predicates.and(criterias)));

        // 1. Check if any remaining rules exist.
        // 2. Apply counting.
        // 3. Apply summing.
        return anyRemainingRulesExists(filtered)
                && applyCounting(votingCondition.getVoteCountingFilter(),
                        filtered)
                && applySumming(votingCondition.getVoteSummingFilter(), filtered);
    }

    /**
     * Adds one predicate for each sub-filter the condition sets; a null sub-filter adds nothing. A
     * condition with no per-vote sub-filters therefore keeps all votes.
     */
    private Iterable<Predicate<VoteDTO>> getCriterias(
            VotingCondition votingCondition) {
        List<Predicate<VoteDTO>> predicates = Lists.newArrayList();
        VoteAuthorFilter authorFilter = votingCondition
                .getVoteAuthorFilter();
        if (authorFilter != null) {
            predicates.add(new VoteUserCriteria("Author", author, authorFilter
                    .isIgnoreAuthorVotes(), authorFilter
                    .isIgnoreNonAuthorVotes()));
        }

        VoteCommitterFilter committerFilter = votingCondition
                .getVoteCommitterFilter();
        if (committerFilter != null) {
            predicates.add(new VoteUserCriteria("Committer", committer,
                    committerFilter.isIgnoreCommitterVotes(), committerFilter
                            .isIgnoreNonCommitterVotes()));
        }

        VoteOwnerFilter ownerFilter = votingCondition.getVoteOwnerFilter();
        if (ownerFilter != null) {
            predicates.add(new VoteUserCriteria("Owner", owner, ownerFilter
                    .isIgnoreOwnerVotes(), ownerFilter.isIgnoreNonOwnerVotes()));
        }

        VoteVoterFilter voteVoterFilter = votingCondition.getVoteVoterFilter();
        if (voteVoterFilter != null) {
            predicates.add(new VoteVoterCriteria(voteVoterFilter));
        }

        VoteRangeFilter voteRangeFilter = votingCondition.getVoteRangeFilter();
        if (voteRangeFilter != null) {
            predicates.add(new VoteRangeCriteria(voteRangeFilter));
        }

        // Falls back to a predicate that is always true, so Predicates.and lets every vote through
        // when no sub-filter is set.
        if (predicates.isEmpty()) {
            predicates.add(Predicates.<VoteDTO> alwaysTrue());
        }

        return predicates;
    }

    private boolean anyRemainingRulesExists(ImmutableSet<VoteDTO> votes) {
        return !votes.isEmpty();
    }

    private boolean applyCounting(VoteCountingFilter voteCountingFilter,
            ImmutableSet<VoteDTO> votes) {
        if (voteCountingFilter == null) {
            return true;
        }

        // Passes the counting filter's minimum and maximum, and the number of kept votes, to
        // FilterUtils.checkBoundary.
        return FilterUtils.checkBoundary(voteCountingFilter.getMinCount(),
                voteCountingFilter.getMaxCount(), votes.size());
    }

    private boolean applySumming(VoteSummingFilter voteSummingFilter,
            ImmutableSet<VoteDTO> votes) {
        if (voteSummingFilter == null) {
            return true;
        }
        // Passes the summing filter's bounds and the sum of the kept vote values to
        // FilterUtils.checkBoundary.
        return FilterUtils.checkBoundary(voteSummingFilter.getMinSum(),
                voteSummingFilter.getMaxSum(), getSum(votes));
    }

    /**
     * Adds up the values of the votes; for votes of +2, +1 and -1 the sum is 2.
     */
    private Integer getSum(ImmutableSet<VoteDTO> votes) {
        int sum = 0;
        for (VoteDTO vote : votes) {
            sum += vote.getValue();
        }
        return sum;
    }

    /**
     * Filters votes by whether the voter is one given user (author, committer or owner). The label
     * names that user in log messages.
     */
    private static class VoteUserCriteria implements Predicate<VoteDTO> {
        private final String label;
        private final UserDTO user;
        private final Boolean ignoreUserCondition;
        private final Boolean ignoreNonUserCondition;

        private VoteUserCriteria(String label, UserDTO user,
                Boolean ignoreIdCondition, Boolean ignoreNonIdCondition) {
            this.label = label;
            this.user = user;
            this.ignoreUserCondition = ignoreIdCondition;
            this.ignoreNonUserCondition = ignoreNonIdCondition;
        }

        /**
         * A null flag counts as not set, so that rule is skipped.
         */
        private boolean isNotSetToTrue(Boolean val) {
            return val == null || !val;
        }

        @Override
        public boolean apply(VoteDTO input) {
            // The user flag is checked with useNon false and the non-user flag with useNon true. A
            // vote is kept only if both checks pass.
            return ignoreUserVotes(ignoreUserCondition, input.getVoter(), false)
                    && ignoreUserVotes(ignoreNonUserCondition,
                            input.getVoter(), true);
        }

        /**
         * If the flag is not set, the vote passes. Otherwise the vote passes when the voter's name
         * differs from the user's (useNon false), or when it equals the user's (useNon true).
         * Example: with the ignore-author flag set and author "alice", a vote by "bob" gives
         * !(false ^ false), which is true, so it is kept. A vote by "alice" gives !(false ^ true),
         * which is false, so it is dropped.
         */
        private boolean ignoreUserVotes(Boolean condition, UserDTO voter,
                Boolean useNon) {
            if (isNotSetToTrue(condition)) {
                return true;
            }
            // When a flag is set but the rule's user has no name, every vote fails this check.
            // apply then finds no votes left and returns false.
            if (isUnknownUser(user)) {
                LOG.warn(getMsg(useNon, label, label));
                return false;
            }
            if (isUnknownUser(voter)) {
                LOG.error(getMsg(useNon, "Voter", label));
                return false;
            }

            return !(useNon ^ voter.getName().equals(user.getName()));
        }

        /**
         * Builds the log text; for example, label "Owner" with isNon true names condition
         * CheckIgnoreNonOwnerVotes.
         */
        private String getMsg(boolean isNon, String user, String rulePart) {
            String non = isNon ? "Non" : "";
            return String
                    .format("There are either zero or more than one gerrit accounts associated with the %s's email address - Condition CheckIgnore%s%sVotes will not be satisfied.",
                            user, non, rulePart);
        }

        /**
         * A user counts as unknown when it is null or its name is null or empty.
         */
        private boolean isUnknownUser(UserDTO user) {
            return (user == null || Strings.isNullOrEmpty(user.getName()));
        }
    }

    /**
     * Keeps votes by voter name and voter group. An empty name list or an empty group list means
     * that part puts no limit on the vote.
     */
    private static class VoteVoterCriteria implements Predicate<VoteDTO> {
        private final List<String> voters;
        private final List<String> votersGroups;

        VoteVoterCriteria(VoteVoterFilter voteVoterFilter) {
            this.voters = voteVoterFilter.getVoter();
            this.votersGroups = voteVoterFilter.getVoterGroup();
        }

        @Override
        public boolean apply(VoteDTO input) {
            // Both parts must pass: the voter's name is in the list, and the voter is in at least
            // one listed group.
            return checkVoters(input.getVoter().getName())
                    && checkVotersGroup(input.getVoter().getGroups());
        }

        private boolean checkVoters(final String voterName) {
            return Iterables.isEmpty(voters)
                    || Iterables.any(voters,
                            Predicates.<String> equalTo(voterName));
        }

        /**
         * Passes when the listed groups and the voter's groups share at least one name.
         */
        private boolean checkVotersGroup(final ImmutableSet<String> groups) {
            return Iterables.isEmpty(votersGroups)
                    || !Sets.intersection(ImmutableSet.copyOf(votersGroups),
                            groups).isEmpty();
        }
    }

    private static class VoteRangeCriteria implements Predicate<VoteDTO> {
        private final Integer lowerRange;
        private final Integer upperRange;

        public VoteRangeCriteria(VoteRangeFilter vrf) {
            this.lowerRange = vrf.getLowerRange();
            this.upperRange = vrf.getUpperRange();
        }

        @Override
        public boolean apply(VoteDTO input) {
            // Widens the vote value to int, then checks it against the range filter's lower and
            // upper bounds.
            Integer value = (int) input.getValue();
            return FilterUtils.checkBoundary(lowerRange, upperRange, value);
        }
    }
}
