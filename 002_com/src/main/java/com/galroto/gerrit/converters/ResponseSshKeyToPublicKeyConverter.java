package com.galroto.gerrit.converters;

import com.galroto.gerrit.Optionals;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.PublicKey;
import java.util.List;

/**
 * Transforms a {@link Response Response[String]} object into a set of
 * {@link PublicKey} objects.
 */
@Singleton
public class ResponseSshKeyToPublicKeyConverter {
  private final StringToPublicKeyConverter toPublicKeyConverter;

  @Inject
  ResponseSshKeyToPublicKeyConverter(StringToPublicKeyConverter toPublicKeyConverter) {
    this.toPublicKeyConverter = toPublicKeyConverter;
  }

  /**
   * Takes a {@link Response Response[String]} object and converts its
   * payload into a set of converted objects.
   *
   * @param rawKeys a Response of a String to be converted
   * @return the result as a set of converted objects
   */
  public Iterable<PublicKey> convert(Response<String> rawKeys) {
    // Iterables.transform is lazy, so the keys are parsed again each time the result is iterated.
    final List<String> parsedPubKeys = toParsedPubKey(rawKeys);
    final Iterable<Optional<PublicKey>> keys =
        Iterables.transform(parsedPubKeys, toPublicKeyConverter);
    return Optionals.getValues(keys);
  }

  private List<String> toParsedPubKey(Response<String> pubKeyStr) {
    // The payload must be present; an absent one makes get() throw. Splitting on "ssh-" separates
    // keys joined together and drops the prefix, which is then restored. For example, "ssh-rsa A x
    // ssh-ed25519 B y" gives "ssh-rsa A x " and "ssh-ed25519 B y". Any "ssh-" inside a key also
    // splits it.
    final String[] rawKeys = pubKeyStr.payload().get().split("ssh-");
    final List<String> keys = Lists.newArrayList();
    for (String key : rawKeys) {
      // The empty piece before a leading "ssh-" is skipped.
      if (!key.isEmpty()) {
        keys.add("ssh-" + key);
      }
    }
    return keys;
  }
}
