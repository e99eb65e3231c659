/*
 * Stand-in for the maker's desktop product (com.galroto.teamforge.api): a list of TeamForge roles.
 */
package com.galroto.teamforge.api.rbac;

public class RoleList {

	private final RoleRow[] dataRows;

	public RoleList(RoleRow[] dataRows) {
		this.dataRows = dataRows;
	}

	public RoleRow[] getDataRows() {
		return dataRows;
	}

}
