package com.galroto.rest.auth.oauth;

public class BearerAccessToken {
    private final String accessToken;

    private BearerAccessToken(String accessToken) {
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
     * @return BearerAccessToken object if extracting was possible, otherwise null
     */
    public static BearerAccessToken fromAuthorizationHeader(String header) {
        // The header must not be null; OAuthAuthenticationFilter checks for that before calling.
        // An empty header yields null.
        if (header.isEmpty())
            return null;

        // Splits only at the first whitespace character, with a case-sensitive scheme match.
        // Example: "Bearer  abc " gives "abc"; "bearer abc" gives null.
        String[] parts = header.split("\\s", 2);
        if (parts.length != 2 || !parts[0].equals("Bearer"))
            return null;

        String accessToken = parts[1].trim();
        if (accessToken.isEmpty())
            return null;

        return new BearerAccessToken(accessToken);
    }

    /**
     * No validation; the filter passes only non-empty query values.
     */
    public static BearerAccessToken fromString(String accessToken) {
        return new BearerAccessToken(accessToken);
    }

    @Override
    public String toString() {
        return "Bearer " + accessToken;
    }
}
