/*
 * Immutable-style holder of a user's name and the set of group names they belong to; the
 * no-argument constructor leaves both fields null.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.common.collect.ImmutableSet;

/**
 * User DTO Object.
 */
public class UserDTO {

	protected String name;
	protected ImmutableSet<String> groups;
	
	public UserDTO(String name, ImmutableSet<String> groups) {
		this.name = name;
		this.groups = groups;
	}

	public UserDTO() {
		this(null, null);
	}

	public String getName() {
		return name;
	}

	public ImmutableSet<String> getGroups() {
		return groups;
	}

}
