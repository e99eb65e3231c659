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

/**
 * Converts a String representing a public ssh key into a
 * {@link PublicKey} object.
 *
 */
public class StringToPublicKeyConverter implements
    Function<String, Optional<PublicKey>> {

  private static final Logger LOG = LoggerFactory.getLogger(StringToPublicKeyConverter.class);

  /**
   * Converts a String representing a public ssh key
   * into a {@link Optional#isPresent() present} {@link PublicKey}
   * object.
   *
   * If the given string is empty or unrecognized, a {@link Optional#isPresent()
   * not present} value is returned.
   *
   * @param input representing a public key
   * @return a present Optional if the String is recognized as a public ssh key
   */
  @Override
  public Optional<PublicKey> apply(String input) {
    // From "ssh-rsa AAAA... user@host", only the second, base64 token is kept.
    final String key = getKey(input);
    if (!Strings.isNullOrEmpty(key)) {
      // commons-codec skips characters outside the Base64 alphabet instead of throwing, so bad
      // input shows up as a Buffer parse error.
      final byte[] bin = Base64.decodeBase64(Constants.encodeASCII(key));
      try {
        return Optional
            .of(new ByteArrayBuffer(bin).getRawPublicKey());
      } catch (BufferException e) {
        // These parse failures are logged at info level and give an absent result. Other
        // exceptions propagate.
        LOG.info("Cannot parse key: {}", input);
      } catch (SshException e) {
        LOG.info("Cannot parse key: {}", input);
      } catch (IllegalStateException e) {
        LOG.info("Cannot parse key: {}", input);
      }
    }

    return Optional.<PublicKey>absent();
  }

  private String getKey(String input) {
    // The split is on single spaces. A leading space or two spaces before the key body leaves
    // parts[1] empty, which gives an absent result.
    final String[] parts = input.split(" ");
    if (parts.length < 2) {
      return "";
    }

    /* We only take the raw AAAA part of a ssh pub key string. */
    return parts[1];
  }
}
