/*
 * Signs JWTs with freshly generated RSA keys and checks that SignedJwtAccessTokenVerifier accepts
 * a good token. It also checks that the verifier refuses each kind of bad token with a specific
 * exception. The verifier is built from a key set mapping key id k1 to one public key, plus an
 * expected audience and a trusted issuer. Each bad token except the last differs from the good one
 * in one respect, so each refusal isolates one check.
 */
package com.galroto.rest.auth.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.galroto.rest.auth.OAuthUnauthorizedException;
import com.google.common.collect.ImmutableMap;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignedJwtAccessTokenVerifierTest {
    private static final String ISSUER = "urn:ctf:iss:tf-idp";
    private static KeyPair key;
    /**
     * otherKey is never put in the key set, so its signatures cannot verify under k1.
     */
    private static KeyPair otherKey;

    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Both 2048-bit pairs are made once per class, not per test.
        generator.initialize(2048);
        key = generator.generateKeyPair();
        otherKey = generator.generateKeyPair();
    }

    /**
     * Builds an RS256 token for subject alice with one audience and the given kid in its header.
     * It is valid from a second ago and expires expiresInMillis from now, so a negative value
     * yields an expired token.
     */
    private static String token(KeyPair signer, String kid, String issuer, String audience,
            long expiresInMillis) throws Exception {
        long now = System.currentTimeMillis();
        JWTClaimsSet claims = new JWTClaimsSet();
        claims.setIssuer(issuer);
        claims.setSubject("alice");
        claims.setAudience(Arrays.asList(audience));
        claims.setNotBeforeTime(new Date(now - 1000));
        claims.setExpirationTime(new Date(now + expiresInMillis));
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(kid).build(), claims);
        jwt.sign(new RSASSASigner((RSAPrivateKey) signer.getPrivate()));
        return jwt.serialize();
    }

    /**
     * assertSame requires the verifier to throw the shared constant itself, not a new exception of
     * that type. Other exception types escape and fail the test, and a successful parse ends in an
     * AssertionError.
     */
    private static void assertRefused(OAuthUnauthorizedException expected, String token) {
        SignedJwtAccessTokenVerifier verifier = new SignedJwtAccessTokenVerifier(
                new JwkSet(ImmutableMap.of("k1", (RSAPublicKey) key.getPublic())), "gerrit", ISSUER);
        try {
            verifier.parse(token);
        } catch (OAuthUnauthorizedException e) {
            assertSame(expected, e);
            return;
        }
        throw new AssertionError("accepted");
    }

    @Test
    public void validTokenGivesItsClaims() throws Exception {
        SignedJwtAccessTokenVerifier verifier = new SignedJwtAccessTokenVerifier(
                new JwkSet(ImmutableMap.of("k1", (RSAPublicKey) key.getPublic())), "gerrit", ISSUER);
        assertEquals("alice", verifier.parse(token(key, "k1", ISSUER, "gerrit", 60000)).getSubject());
    }

    @Test
    public void tokensThatFailACheckAreRefused() throws Exception {
        // The kid k1 is found, but the signature was made with otherKey and does not match k1's
        // public key.
        assertRefused(OAuthUnauthorizedException.TOKEN_SIGNATURE_INVALID,
                token(otherKey, "k1", ISSUER, "gerrit", 60000));
        // k2 has no entry in the key set.
        assertRefused(OAuthUnauthorizedException.TOKEN_INVALID_JWK_KEYID,
                token(key, "k2", ISSUER, "gerrit", 60000));
        // -60000 puts the expiry a minute in the past, while not-before stays a second ago.
        assertRefused(OAuthUnauthorizedException.TOKEN_EXPIRED,
                token(key, "k1", ISSUER, "gerrit", -60000));
        assertRefused(OAuthUnauthorizedException.TOKEN_FROM_UNTRUSTED_ISSUER,
                token(key, "k1", "urn:other", "gerrit", 60000));
        assertRefused(OAuthUnauthorizedException.TOKEN_FOR_WRONG_AUDIENCE,
                token(key, "k1", ISSUER, "notgerrit", 60000));
        // A string with no JWT structure is refused with the generic invalid-token error.
        assertRefused(OAuthUnauthorizedException.INVALID_TOKEN, "not-a-jwt");
    }
}
