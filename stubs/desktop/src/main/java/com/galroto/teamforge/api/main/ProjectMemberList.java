/*
 * Stand-in for the maker's desktop product (com.galroto.teamforge.api): the members of a TeamForge
 * project.
 */
package com.galroto.teamforge.api.main;

public class ProjectMemberList {

	private final ProjectMemberRow[] dataRows;

	public ProjectMemberList(ProjectMemberRow[] dataRows) {
		this.dataRows = dataRows;
	}

	public ProjectMemberRow[] getDataRows() {
		return dataRows;
	}

}
