/*
 * Turns a one-line text public key into a PublicKey by Base64-decoding its second space-separated
 * field and reading those bytes as an SSH raw public key. Input without a second field, or bytes
 * that fail to parse, yields absent, and each parse failure is logged at info level.
 */
package com.galroto.gerrit.converters;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.security.PublicKey;

import org.apache.commons.codec.binary.Base64;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.util.buffer.BufferException;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.eclipse.jgit.lib.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringToPublicKeyConverter implements Function<String, Optional<PublicKey>> {
	private static final Logger LOG = LoggerFactory.getLogger(StringToPublicKeyConverter.class);

	@Override
	public Optional<PublicKey> apply(String input) {
		String key = getKey(input);
		if (!Strings.isNullOrEmpty(key)) {
			byte[] bin = Base64.decodeBase64(Constants.encodeASCII(key));
			try {
				return Optional.of(new ByteArrayBuffer(bin).getRawPublicKey());
			} catch (BufferException e) {
				LOG.info("Cannot parse key: {}", input);
			} catch (SshException e) {
				LOG.info("Cannot parse key: {}", input);
			} catch (IllegalStateException e) {
				LOG.info("Cannot parse key: {}", input);
			}
		}

		return Optional.absent();
	}

	/**
	 * For "ssh-rsa AAAA user" this returns "AAAA". A line with no space returns "", which apply
	 * treats as having no key.
	 */
	private String getKey(String input) {
		String[] parts = input.split(" ");
		if (parts.length < 2) {
			return "";
		}

		return parts[1];
	}
}
