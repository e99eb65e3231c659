/*
 * Stand-in for EGerrit (org.eclipse.egerrit.core): a Gerrit user's HTTP credentials.
 */
package org.eclipse.egerrit.core;

public class GerritCredentials {

	private final String username;

	private final String password;

	public GerritCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

}
