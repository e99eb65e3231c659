package com.galroto.gerrit.workflow.rest;

/**
 * A Gerrit group as the groups REST API lists it: its name and its id.
 */
public class GerritGroup {
	private String name;

	private String id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
