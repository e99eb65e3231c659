/*
 * Stand-in for EGerrit (org.eclipse.egerrit.core): a Gerrit server as EGerrit's server list keeps
 * it.
 */
package org.eclipse.egerrit.core;

public class GerritServerInformation {

	private final String serverURI;

	private final String name;

	private String userName;

	private String password;

	private boolean selfSigned;

	public GerritServerInformation(String serverURI, String name) {
		this.serverURI = serverURI;
		this.name = name;
	}

	public String getServerURI() {
		return serverURI;
	}

	public String getName() {
		return name;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSelfSigned() {
		return selfSigned;
	}

	public void setSelfSigned(boolean selfSigned) {
		this.selfSigned = selfSigned;
	}

}
