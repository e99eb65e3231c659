/*
 * Holds RSA public keys indexed by JWK key id, built from JSON text or downloaded from a URL.
 * fromUrl checks the response content type, reads the body and passes it to fromJson, which
 * converts each key and turns library errors into JwkException. The token verifier looks keys up
 * with getPublicKey.
 */
package com.galroto.rest.auth.oauth;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.RSAKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class JwkSet {
	/**
	 * Compared after lower-casing and removing all whitespace, so "application/jwk-set+json;
	 * charset=UTF-8" passes, while a type with no charset is rejected.
	 */
	private static final String SUPPORTED_MIME_TYPE = "application/jwk-set+json;charset=utf-8";
	private static final Pattern WHITESPACES_PATTERN = Pattern.compile("\\s");

	/**
	 * Returns the value after the last token that starts with charset=, else UTF-8; a token with a
	 * leading space, as in "x; charset=utf-8", does not match and so keeps the default.
	 */
	private static String getCharsetFronContentType(String contentType) {
		String charset = "UTF-8";
		for (String token : contentType.split(";")) {
			if (token.toLowerCase().startsWith("charset="))
				charset = token.substring("charset=".length());
		}

		return charset;
	}

	private Map<String, RSAPublicKey> keys;

	/**
	 * The map is stored as given, and getPublicKey reads from it.
	 */
	public JwkSet(Map<String, RSAPublicKey> keys) {
		this.keys = keys;
	}

	public static JwkSet fromJson(String jwkJson) throws JwkException {
		Map<String, RSAPublicKey> keys = new HashMap<>();

		try {
			JWKSet keyset = JWKSet.parse(jwkJson);
			for (JWK key : keyset.getKeys()) {
				// A single non-RSA key rejects the whole set.
				if (key.getKeyType() != KeyType.RSA)
					throw new JwkException("Only RSA keys supported");

				RSAKey rsaKey = (RSAKey) key;
				// A later key with the same id replaces an earlier one.
				keys.put(key.getKeyID(), rsaKey.toRSAPublicKey());
			}

			return new JwkSet(keys);
		} catch (ParseException e) {
			throw new JwkException("Failed to parse JWK", e);
		} catch (NoSuchAlgorithmException e) {
			throw new JwkException("Unsupported key algorithm", e);
		} catch (InvalidKeySpecException e) {
			throw new JwkException("Invalid key", e);
		}
	}

	public static JwkSet fromUrl(String jwkUrl) throws JwkException {
		try {
			return fromUrl(new URL(jwkUrl));
		} catch (MalformedURLException e) {
			throw new JwkException("Invalid URL", e);
		}
	}

	public static JwkSet fromUrl(URL jwkUrl) throws JwkException {
		try {
			URLConnection connection = jwkUrl.openConnection();

			String contentType = connection.getContentType();
			if (contentType == null || contentType.isEmpty() || !WHITESPACES_PATTERN.matcher(contentType.toLowerCase())
					.replaceAll("").startsWith(SUPPORTED_MIME_TYPE)) {
				throw new JwkException("Unexpected content type: " + connection.getContentType());
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
					getCharsetFronContentType(contentType)));

			StringBuilder buffer = new StringBuilder();
			try {
				String inputLine;
				// Lines are joined without separators, which JSON tolerates because line breaks
				// only separate its tokens.
				while ((inputLine = reader.readLine()) != null) {
					buffer.append(inputLine);
				}
			} finally {
				reader.close();
			}

			return fromJson(buffer.toString());
		} catch (UnsupportedEncodingException e) {
			throw new JwkException("Unsupported JWK encoding", e);
		} catch (IOException e) {
			throw new JwkException("Downloading JWK failed", e);
		}
	}

	/**
	 * Returns null for an unknown id.
	 */
	public RSAPublicKey getPublicKey(String keyId) {
		return keys.get(keyId);
	}
}
