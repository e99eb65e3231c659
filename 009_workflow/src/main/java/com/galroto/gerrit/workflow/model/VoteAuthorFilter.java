/*
 * Holds two flags, both false by default, for ignoring votes by the author or by anyone who is not
 * the author; clone copies both into a new instance.
 */
package com.galroto.gerrit.workflow.model;

public class VoteAuthorFilter {
	private boolean ignoreAuthorVotes;
	private boolean ignoreNonAuthorVotes;

	public boolean isIgnoreAuthorVotes() {
		return ignoreAuthorVotes;
	}

	public void setIgnoreAuthorVotes(boolean ignoreAuthorVotes) {
		this.ignoreAuthorVotes = ignoreAuthorVotes;
	}

	public boolean isIgnoreNonAuthorVotes() {
		return ignoreNonAuthorVotes;
	}

	public void setIgnoreNonAuthorVotes(boolean ignoreNonAuthorVotes) {
		this.ignoreNonAuthorVotes = ignoreNonAuthorVotes;
	}
	
	/**
	 * Never throws CloneNotSupportedException, since it builds the copy with new instead of
	 * calling super.clone.
	 */
	protected Object clone() throws CloneNotSupportedException {
		VoteAuthorFilter voteAuthorFilter = new VoteAuthorFilter();
		voteAuthorFilter.setIgnoreAuthorVotes(ignoreAuthorVotes);
		voteAuthorFilter.setIgnoreNonAuthorVotes(ignoreNonAuthorVotes);
		return voteAuthorFilter;
	}

}
