/*
 * Reads a user's authorized SSH keys from ScmSoap on every call and parses them with
 * ResponseSshKeyToPublicKeyConverter. get and contains each issue their own request. The 7.0
 * getter delegates here when its cache is disabled.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.converters.ResponseSshKeyToPublicKeyConverter;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.PublicKey;
import java.util.Collections;

@Singleton
class UserSshKeyGetter62Provider implements UserSshKeyGetter {

    private final ScmSoap scmSoap;
    private final ResponseSshKeyToPublicKeyConverter toPublicKeys;

    @Inject
    UserSshKeyGetter62Provider(ScmSoap scmSoap,
            ResponseSshKeyToPublicKeyConverter toPublicKeys) {
        this.scmSoap = scmSoap;
        this.toPublicKeys = toPublicKeys;
    }

    @Override
    public Iterable<PublicKey> get(String username) {
        final Response<String> rawKeys = scmSoap.getAuthorizedKeyForUser(username);
        // A missing payload becomes an empty set, so the failure is not visible to the caller.
        if (!rawKeys.payload().isPresent()) {
            return Collections.emptySet();
        }
        return toPublicKeys.convert(rawKeys);
    }

    @Override
    public Response<Boolean> contains(String username, final PublicKey pubKey) {
        final Response<String> rawKeys = scmSoap.getAuthorizedKeyForUser(username);
        // Unlike get, contains passes the failure on: a response without payload is turned into a
        // Response carrying its exception. This relies on such a response holding an exception.
        if (!rawKeys.payload().isPresent()) {
            return new Response<Boolean>(rawKeys.exception().get());
        }
        final Iterable<PublicKey> publicKeys = toPublicKeys.convert(rawKeys);
        // Keys are compared with Objects.equal, so a match depends on PublicKey.equals. The result
        // is true as soon as any parsed key matches.
        final Optional<PublicKey> any = Iterables.tryFind(publicKeys, new Predicate<PublicKey>() {
            @Override
            public boolean apply(PublicKey input) {
                return Objects.equal(input, pubKey);
            }
        });
        final boolean haveKey = any.isPresent();
        return new Response<Boolean>(Optional.of(haveKey));
    }
}
