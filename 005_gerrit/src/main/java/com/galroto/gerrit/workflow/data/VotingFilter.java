/*
 * Decides whether a set of votes, already narrowed to one category, satisfies a voting condition.
 * Each sub-filter present in the condition becomes a vote predicate. The votes that pass all of
 * them must be non-empty, and their count and value sum must then lie within the optional bounds.
 * The user predicates compare each voter with the author, committer or owner passed in at
 * construction, and they log when an account is missing or has no name.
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
	 * The order of the checks matters: an empty remaining set fails before the count check, so
	 * even a count filter with min 0 cannot accept zero votes. For example, if votes +2, +1 and -1
	 * all pass the predicates, a max count of 2 fails (3 votes), while a sum filter of min 2 alone
	 * passes (sum 2).
	 */
	public boolean apply(GerritWorkflow.SubmitRule.VotingCondition votingCondition) {
		Iterable<Predicate<VoteDTO>> criterias = getCriterias(votingCondition);
	    ImmutableSet<VoteDTO> filtered = ImmutableSet.copyOf(Iterables.filter(
                votes, Predicates.and(criterias)));
		return anyRemainingRulesExists(filtered)
				&& applyCounting(votingCondition.getVoteCountingFilter(), filtered)
				&& applySumming(votingCondition.getVoteSummingFilter(), filtered);
	}

    /**
     * Builds one predicate for each sub-filter that is present, and absent sub-filters add
     * nothing. When none are present, an always-true predicate is added so that every vote passes
     * the combined filter.
     */
    private Iterable<Predicate<VoteDTO>> getCriterias(GerritWorkflow.SubmitRule.VotingCondition votingCondition) {
        List<Predicate<VoteDTO>> predicates = Lists.newArrayList();
	    GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter authorFilter = votingCondition.getVoteAuthorFilter();
	    if (authorFilter != null) {
	        predicates.add(new VoteUserCriteria("Author", author,
	                authorFilter.isIgnoreAuthorVotes(), authorFilter
	                        .isIgnoreNonAuthorVotes()));
	    }
        GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter committerFilter = votingCondition.getVoteCommitterFilter();
        if (committerFilter != null) {
            predicates.add(new VoteUserCriteria("Committer", committer,
                    committerFilter.isIgnoreCommitterVotes(), committerFilter
                            .isIgnoreNonCommitterVotes()));
        }
        GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter ownerFilter = votingCondition.getVoteOwnerFilter();
        if (ownerFilter != null) {
            predicates.add(new VoteUserCriteria("Owner", owner,
                    ownerFilter.isIgnoreOwnerVotes(), ownerFilter
                            .isIgnoreNonOwnerVotes()));
        }
        GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter voteVoterFilter = votingCondition.getVoteVoterFilter();
        if (voteVoterFilter != null) {
            predicates.add(new VoteVoterCriteria(voteVoterFilter));
        }
        GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter voteRangeFilter = votingCondition.getVoteRangeFilter();
        if (voteRangeFilter != null) {
            predicates.add(new VoteRangeCriteria(voteRangeFilter));
        }
        if (predicates.isEmpty()) {
            predicates.add(Predicates.<VoteDTO> alwaysTrue());
        }
        return predicates;
    }

	private boolean anyRemainingRulesExists(ImmutableSet<VoteDTO> votes) {
		return !votes.isEmpty();
	}

    private boolean applyCounting(GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter voteCountingFilter,
            ImmutableSet<VoteDTO> votes) {
        if (voteCountingFilter == null)
            return true;
        // Counts the votes that survived the predicates, with inclusive bounds and a null bound
        // meaning open.
        return FilterUtils.checkBoundary(voteCountingFilter.getMinCount(),
                voteCountingFilter.getMaxCount(), Integer.valueOf(votes.size()));
    }

	private boolean applySumming(GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter voteSummingFilter,
			ImmutableSet<VoteDTO> votes) {
		if (voteSummingFilter == null)
			return true;
		        return FilterUtils.checkBoundary(voteSummingFilter.getMinSum(), voteSummingFilter.getMaxSum(),
		                getSum(votes));
	}

	/**
	 * Adds the raw vote values, so opposing votes cancel: +2 and -1 sum to 1.
	 */
	private Integer getSum(ImmutableSet<VoteDTO> votes) {
		int sum = 0;
		for (VoteDTO vote : votes) {
			sum += vote.getValue();
		}
		return sum;
	}

	/**
	 * Keeps or drops a vote depending on whether its voter is a given account, labelled Author,
	 * Committer or Owner for log messages. The two flags are checked independently, and both must
	 * pass.
	 */
	private static class VoteUserCriteria implements Predicate<VoteDTO> {

		private final String label;

		private final UserDTO user;

		private final Boolean ignoreUserCondition;

		private final Boolean ignoreNonUserCondition;

		/**
		 * 
		 * @param label
		 *            description of the user
		 */
		private VoteUserCriteria(String label, UserDTO user,
				Boolean ignoreIdCondition, Boolean ignoreNonIdCondition) {
			super();
			this.label = label;
			this.user = user;
			this.ignoreUserCondition = ignoreIdCondition;
			this.ignoreNonUserCondition = ignoreNonIdCondition;
		}

		private boolean isNotSetToTrue(Boolean val) {
			return val == null || !val;
		}

		@Override
		public boolean apply(VoteDTO input) {

			return ignoreUserVotes(ignoreUserCondition, input.getVoter(), false)
					&& ignoreUserVotes(ignoreNonUserCondition,
							input.getVoter(), true);
		}

		/**
		 * Check to see if the vote matches the criteria. Contains Logging
		 * 
		 * @param condition
		 *            if false, vote will pass (no filtering). Otherwise, match
		 *            criteria
		 * @param voter
		 *            the user that cast the vote
		 * @param useNon
		 *            use not equal, default is equal.
		 * @return true if vote passes criteria, otherwise false.
		 */
		private boolean ignoreUserVotes(Boolean condition, UserDTO voter,
				Boolean useNon) {
			if (isNotSetToTrue(condition)) {
				return true;
			}
			// If the compared account is missing or has no name, a set flag drops every vote and
			// logs a warning. A voter with no name is logged as an error and its vote is dropped.
			if (isUnknownUser(user)) {
			    LOG.warn(getMsg(useNon, label, label));
				return false;
			}
			if (isUnknownUser(voter)) {
			    LOG.error(getMsg(useNon, "Voter", label));
				return false;
			}
			// For the ignore flag (useNon false), a vote survives only when its voter differs from
			// the account: with author bob, a vote by bob gives true ^ true and is dropped. For
			// the non-user flag, only that account's votes survive.
			return (!useNon) ^ voter.getName().equals(user.getName());
		}

		/**
		 * Names the rule part in the message; for example, useNon true with label Owner yields
		 * CheckIgnoreNonOwnerVotes.
		 */
		private String getMsg(boolean isNon, String user, String rulePart) {
			String non = isNon ? "Non" : "";
			return String.format(
					"There are either zero or more than one gerrit accounts associated with the %s's email address - Condition CheckIgnore%s%sVotes will not be satisfied.",
					user, non, rulePart);
		}

		private boolean isUnknownUser(UserDTO user) {
			return user == null || Strings.isNullOrEmpty(user.getName());
		}
	}

	/**
	 * Accepts a vote when its voter's name is in the voter list and the voter shares at least one
	 * group with the group list. An empty list skips its check, and when both lists are set, both
	 * checks must hold.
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
			return checkVoters(input.getVoter().getName())
					&& checkVotersGroup(input.getVoter().getGroups());
		}

		private boolean checkVoters(String voterName) {
			return Iterables.isEmpty(voters)
					|| Iterables.any(voters, Predicates.equalTo(voterName));
		}

		private boolean checkVotersGroup(ImmutableSet<String> groups) {
	        return Iterables.isEmpty(votersGroups) ||
	               ! (Sets.intersection(ImmutableSet.copyOf(votersGroups), groups).isEmpty());
		}

	}

    /**
     * Keeps votes whose value, widened to int, lies within the inclusive range, and a null bound
     * leaves that side open. With lower -1 and upper 1, a +2 vote is excluded.
     */
    private static class VoteRangeCriteria implements Predicate<VoteDTO> {
        private final Integer lowerRange;
        private final Integer upperRange;

        public VoteRangeCriteria(final GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter vrf) {
            this.lowerRange = vrf.getLowerRange();
            this.upperRange = vrf.getUpperRange();
        }

        @Override
        public boolean apply(final VoteDTO input) {
            final Integer value = (int)input.getValue();
            return FilterUtils.checkBoundary(lowerRange, upperRange, value);
        }

    }
}
