/*
 * Carries an OAuth error as an HTTP status plus an error code and optional message, all handed to
 * RestException. The constructors are private, so failures are thrown as the shared static
 * instances below, each built once and reused. The code is also kept in its own field so the
 * exception mapper can put it into the WWW-Authenticate challenge.
 */
package com.galroto.rest.auth;

import com.galroto.rest.RestException;

import javax.ws.rs.core.Response;

public class OAuthUnauthorizedException extends RestException {
    private static final long serialVersionUID = 1L;

    /**
     * These three codes match the literals passed to the constants below.
     */
    public static final String INSUFFICIENT_SCOPE_CODE = "insufficient_scope";
    public static final String INVALID_TOKEN_CODE = "invalid_token";
    public static final String INVALID_REQUEST_CODE = "invalid_request";

    /**
     * Held here as well as in the superclass so that getCode can return it.
     */
    private final String code;

    /**
     * Only INVALID_REQUEST (400) and INSUFFICIENT_SCOPE (403) carry a status other than 401.
     */
    public static final OAuthUnauthorizedException INVALID_REQUEST =
            new OAuthUnauthorizedException(Response.Status.BAD_REQUEST.getStatusCode(), "invalid_request");
    public static final OAuthUnauthorizedException INVALID_TOKEN =
            new OAuthUnauthorizedException(Response.Status.UNAUTHORIZED.getStatusCode(), "invalid_token");
    public static final OAuthUnauthorizedException INSUFFICIENT_SCOPE =
            new OAuthUnauthorizedException(Response.Status.FORBIDDEN.getStatusCode(), "insufficient_scope");

    /**
     * A null code makes the mapper leave the error attribute out of the challenge.
     */
    public static final OAuthUnauthorizedException AUTH_INFO_MISSING =
            new OAuthUnauthorizedException(Response.Status.UNAUTHORIZED.getStatusCode(), null);
    /**
     * The TOKEN_* constants share the invalid_token code and differ only in their message, so a
     * client sees the same code for every verification failure.
     */
    public static final OAuthUnauthorizedException TOKEN_NOT_AUTHENTIC =
            new OAuthUnauthorizedException(Response.Status.UNAUTHORIZED.getStatusCode(), "invalid_token", "Token not authentic");
    public static final OAuthUnauthorizedException TOKEN_NOT_VALID_YET =
            new OAuthUnauthorizedException(Response.Status.UNAUTHORIZED.getStatusCode(), "invalid_token", "Token not valid yet");
    public static final OAuthUnauthorizedException TOKEN_EXPIRED =
            new OAuthUnauthorizedException(Response.Status.UNAUTHORIZED.getStatusCode(), "invalid_token", "Token expired");
    public static final OAuthUnauthorizedException TOKEN_FROM_UNTRUSTED_ISSUER =
            new OAuthUnauthorizedException(Response.Status.UNAUTHORIZED.getStatusCode(), "invalid_token", "Untrusted issuer");
    public static final OAuthUnauthorizedException TOKEN_FOR_WRONG_AUDIENCE =
            new OAuthUnauthorizedException(Response.Status.UNAUTHORIZED.getStatusCode(), "invalid_token", "Wrong audience");
    public static final OAuthUnauthorizedException TOKEN_SIGNATURE_INVALID =
            new OAuthUnauthorizedException(Response.Status.UNAUTHORIZED.getStatusCode(), "invalid_token", "Invalid token signature");
    public static final OAuthUnauthorizedException TOKEN_INVALID_JWK_KEYID =
            new OAuthUnauthorizedException(Response.Status.UNAUTHORIZED.getStatusCode(), "invalid_token", "Invalid JWK key id");

    private OAuthUnauthorizedException(int status, String code, String message) {
        super(status, code, message);
        this.code = code;
    }

    /**
     * The two-argument form leaves the message null.
     */
    private OAuthUnauthorizedException(int status, String code) {
        this(status, code, null);
    }

    public String getCode() {
        return code;
    }
}
