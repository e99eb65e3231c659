/*
 * Stand-in for the maker's desktop product (com.galroto.teamforge.api): a row of a project's
 * repository list.
 */
package com.galroto.teamforge.api.scm;

public class RepositoryRow {

	private final String id;

	private final String path;

	private final String title;

	public RepositoryRow(String id, String path, String title) {
		this.id = id;
		this.path = path;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

}
