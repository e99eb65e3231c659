/*
 * Checked exception for JWK set loading failures; JwkSet wraps parse, key and download errors in
 * it, keeping the cause where one exists.
 */
package com.galroto.rest.auth.oauth;

public class JwkException extends Exception {
	private static final long serialVersionUID = 1L;

	public JwkException(String message) {
		super(message);
	}

	public JwkException(Throwable cause) {
		super(cause);
	}

	public JwkException(String message, Throwable cause) {
		super(message, cause);
	}

	public JwkException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
