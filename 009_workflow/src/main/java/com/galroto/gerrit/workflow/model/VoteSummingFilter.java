package com.galroto.gerrit.workflow.model;

/**
 * Bounds on the sum of matching votes. VotingCondition.VALUE_NONE marks a bound that is not set.
 */
public class VoteSummingFilter {
	private int minSum = VotingCondition.VALUE_NONE;
	private int maxSum = VotingCondition.VALUE_NONE;

	public int getMinSum() {
		return minSum;
	}

	public void setMinSum(int minSum) {
		this.minSum = minSum;
	}

	public int getMaxSum() {
		return maxSum;
	}

	public void setMaxSum(int maxSum) {
		this.maxSum = maxSum;
	}

	protected Object clone() throws CloneNotSupportedException {
		VoteSummingFilter voteSummingFilter = new VoteSummingFilter();
		voteSummingFilter.setMinSum(minSum);
		voteSummingFilter.setMaxSum(maxSum);
		return voteSummingFilter;
	}

}
