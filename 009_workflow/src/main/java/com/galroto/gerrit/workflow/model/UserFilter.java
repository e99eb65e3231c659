/*
 * Holds the user-based criteria of a submit rule: six ignore flags for author, committer and owner
 * and their negations, plus a list of user names and a list of group entries. Each list can be
 * replaced whole, edited one entry at a time, or rebuilt from comma-separated text, and the
 * AsString methods write it back in that form. clone returns a new filter with copied lists.
 */
package com.galroto.gerrit.workflow.model;

import java.util.ArrayList;
import java.util.List;

public class UserFilter {
	private boolean ignoreAuthor;
	private boolean ignoreNonAuthor;
	private boolean ignoreCommitter;
	private boolean ignoreNonCommitter;
	private boolean ignoreOwner;
	private boolean ignoreNonOwner;
	
	/**
	 * Both lists start empty so a new filter counts as having no user criteria; the List setters
	 * store the caller's list itself, so later add, remove or text-based set calls modify that
	 * same list.
	 */
	private List<String> currentUsers = new ArrayList<String>() ;
	private List<String> currentUserGroups = new ArrayList<String>() ;

	public boolean isIgnoreAuthor() {
		return ignoreAuthor;
	}

	public void setIgnoreAuthor(boolean ignoreAuthor) {
		this.ignoreAuthor = ignoreAuthor;
	}

	public boolean isIgnoreNonAuthor() {
		return ignoreNonAuthor;
	}

	public void setIgnoreNonAuthor(boolean ignoreNonAuthor) {
		this.ignoreNonAuthor = ignoreNonAuthor;
	}

	public boolean isIgnoreCommitter() {
		return ignoreCommitter;
	}

	public void setIgnoreCommitter(boolean ignoreCommitter) {
		this.ignoreCommitter = ignoreCommitter;
	}

	public boolean isIgnoreNonCommitter() {
		return ignoreNonCommitter;
	}

	public void setIgnoreNonCommitter(boolean ignoreNonCommitter) {
		this.ignoreNonCommitter = ignoreNonCommitter;
	}

	public boolean isIgnoreOwner() {
		return ignoreOwner;
	}

	public void setIgnoreOwner(boolean ignoreOwner) {
		this.ignoreOwner = ignoreOwner;
	}

	public boolean isIgnoreNonOwner() {
		return ignoreNonOwner;
	}

	public void setIgnoreNonOwner(boolean ignoreNonOwner) {
		this.ignoreNonOwner = ignoreNonOwner;
	}

	public List<String> getCurrentUsers() {
		return currentUsers;
	}
	
	/**
	 * Joins names with commas and no spaces, so a and b give "a,b" and an empty list gives an
	 * empty string; setCurrentUsers(String) reads this form back.
	 */
	public String getCurrentUsersAsString() {
		StringBuffer sb = new StringBuffer();
		for (String value : currentUsers) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(value);
		}
		return sb.toString();
	}

	public void setCurrentUsers(List<String> currentUsers) {
		this.currentUsers = currentUsers;
	}
	
	/**
	 * Clears the current list in place and refills it from the text, skipping empty pieces: "a,,b"
	 * gives a and b, and "" gives an empty list. Spaces are kept, so "a, b" yields "a" and " b". A
	 * null argument throws NullPointerException at split.
	 */
	public void setCurrentUsers(String currentUsers) {
		this.currentUsers.clear();
		for (String currentUser : currentUsers.split(",")) {
			if (currentUser.length() > 0) {
				addCurrentUser(currentUser);
			}
		}
	}

	public void addCurrentUser(String currentUser) {
		this.currentUsers.add(currentUser);
	}

	public void removeCurrentUser(String currentUser) {
		this.currentUsers.remove(currentUser);
	}

	public List<String> getCurrentUserGroups() {
		return currentUserGroups;
	}
	
	public String getCurrentUserGroupsAsString() {
		StringBuffer sb = new StringBuffer();
		for (String value : currentUserGroups) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(value);
		}
		return sb.toString();
	}

	public void setCurrentUserGroups(List<String> currentUserGroups) {
		this.currentUserGroups = currentUserGroups;
	}
	
	/**
	 * Same parsing as setCurrentUsers(String), applied to the group list.
	 */
	public void setCurrentUserGroups(String currentUserGroups) {
		this.currentUserGroups.clear();
		for (String currentUserGroup : currentUserGroups.split(",")) {
			if (currentUserGroup.length() > 0) {
				addCurrentUserGroup(currentUserGroup);
			}
		}
	}

	public void addCurrentUserGroup(String currentUserGroup) {
		this.currentUserGroups.add(currentUserGroup);
	}

	public void removeCurrentUserGroup(String currentUserGroup) {
		this.currentUserGroups.remove(currentUserGroup);
	}
	
	/**
	 * Copies both lists into new ArrayLists and the flags by value, so the clone shares no list
	 * with this filter.
	 */
	protected Object clone() throws CloneNotSupportedException {
		UserFilter userFilter = new UserFilter();
		userFilter.setCurrentUserGroups(new ArrayList<String>(currentUserGroups));
		userFilter.setCurrentUsers(new ArrayList<String>(currentUsers));
		userFilter.setIgnoreAuthor(ignoreAuthor);
		userFilter.setIgnoreNonAuthor(ignoreNonAuthor);
		userFilter.setIgnoreCommitter(ignoreCommitter);
		userFilter.setIgnoreNonCommitter(ignoreNonCommitter);
		userFilter.setIgnoreOwner(ignoreOwner);
		userFilter.setIgnoreNonOwner(ignoreNonOwner);
		return userFilter;
	}
}
