/*
 * Serves SSH key lookups from UserSshKeyCache when the CredentialCache flag is set. Otherwise it
 * delegates to the 6.2 getter, which queries ScmSoap directly.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.annotations.CredentialCache;
import com.galroto.gerrit.caches.UserSshKeyCache;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.PublicKey;

@Singleton
class UserSshKeyGetter70Provider implements UserSshKeyGetter {

    /**
     * Fixed at injection time; changing it requires a new instance.
     */
    private final boolean isCacheEnabled;
    private final UserSshKeyCache sshKeyCache;
    private final UserSshKeyGetter62Provider sshKey62Provider;

    @Inject
    UserSshKeyGetter70Provider(UserSshKeyCache sshKeyCache,
            UserSshKeyGetter62Provider sshKey62Provider,
            @CredentialCache  boolean isCacheEnabled) {
        this.sshKeyCache = sshKeyCache;
        this.isCacheEnabled = isCacheEnabled;
        this.sshKey62Provider = sshKey62Provider;
    }

    @Override
    public Response<Boolean> contains(String username, PublicKey pubKey) {
        if (!isCacheEnabled) return sshKey62Provider.contains(username, pubKey);
        // The cache yields a plain boolean, so this path always wraps a present value and never
        // returns a Response carrying an exception.
        return new Response<Boolean>(Optional.of(sshKeyCache.contains(username, pubKey)));
    }

    @Override
    public Iterable<PublicKey> get(final String username) {
        if (!isCacheEnabled) return sshKey62Provider.get(username);
        return sshKeyCache.get(username);
    }
}
