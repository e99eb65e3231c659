/*
 * Holds two lists, voter names and voter group ids, that a voting condition uses to restrict whose
 * votes count. Each list can be read live, replaced wholesale, edited item by item, or
 * round-tripped through a comma-separated string.
 */
package com.galroto.gerrit.workflow.model;

import java.util.ArrayList;
import java.util.List;

public class VoteVoterFilter {

    private List<String> voters = new ArrayList<String>();
    private List<String> voterGroups = new ArrayList<String>();

    public List<String> getVoters() {
	return voters;
    }

    /**
     * Joins with commas and no spaces, so ["a","b"] gives "a,b" and an empty list gives an empty
     * string; setVoters(String) reverses this.
     */
    public String getVotersAsString() {
	StringBuffer sb = new StringBuffer();
	for (String value : voters) {
	    if (sb.length() > 0) {
		sb.append(",");
	    }
	    sb.append(value);
	}
	return sb.toString();
    }

    public void setVoters(List<String> voters) {
	this.voters = voters;
    }

    /**
     * Clears and refills the current list instead of replacing it, so a list handed in earlier
     * through setVoters(List) is emptied as well; empty pieces, such as the middle one in "a,,b",
     * are skipped.
     */
    public void setVoters(String voters) {
	this.voters.clear();
	String[] vtrs = voters.split(",");
	for (String voter : vtrs) {
	    if (voter.length() > 0) {
		addVoter(voter);
	    }
	}
    }

    public void addVoter(String voter) {
	voters.add(voter);
    }

    public void removeVoter(String voter) {
	voters.remove(voter);
    }

    public List<String> getVoterGroups() {
	return voterGroups;
    }

    public String getVoterGroupsAsString() {
	StringBuffer sb = new StringBuffer();
	for (String value : voterGroups) {
	    if (sb.length() > 0) {
		sb.append(",");
	    }
	    sb.append(value);
	}
	return sb.toString();
    }

    public void setVoterGroups(List<String> voterGroups) {
	this.voterGroups = voterGroups;
    }

    public void setVoterGroups(String voterGroups) {
	this.voterGroups.clear();
	String[] vtrGroups = voterGroups.split(",");
	for (String voterGroup : vtrGroups) {
	    if (voterGroup.length() > 0) {
		addVoterGroup(voterGroup);
	    }
	}
    }

    public void addVoterGroup(String voterGroup) {
	voterGroups.add(voterGroup);
    }

    public void removeVoterGroup(String voterGroup) {
	voterGroups.remove(voterGroup);
    }
    
    /**
     * Both lists are copied into new ArrayLists, so adding or removing on the copy never reaches
     * this filter; the strings themselves are shared.
     */
    protected Object clone() throws CloneNotSupportedException
    {
    	VoteVoterFilter voteVoterFilter = new VoteVoterFilter();
    	voteVoterFilter.setVoterGroups(new ArrayList<String>(voterGroups));
    	voteVoterFilter.setVoters(new ArrayList<String>(voters));
    	
    	return voteVoterFilter;
    }
}
