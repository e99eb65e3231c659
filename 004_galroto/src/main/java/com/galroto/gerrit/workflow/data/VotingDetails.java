/*
 * Decides whether a patch set's votes satisfy one voting condition. evaluate keeps the votes whose
 * category matches the condition's category and, if the condition gives a value, whose value
 * matches it too. It then passes the kept votes to VotingFilter, together with the patch set's
 * author and committer and the owner, and returns that filter's answer.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.jaxb.GerritWorkflow.SubmitRule.VotingCondition;
import com.galroto.gerrit.workflow.data.dto.PatchSetInfoDTO;
import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.galroto.gerrit.workflow.data.dto.VoteDTO;
import com.galroto.gerrit.workflow.data.dto.VotesSetDTO;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

public class VotingDetails {

    /**
     * Never null after construction: when no votes set is given, this is an empty set.
     */
    private ImmutableSet<VoteDTO> votes;
    private final PatchSetInfoDTO patchSetInfo;
    private final UserDTO owner;

    /**
     * @return the votes
     */
    public ImmutableSet<VoteDTO> getVotes() {
        return votes;
    }

    public UserDTO getAuthor() {
        return patchSetInfo.getAuthor();
    }

    public UserDTO getCommitter() {
        return patchSetInfo.getCommitter();
    }

    /**
     * Builds details with no votes and a null owner. Every evaluate then hands VotingFilter an
     * empty set, so it returns false.
     */
    public VotingDetails(PatchSetInfoDTO patchSetInfo) {
        this(patchSetInfo, null, null);
    }

    public VotingDetails(PatchSetInfoDTO patchSetInfo, VotesSetDTO votesSet, UserDTO owner) {
        this.patchSetInfo = patchSetInfo;
        this.votes = (votesSet == null) ? ImmutableSet.<VoteDTO> of() : votesSet.getVotes();
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "Votes List: " + votes.toString();
    }

    /**
     * Copies the category/value matches into an immutable set, because VotingFilter takes an
     * ImmutableSet.
     */
    public boolean evaluate(VotingCondition votingCondition) {
        ImmutableSet<VoteDTO> actualVotes = ImmutableSet.copyOf(Sets.filter(getVotes(),
                getPredicate(votingCondition)));
        return new VotingFilter(actualVotes, getAuthor(), getCommitter(), owner).apply(votingCondition);
    }

    private Predicate<VoteDTO> getPredicate(VotingCondition votingCondition) {
        // A null condition value means any vote value passes; only the category is checked then.
        Predicate<VoteDTO> predicate = votingCondition.getValue() == null ? Predicates.<VoteDTO> alwaysTrue()
                : new VotingValueCriteria(votingCondition.getValue());
        return Predicates.<VoteDTO> and(new VotingCategoryCriteria(votingCondition.getVotingCategory()),
                predicate);
    }

    private static class VotingCategoryCriteria implements Predicate<VoteDTO> {
        private final String category;

        public VotingCategoryCriteria(String category) {
            this.category = category;
        }

        @Override
        public boolean apply(VoteDTO input) {
            // Category names match without regard to case, so "code-review" matches "Code-Review".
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
            // The condition's Integer is narrowed to short before the compare, so a condition
            // value of 2 matches a vote of 2.
            return value.shortValue() == input.getValue();
        }
    }
}
