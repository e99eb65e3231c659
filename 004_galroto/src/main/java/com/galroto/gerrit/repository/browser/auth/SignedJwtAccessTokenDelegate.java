/*
 * Parses access tokens by handing them to a signed-JWT verifier built with the gerrit service name
 * and a fixed issuer id, using a JSON Web Key set loaded from the configured base URL. Any key set
 * failure while parsing is logged and reported to the caller as an invalid token.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.galroto.rest.auth.OAuthUnauthorizedException;
import com.galroto.rest.auth.oauth.AccessTokenParser;
import com.galroto.rest.auth.oauth.JwkException;
import com.galroto.rest.auth.oauth.JwkSet;
import com.galroto.rest.auth.oauth.SignedJwtAccessTokenVerifier;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignedJwtAccessTokenDelegate implements AccessTokenParser {
	public static final String TRUSTED_ISSUER_ID = "urn:ctf:iss:tf-idp";
	public static final String GERRIT_SERVICE_NAME = "gerrit";

	private static final Logger LOG = LoggerFactory.getLogger(SignedJwtAccessTokenDelegate.class);
	private final String keySetUrl;
	private SignedJwtAccessTokenVerifier accessTokenVerifier;

	@Inject
	public SignedJwtAccessTokenDelegate(@TeamForgeUrl final String tfUrl) {
		// The base value is joined directly to the path, so base X gives X/sf/auth/token/keyset.
		keySetUrl = tfUrl + "/sf/auth/token/keyset";
	}

	@Override
	public ReadOnlyJWTClaimsSet parse(final String token) throws OAuthUnauthorizedException {
		try {
			return get().parse(token);
		} catch (JwkException e) {
			LOG.error("Parsing token failed.", e);
			throw OAuthUnauthorizedException.INVALID_TOKEN;
		}
	}

	/**
	 * Synchronized so concurrent first calls build only one verifier; if loading the key set
	 * throws, the field stays null and the next call tries again.
	 */
	private synchronized AccessTokenParser get() throws JwkException {
		// the verifier and its key set are created lazily on first use
		if (accessTokenVerifier != null) {
			return accessTokenVerifier;
		}
		accessTokenVerifier = new SignedJwtAccessTokenVerifier(JwkSet.fromUrl(keySetUrl), GERRIT_SERVICE_NAME, TRUSTED_ISSUER_ID);
		return accessTokenVerifier;
	}
}
