/*
 * Verifies a signed JWT access token and returns its claims, or throws one of the shared
 * OAuthUnauthorizedException instances. The key id in the header selects an RSA key from the
 * JwkSet, the signature is checked with that key, and only then are the time, issuer and audience
 * claims examined.
 */
package com.galroto.rest.auth.oauth;

import com.galroto.rest.auth.OAuthUnauthorizedException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Date;

public class SignedJwtAccessTokenVerifier implements AccessTokenParser {
    /** Clock skew tolerance for the not-before check, in milliseconds */
    public static final int CLOCK_SKEW_TOLERANCE_MILLIS = 1000 * 60 * 5;

    private final JwkSet keySet;
    private final String serviceId;
    private final String trustedIssuer;

    public SignedJwtAccessTokenVerifier(JwkSet keySet, String serviceId, String trustedIssuer) {
        this.keySet = keySet;
        this.serviceId = serviceId;
        this.trustedIssuer = trustedIssuer;
    }

    @Override
    public ReadOnlyJWTClaimsSet parse(String accessToken) throws OAuthUnauthorizedException {
        try {
            SignedJWT jwt = SignedJWT.parse(accessToken);

            String keyId = jwt.getHeader().getKeyID();
            // A missing id and an id absent from the key set both give TOKEN_INVALID_JWK_KEYID.
            if (keyId == null || keyId.isEmpty())
                throw OAuthUnauthorizedException.TOKEN_INVALID_JWK_KEYID;

            RSAPublicKey key = keySet.getPublicKey(keyId);
            if (key == null)
                throw OAuthUnauthorizedException.TOKEN_INVALID_JWK_KEYID;

            if (!jwt.verify(new RSASSAVerifier(key)))
                throw OAuthUnauthorizedException.TOKEN_SIGNATURE_INVALID;

            ReadOnlyJWTClaimsSet claimsSet = jwt.getJWTClaimsSet();

            long now = new Date().getTime();
            // The 300000 ms tolerance lets a token start up to five minutes early: with not-before
            // 240000 ms after now, 240000 minus 300000 is 60000 ms before now, which is not later
            // than now, so the token passes.
            if (claimsSet.getNotBeforeTime().getTime() - CLOCK_SKEW_TOLERANCE_MILLIS > now)
                throw OAuthUnauthorizedException.TOKEN_NOT_VALID_YET;

            // Expiry gets no skew tolerance.
            if (claimsSet.getExpirationTime().getTime() < now)
                throw OAuthUnauthorizedException.TOKEN_EXPIRED;

            if (!claimsSet.getIssuer().equals(trustedIssuer))
                throw OAuthUnauthorizedException.TOKEN_FROM_UNTRUSTED_ISSUER;

            // The audience list need only contain this service's id, among any others.
            if (!claimsSet.getAudience().contains(serviceId))
                throw OAuthUnauthorizedException.TOKEN_FOR_WRONG_AUDIENCE;

            return claimsSet;
        } catch (ParseException e) {
            throw OAuthUnauthorizedException.INVALID_TOKEN;
        } catch (JOSEException e) {
            throw OAuthUnauthorizedException.TOKEN_SIGNATURE_INVALID;
        }
    }
}
