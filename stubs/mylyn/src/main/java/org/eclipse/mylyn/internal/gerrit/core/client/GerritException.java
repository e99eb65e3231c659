/*
 * Stand-in for Mylyn's Gerrit connector (org.eclipse.mylyn.gerrit.core): a failed Gerrit call.
 */
package org.eclipse.mylyn.internal.gerrit.core.client;

public class GerritException extends Exception {

	private static final long serialVersionUID = 1L;

	public GerritException(String message) {
		super(message);
	}

	public GerritException(String message, Throwable cause) {
		super(message, cause);
	}

}
