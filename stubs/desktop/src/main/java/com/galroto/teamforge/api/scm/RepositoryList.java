/*
 * Stand-in for the maker's desktop product (com.galroto.teamforge.api): a project's repositories.
 */
package com.galroto.teamforge.api.scm;

public class RepositoryList {

	private final RepositoryRow[] dataRows;

	public RepositoryList(RepositoryRow[] dataRows) {
		this.dataRows = dataRows;
	}

	public RepositoryRow[] getDataRows() {
		return dataRows;
	}

}
