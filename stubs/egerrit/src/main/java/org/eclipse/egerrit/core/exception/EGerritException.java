/*
 * Stand-in for EGerrit (org.eclipse.egerrit.core): a failed Gerrit call.
 */
package org.eclipse.egerrit.core.exception;

public class EGerritException extends Exception {

	private static final long serialVersionUID = 1L;

	public EGerritException(String message) {
		super(message);
	}

	public EGerritException(String message, Throwable cause) {
		super(message, cause);
	}

}
