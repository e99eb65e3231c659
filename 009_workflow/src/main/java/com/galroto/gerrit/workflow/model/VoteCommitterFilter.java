/*
 * Holds two flags, both false by default, for ignoring votes by the committer or by anyone who is
 * not the committer; clone copies both flags into a new instance.
 */
package com.galroto.gerrit.workflow.model;

public class VoteCommitterFilter {
	private boolean ignoreCommitterVotes;
	private boolean ignoreNonCommitterVotes;

	public boolean isIgnoreCommitterVotes() {
		return ignoreCommitterVotes;
	}

	public void setIgnoreCommitterVotes(boolean ignoreCommitterVotes) {
		this.ignoreCommitterVotes = ignoreCommitterVotes;
	}

	public boolean isIgnoreNonCommitterVotes() {
		return ignoreNonCommitterVotes;
	}

	public void setIgnoreNonCommitterVotes(boolean ignoreNonCommitterVotes) {
		this.ignoreNonCommitterVotes = ignoreNonCommitterVotes;
	}
	
	/**
	 * Never throws CloneNotSupportedException, since it builds the copy with new instead of
	 * calling super.clone.
	 */
	protected Object clone() throws CloneNotSupportedException {
		VoteCommitterFilter voteCommitterFilter = new VoteCommitterFilter();
		voteCommitterFilter.setIgnoreCommitterVotes(ignoreCommitterVotes);
		voteCommitterFilter.setIgnoreNonCommitterVotes(ignoreNonCommitterVotes);
		return voteCommitterFilter;
	}
}
