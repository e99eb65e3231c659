package com.galroto.gerrit.workflow.model;

/**
 * Bounds on the number of matching votes. -1 marks a bound that is not set.
 */
public class VoteCountingFilter {
	private int minCount = -1;
	private int maxCount = -1;

	public int getMinCount() {
		return minCount;
	}

	public void setMinCount(int minCount) {
		this.minCount = minCount;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	protected Object clone() throws CloneNotSupportedException {
		VoteCountingFilter voteCountingFilter = new VoteCountingFilter();
		voteCountingFilter.setMinCount(minCount);
		voteCountingFilter.setMaxCount(maxCount);
		return voteCountingFilter;
	}

}
