/*
 * Stand-in for the maker's desktop product (com.galroto.teamforge.api): one TeamForge user group.
 */
package com.galroto.teamforge.api.main;

public class UserGroupRow {

	private final String id;

	private final String fullName;

	public UserGroupRow(String id, String fullName) {
		this.id = id;
		this.fullName = fullName;
	}

	public String getId() {
		return id;
	}

	public String getFullName() {
		return fullName;
	}

}
