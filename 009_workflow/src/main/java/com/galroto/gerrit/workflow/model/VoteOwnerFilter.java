/*
 * Holds two flags, both false by default, for ignoring votes by the owner or by anyone who is not
 * the owner; clone copies both into a new instance.
 */
package com.galroto.gerrit.workflow.model;

public class VoteOwnerFilter {
	private boolean ignoreOwnerVotes;
	private boolean ignoreNonOwnerVotes;

	public boolean isIgnoreOwnerVotes() {
		return ignoreOwnerVotes;
	}

	public void setIgnoreOwnerVotes(boolean ignoreOwnerVotes) {
		this.ignoreOwnerVotes = ignoreOwnerVotes;
	}

	public boolean isIgnoreNonOwnerVotes() {
		return ignoreNonOwnerVotes;
	}

	public void setIgnoreNonOwnerVotes(boolean ignoreNonOwnerVotes) {
		this.ignoreNonOwnerVotes = ignoreNonOwnerVotes;
	}
	
	/**
	 * Never throws CloneNotSupportedException, since it builds the copy with new instead of
	 * calling super.clone.
	 */
	protected Object clone() throws CloneNotSupportedException {
		VoteOwnerFilter voteOwnerFilter = new VoteOwnerFilter();
		voteOwnerFilter.setIgnoreOwnerVotes(ignoreOwnerVotes);
		voteOwnerFilter.setIgnoreNonOwnerVotes(ignoreNonOwnerVotes);
		return voteOwnerFilter;
	}

}
