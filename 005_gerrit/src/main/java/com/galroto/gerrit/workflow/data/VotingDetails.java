/*
 * Holds a patch set's votes together with its author, committer and owner, and evaluates one
 * voting condition in two stages. First the votes are narrowed to the condition's category and,
 * when one is given, its exact value. They are then handed to VotingFilter with the three accounts
 * for the user, range, count and sum checks. A null vote set is treated as no votes, so every
 * condition then fails VotingFilter's non-empty check.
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

    private final UserDTO owner;

    public ImmutableSet<VoteDTO> getVotes() {
        return votes;
    }

    public UserDTO getAuthor() {
        return patchSetInfo.getAuthor();
    }

    public UserDTO getCommitter() {
        return patchSetInfo.getCommitter();
    }

    public VotingDetails(PatchSetInfoDTO patchSetInfo, VotesSetDTO votesSet,
            UserDTO owner) {
        this.patchSetInfo = patchSetInfo;
        this.votes = votesSet == null ? ImmutableSet.<VoteDTO> of() : votesSet
                .getVotes();
        this.owner = owner;

    }

    @Override
    public String toString() {
        return "Votes List: " + votes.toString();
    }

    public boolean evaluate(GerritWorkflow.SubmitRule.VotingCondition votingCondition) {
        ImmutableSet<VoteDTO> actualVotes = ImmutableSet.copyOf(Sets.filter(
                getVotes(), getPredicate(votingCondition)));
        VotingFilter vf = new VotingFilter(actualVotes, getAuthor(),
                getCommitter(), getOwner());
        return vf.apply(votingCondition);
    }

    private UserDTO getOwner() {
        return owner;
    }

    private Predicate<VoteDTO> getPredicate(GerritWorkflow.SubmitRule.VotingCondition votingCondition) {
        // With no value configured every vote in the category passes; with value 1, only votes of
        // exactly +1 remain.
        Predicate<VoteDTO> predicate = votingCondition.getValue() == null ? Predicates.<VoteDTO> alwaysTrue()
                : new VotingValueCriteria(votingCondition.getValue());
        return Predicates.and(new VotingCategoryCriteria(
                votingCondition.getVotingCategory()), predicate);
    }

    private static class VotingCategoryCriteria implements Predicate<VoteDTO> {

        private final String category;

        public VotingCategoryCriteria(String category) {
            this.category = category;
        }

        @Override
        public boolean apply(VoteDTO input) {
            // Category names are compared without regard to case, so "code-review" selects votes
            // in "Code-Review".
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
            // The configured value is narrowed to short before it is compared with the vote's
            // value.
            return value.shortValue() == input.getValue();
        }

    }

}
