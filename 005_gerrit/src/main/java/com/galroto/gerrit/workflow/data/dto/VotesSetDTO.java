/*
 * Wraps an immutable set of votes; getVotes hands back ImmutableSet.copyOf, which throws on the
 * null set that the protected constructor leaves.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.common.collect.ImmutableSet;

public class VotesSetDTO {
	protected ImmutableSet<VoteDTO> votes;

	public VotesSetDTO(ImmutableSet<VoteDTO> votes) {
		this.votes = votes;
	}

	protected VotesSetDTO() {
		this(null);
	}

	public ImmutableSet<VoteDTO> getVotes() {
		return ImmutableSet.copyOf(votes);
	}
}
