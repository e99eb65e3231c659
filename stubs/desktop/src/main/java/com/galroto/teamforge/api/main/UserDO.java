/*
 * Stand-in for the maker's desktop product (com.galroto.teamforge.api): a TeamForge user's data.
 */
package com.galroto.teamforge.api.main;

public class UserDO {

	private final String username;

	private final String fullName;

	private final String email;

	private final boolean superUser;

	public UserDO(String username, String fullName, String email, boolean superUser) {
		this.username = username;
		this.fullName = fullName;
		this.email = email;
		this.superUser = superUser;
	}

	public String getUsername() {
		return username;
	}

	public String getFullName() {
		return fullName;
	}

	public String getEmail() {
		return email;
	}

	public boolean getSuperUser() {
		return superUser;
	}

}
