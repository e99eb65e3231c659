package com.galroto.rest.auth;

/**
 * Immutable holder for a bearer token string; its parsing matches BearerAccessToken in the oauth
 * package.
 */
public class OAuthBearerAccessToken {
	private final String accessToken;

	private OAuthBearerAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Extract Bearer access token from auth header.
	 *
	 * @param header
	 *            Authorization header string (eg. "Bearer <access token>")
	 * @return OAuthBearerAccessToken object if extracting was possible, otherwise null
	 */
	public static OAuthBearerAccessToken fromAuthorizationHeader(String header) {
		// The header must not be null; an empty header yields null.
		if (header.isEmpty())
			return null;

		// Splits only at the first whitespace character, and "Bearer" must match case-sensitively.
		// Example: "Bearer  abc " gives "abc" after trim; "bearer abc" gives null.
		String[] parts = header.split("\\s", 2);
		if (parts.length != 2 || !parts[0].equals("Bearer"))
			return null;

		String accessToken = parts[1].trim();
		if (accessToken.isEmpty())
			return null;

		return new OAuthBearerAccessToken(accessToken);
	}

	public static OAuthBearerAccessToken fromString(String accessToken) {
		return new OAuthBearerAccessToken(accessToken);
	}

	@Override
	public String toString() {
		return "Bearer " + accessToken;
	}
}
