package com.galroto.rest.auth.oauth;

import com.galroto.rest.auth.OAuthUnauthorizedException;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

/**
 * OAuthAuthenticationFilter dereferences the result, so rejection is signalled by throwing, not by
 * returning null.
 */
public interface AccessTokenParser {
    /**
     * Parses and verifies auth token.
     *
     * Should throw OAuthUnauthorizedException on parsing failure.
     */
    public ReadOnlyJWTClaimsSet parse(String accessToken) throws OAuthUnauthorizedException;
}
