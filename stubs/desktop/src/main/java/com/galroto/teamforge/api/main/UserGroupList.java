/*
 * Stand-in for the maker's desktop product (com.galroto.teamforge.api): a list of TeamForge user
 * groups.
 */
package com.galroto.teamforge.api.main;

public class UserGroupList {

	private final UserGroupRow[] dataRows;

	public UserGroupList(UserGroupRow[] dataRows) {
		this.dataRows = dataRows;
	}

	public UserGroupRow[] getDataRows() {
		return dataRows;
	}

}
