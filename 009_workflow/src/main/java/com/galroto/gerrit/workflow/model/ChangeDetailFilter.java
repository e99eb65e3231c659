/*
 * Holds the change criteria of a filter: branch and topic patterns plus lists of owners and owner
 * groups. Each list can be swapped as a List, edited entry by entry, or read and written as one
 * comma-separated string. The getters hand out the held lists themselves, so edits made through
 * them change this filter.
 */
package com.galroto.gerrit.workflow.model;

import java.util.ArrayList;
import java.util.List;

public class ChangeDetailFilter {

	private String branchPattern;
	private String changeTopicPattern;
	private List<String> changeOwners = new ArrayList<String>();
	private List<String> changeOwnerGroups = new ArrayList<String>();
	
	public String getBranchPattern() {
		return branchPattern;
	}
	public void setBranchPattern(String branchPattern) {
		this.branchPattern = branchPattern;
	}
	public String getChangeTopicPattern() {
		return changeTopicPattern;
	}
	public void setChangeTopicPattern(String changeTopicPattern) {
		this.changeTopicPattern = changeTopicPattern;
	}
	
	public List<String> getChangeOwners() {
		return changeOwners;
	}
	/**
	 * Joins entries with commas and no trailing comma, e.g. [a, b] gives "a,b" and an empty list
	 * gives an empty string; a comma is added only once the buffer is non-empty, so a leading
	 * empty entry adds none.
	 */
	public String getChangeOwnersAsString() {
		StringBuffer sb = new StringBuffer();
		for (String value : changeOwners) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(value);
		}
		return sb.toString();
	}
	/**
	 * Keeps the caller's list itself, so later edits on either side affect both.
	 */
	public void setChangeOwners(List<String> changeOwners) {
		this.changeOwners = changeOwners;
	}
	/**
	 * Clears whatever list is held, then adds each non-empty comma-separated piece: "a,,b" gives
	 * [a, b], and spaces around names stay part of them. A null argument throws
	 * NullPointerException at split.
	 */
	public void setChangeOwners(String changeOwners) {
		this.changeOwners.clear();
		String[] owners = changeOwners.split(",");
		for (String owner : owners) {
			if (owner.length() > 0) {
				addChangeOwner(owner);
			}
		}
	}
	public void addChangeOwner(String changeOwner) {
		this.changeOwners.add(changeOwner);
	}
	public void removeChangeOwner(String changeOwner) {
		this.changeOwners.remove(changeOwner);
	}

	public List<String> getChangeOwnerGroups() {
		return changeOwnerGroups;
	}
	public String getChangeOwnerGroupsAsString() {
		StringBuffer sb = new StringBuffer();
		for (String value : changeOwnerGroups) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(value);
		}
		return sb.toString();
	}
	public void setChangeOwnerGroups(List<String> changeOwnerGroups) {
		this.changeOwnerGroups = changeOwnerGroups;
	}
	/**
	 * Same parsing as setChangeOwners(String), applied to the group list.
	 */
	public void setChangeOwnerGroups(String changeOwnerGroups) {
		this.changeOwnerGroups.clear();
		String[] ownerGroupsSplit = changeOwnerGroups.split(",");
		for (String ownerGroup : ownerGroupsSplit) {
			if (ownerGroup.length() > 0) {
				addChangeOwnerGroup(ownerGroup);
			}
		}
	}
	public void addChangeOwnerGroup(String changeOwnerGroup) {
		this.changeOwnerGroups.add(changeOwnerGroup);
	}
	public void removeChangeOwnerGroup(String changeOwnerGroup) {
		this.changeOwnerGroups.remove(changeOwnerGroup);
	}

	/**
	 * The copy holds two new lists with the same entries as this filter's lists, so an owner added
	 * to one does not show up in the other.
	 */
	protected Object clone() throws CloneNotSupportedException {
		ChangeDetailFilter changeDetailFilter = new ChangeDetailFilter();
		changeDetailFilter.setBranchPattern(branchPattern);
		changeDetailFilter.setChangeOwnerGroups(new ArrayList<String>(changeOwnerGroups));
		changeDetailFilter.setChangeOwners(new ArrayList<String>(changeOwners));
		changeDetailFilter.setChangeTopicPattern(changeTopicPattern);
		return changeDetailFilter;	
	}
}
