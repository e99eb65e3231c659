/*
 * One user's score in one voting category, with a text form for logging and a total ordering for
 * sorted collections.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;

/**
 * Data Transport Object of a Gerrit vote.
 */
public class VoteDTO implements Comparable<VoteDTO>  {

	private final UserDTO voter;
	private final short value;
	private final String category;

	public VoteDTO(UserDTO voter, short value, String category) {
		this.voter = voter;
		this.value = value;
		this.category = category;
	}

	public short getValue() {
		return value;
	}

	public UserDTO getVoter() {
		return voter;
	}

	public String getCategory() {
		return category;
	}

	@Override
	public String toString() {
		// Calls getVoter().getName() and getGroups(), so the voter must be non-null.
		return MoreObjects.toStringHelper(getClass()).add("Voter", getVoter().getName())
				.add("Category", getCategory()).add("Value", getValue()).add("Groups", getVoter().getGroups())
				.toString();
	}

	/** Orders by voter hash code, then value, then category. **/
	@Override
	public int compareTo(VoteDTO v) {
		// UserDTO does not override hashCode, so voters compare by identity hash; the same user
		// held in two instances sorts as two voters, and ties then fall to value and category.
		return ComparisonChain.start().compare(voter.hashCode(), v.voter.hashCode()).compare(value, v.value)
				.compare(category, v.category).result();
	}

}
