/*
 * Maps verified token claims to a principal, besides supplying the anonymous one.
 */
package com.galroto.rest.auth;

import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import java.security.Principal;

public interface OAuthPrincipalProvider extends AnonymousPrincipalProvider {
    Principal getPrincipal(ReadOnlyJWTClaimsSet claimsSet);
}
