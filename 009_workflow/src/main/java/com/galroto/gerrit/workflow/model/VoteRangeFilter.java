package com.galroto.gerrit.workflow.model;

/**
 * Range of vote values taken into account. VotingCondition.VALUE_NONE marks an end that is not set.
 */
public class VoteRangeFilter {
	private int lowerRange = VotingCondition.VALUE_NONE;
	private int upperRange = VotingCondition.VALUE_NONE;

	public int getLowerRange() {
		return lowerRange;
	}

	public void setLowerRange(int lowerRange) {
		this.lowerRange = lowerRange;
	}

	public int getUpperRange() {
		return upperRange;
	}

	public void setUpperRange(int upperRange) {
		this.upperRange = upperRange;
	}

	protected Object clone() throws CloneNotSupportedException {
		VoteRangeFilter voteRangeFilter = new VoteRangeFilter();
		voteRangeFilter.setLowerRange(lowerRange);
		voteRangeFilter.setUpperRange(upperRange);
		return voteRangeFilter;
	}

}
