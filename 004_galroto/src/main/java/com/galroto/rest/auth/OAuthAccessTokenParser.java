package com.galroto.rest.auth;

import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

/**
 * Same contract as AccessTokenParser in the oauth package.
 */
public interface OAuthAccessTokenParser {
    /**
     * Parses and verifies auth token.
     *
     * Should throw OAuthUnauthorizedException on parsing failure.
     */
    public ReadOnlyJWTClaimsSet parse(String accessToken) throws OAuthUnauthorizedException;
}
