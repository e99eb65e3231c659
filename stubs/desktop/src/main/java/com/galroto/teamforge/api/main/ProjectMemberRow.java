/*
 * Stand-in for the maker's desktop product (com.galroto.teamforge.api): one member of a TeamForge
 * project.
 */
package com.galroto.teamforge.api.main;

public class ProjectMemberRow {

	private final String userName;

	private final String fullName;

	public ProjectMemberRow(String userName, String fullName) {
		this.userName = userName;
		this.fullName = fullName;
	}

	public String getUserName() {
		return userName;
	}

	public String getFullName() {
		return fullName;
	}

}
