/*
 * Stand-in for the maker's desktop product (com.galroto.teamforge.api): one TeamForge role.
 */
package com.galroto.teamforge.api.rbac;

public class RoleRow {

	private final String id;

	private final String title;

	public RoleRow(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

}
