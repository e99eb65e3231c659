/*
 * Describes one voting requirement: a category name, a required value that stays VALUE_NONE until
 * set, and seven optional filters that narrow which votes are considered. A filter that is not
 * used is null. hasFilters reports whether any filter is present, getFiltersAsString renders the
 * present ones as one comma-separated summary, and clone builds a copy by cloning each non-null
 * filter.
 */
package com.galroto.gerrit.workflow.model;

import com.galroto.gerrit.workflow.editors.WorkflowEditorInput;
import com.galroto.gerrit.workflow.wizards.GerritWorkflowGroupSelectionWizardMainPage;

public class VotingCondition {

    private String votingCategory;
    /**
     * Starts at VALUE_NONE, so a new condition reads as having no required value until setValue is
     * called.
     */
    private int value = VALUE_NONE;
    private VoteVoterFilter voteVoterFilter;
    private VoteAuthorFilter voteAuthorFilter;
    private VoteCommitterFilter voteCommitterFilter;
    private VoteOwnerFilter voteOwnerFilter;
    private VoteCountingFilter voteCountingFilter;
    private VoteSummingFilter voteSummingFilter;
    private VoteRangeFilter voteRangeFilter;

    public static final String VOTING_CATEGORY_CODE_REVIEW = "Code-Review";
    public static final String VOTING_CATEGORY_VERIFIED = "Verified";
    public static final String VRIF = "VRIF";
    public static final String CRVW = "CRVW";
    /**
     * Sentinel meaning "no value", used for this condition's value, the summing filter's bounds
     * and the range filter's ends; the counting filter uses -1 instead.
     */
    public static final int VALUE_NONE = -999;

    public VotingCondition() {
    }

    public String getVotingCategory() {
	return votingCategory;
    }

    public void setVotingCategory(String votingCategory) {
	this.votingCategory = votingCategory;
    }

    public int getValue() {
	return value;
    }

    public void setValue(int value) {
	this.value = value;
    }

    public VoteVoterFilter getVoteVoterFilter() {
	return voteVoterFilter;
    }

    public void setVoteVoterFilter(VoteVoterFilter voteVoterFilter) {
	this.voteVoterFilter = voteVoterFilter;
    }

    public VoteAuthorFilter getVoteAuthorFilter() {
	return voteAuthorFilter;
    }

    public void setVoteAuthorFilter(VoteAuthorFilter voteAuthorFilter) {
	this.voteAuthorFilter = voteAuthorFilter;
    }

    public VoteCommitterFilter getVoteCommitterFilter() {
	return voteCommitterFilter;
    }

    public void setVoteCommitterFilter(VoteCommitterFilter voteCommitterFilter) {
	this.voteCommitterFilter = voteCommitterFilter;
    }

    public VoteOwnerFilter getVoteOwnerFilter() {
	return voteOwnerFilter;
    }

    public void setVoteOwnerFilter(VoteOwnerFilter voteOwnerFilter) {
	this.voteOwnerFilter = voteOwnerFilter;
    }

    public VoteCountingFilter getVoteCountingFilter() {
	return voteCountingFilter;
    }

    public void setVoteCountingFilter(VoteCountingFilter voteCountingFilter) {
	this.voteCountingFilter = voteCountingFilter;
    }

    public VoteSummingFilter getVoteSummingFilter() {
	return voteSummingFilter;
    }

    public void setVoteSummingFilter(VoteSummingFilter voteSummingFilter) {
	this.voteSummingFilter = voteSummingFilter;
    }

    public VoteRangeFilter getVoteRangeFilter() {
	return voteRangeFilter;
    }

    public void setVoteRangeFilter(VoteRangeFilter voteRangeFilter) {
	this.voteRangeFilter = voteRangeFilter;
    }

    /**
     * Only null references are checked, so a filter object that exists but holds nothing, such as
     * a VoteVoterFilter with two empty lists, still makes this return true.
     */
    public boolean hasFilters() {
	if (voteVoterFilter == null && voteAuthorFilter == null
		&& voteCommitterFilter == null && voteOwnerFilter == null
		&& voteCountingFilter == null && voteSummingFilter == null
		&& voteRangeFilter == null) {
	    return false;
	}
	return true;
    }

    /**
     * Builds the summary in a fixed order: voters, voter groups, author, committer, owner,
     * counting, summing, then range. Each part gets a leading comma only when the buffer already
     * holds something, so the result never starts with one. For example, voters [x, y], minCount 2
     * and a range with lower 1 and upper VALUE_NONE give "voters=x,y,minCount=2,voteRange=1:NONE".
     * An empty result means no filter produced output.
     */
    public String getFiltersAsString(WorkflowEditorInput editorInput) {
	StringBuffer sb = new StringBuffer();
	if (voteVoterFilter != null) {
	    // A null or empty voter list adds nothing; items within a list are joined with the same
	    // comma that separates parts.
	    if (voteVoterFilter.getVoters() != null
		    && voteVoterFilter.getVoters().size() > 0) {
		sb.append("voters=");
		boolean firstVoter = true;
		for (String voter : voteVoterFilter.getVoters()) {
		    if (!firstVoter) {
			sb.append(",");
		    }
		    sb.append(voter);
		    firstVoter = false;
		}
	    }
	    if (voteVoterFilter.getVoterGroups() != null
		    && voteVoterFilter.getVoterGroups().size() > 0) {
		if (sb.length() > 0) {
		    sb.append(",");
		}
		sb.append("voterGroups=");
		boolean firstVoterGroup = true;
		for (String voterGroup : voteVoterFilter.getVoterGroups()) {
		    if (!firstVoterGroup) {
			sb.append(",");
		    }
		    // Group ids are passed with editorInput to getFriendlyName rather than written raw, so
		    // the text shown depends on what that lookup returns for the id.
		    sb.append(GerritWorkflowGroupSelectionWizardMainPage
			    .getFriendlyName(voterGroup, editorInput));
		    firstVoterGroup = false;
		}
	    }
	}
	if (voteAuthorFilter != null) {
	    if (voteAuthorFilter.isIgnoreAuthorVotes()) {
		if (sb.length() > 0) {
		    sb.append(",");
		}
		sb.append("ignoreAuthorVotes");
	    }
	    if (voteAuthorFilter.isIgnoreNonAuthorVotes()) {
		if (sb.length() > 0) {
		    sb.append(",");
		}
		sb.append("ignoreNonAuthorVotes");
	    }
	}
	if (voteCommitterFilter != null) {
	    if (voteCommitterFilter.isIgnoreCommitterVotes()) {
		if (sb.length() > 0) {
		    sb.append(",");
		}
		sb.append("ignoreCommitterVotes");
	    }
	    if (voteCommitterFilter.isIgnoreNonCommitterVotes()) {
		if (sb.length() > 0) {
		    sb.append(",");
		}
		sb.append("ignoreNonCommitterVotes");
	    }
	}
	if (voteOwnerFilter != null) {
	    if (voteOwnerFilter.isIgnoreOwnerVotes()) {
		if (sb.length() > 0) {
		    sb.append(",");
		}
		sb.append("ignoreOwnerVotes");
	    }
	    if (voteOwnerFilter.isIgnoreNonOwnerVotes()) {
		if (sb.length() > 0) {
		    sb.append(",");
		}
		sb.append("ignoreNonOwnerVotes");
	    }
	}
	if (voteCountingFilter != null) {
	    // -1 marks an unset bound here, unlike the summing and range filters, which use
	    // VALUE_NONE.
	    if (voteCountingFilter.getMinCount() != -1) {
		if (sb.length() > 0) {
		    sb.append(",");
		}
		sb.append("minCount="
			+ voteCountingFilter.getMinCount());
	    }
	    if (voteCountingFilter.getMaxCount() != -1) {
		if (sb.length() > 0) {
		    sb.append(",");
		}
		sb.append("maxCount="
			+ voteCountingFilter.getMaxCount());
	    }
	}
	if (voteSummingFilter != null) {
	    if (voteSummingFilter.getMinSum() != VALUE_NONE) {
		if (sb.length() > 0) {
		    sb.append(",");
		}
		sb.append("minSum=" + voteSummingFilter.getMinSum());
	    }
	    if (voteSummingFilter.getMaxSum() != VALUE_NONE) {
		if (sb.length() > 0) {
		    sb.append(",");
		}
		sb.append("maxSum=" + voteSummingFilter.getMaxSum());
	    }
	}
	// Unlike the other filters, a present range filter always emits its part, writing NONE for
	// each unset end, so a range with both ends unset gives "voteRange=NONE:NONE".
	if (voteRangeFilter != null) {
	    if (sb.length() > 0) {
		sb.append(",");
	    }
	    sb.append("voteRange=");
	    if(voteRangeFilter.getLowerRange() != VALUE_NONE) {
		sb.append(voteRangeFilter.getLowerRange());
	    } else {
		sb.append("NONE");
	    }
	    sb.append(":");
	    if (voteRangeFilter.getUpperRange() != VALUE_NONE) {
		sb.append(voteRangeFilter.getUpperRange());
	    }
	    else {
		sb.append("NONE");
	    }
	}
	return sb.toString();
    }
    
    /**
     * Value and category are copied directly, so the category string is shared. Each present
     * filter is replaced by the result of its own clone, and absent filters stay null in the copy.
     * A CloneNotSupportedException from any filter's clone propagates to the caller.
     */
    public Object clone() throws CloneNotSupportedException
    {
    	VotingCondition votingCondition = new VotingCondition();
    	
        votingCondition.setValue(value);

    	votingCondition.setVotingCategory(votingCategory);
    	if(voteAuthorFilter != null)
    	{
    		votingCondition.setVoteAuthorFilter((VoteAuthorFilter) voteAuthorFilter.clone());
    	}

    	if(voteCommitterFilter != null)
    	{
    		votingCondition.setVoteCommitterFilter((VoteCommitterFilter) voteCommitterFilter.clone());
    	}

    	if(voteOwnerFilter != null)
    	{
    		votingCondition.setVoteOwnerFilter((VoteOwnerFilter) voteOwnerFilter.clone());
    	}

    	if(voteCountingFilter != null)
    	{
    		votingCondition.setVoteCountingFilter((VoteCountingFilter) voteCountingFilter.clone());
    	}

    	if(voteRangeFilter != null)
    	{
    		votingCondition.setVoteRangeFilter((VoteRangeFilter) voteRangeFilter.clone());
    	}

    	if(voteSummingFilter != null)
    	{
    		votingCondition.setVoteSummingFilter((VoteSummingFilter) voteSummingFilter.clone());
    	}
    	
    	if(voteVoterFilter != null)
    	{
    		votingCondition.setVoteVoterFilter((VoteVoterFilter) voteVoterFilter.clone());
    	}
    	
    	return votingCondition;
    }
    

}
