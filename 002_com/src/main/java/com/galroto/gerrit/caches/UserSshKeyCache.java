package com.galroto.gerrit.caches;

import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.security.PublicKey;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache which stores the ssh public keys of a user in order to authenticate
 * them.
 */
@Singleton
public class UserSshKeyCache {

    /**
     * A sentinel recognised by identity, not by content. It must stay empty so that contains() is
     * false for every key after a failed load.
     */
    static final Set<PublicKey> EXCEPTION_VALUE = Sets.newHashSet();

    static final Logger LOG = LoggerFactory.getLogger(UserSshKeyCache.class);

    private final LoadingCache<String, Set<PublicKey>> cache;

    @Inject
    public UserSshKeyCache(
            @Named("public_key") LoadingCache<String, Set<PublicKey>> cache) {
        this.cache = cache;
    }

    /**
     * Get the public keys for a given username. If the cached value is
     * EXCEPTION_VALUE, the entry is invalidated so that it is loaded again on
     * the next call, and EXCEPTION_VALUE is returned.
     * 
     * @param username
     *            that identifies the user for which to get the public keys.
     * @return the public keys of the user with username.
     */
    public Set<PublicKey> get(String username) {
        Set<PublicKey> value = this.cache.getUnchecked(username);
        // This is a reference comparison, so a genuinely empty key set is cached normally. Only
        // the sentinel instance causes a reload.
        if (EXCEPTION_VALUE == value) {
            // The entry is invalidated after it is read, so this call still returns the sentinel
            // and the next call loads again.
            cache.invalidate(username);
        }
        return value;
    }

    /**
     * Checks if the user with username has the public key saved in this cache.
     * 
     * @param username
     *            that identifies the user which to authenticate.
     * @param publicKey
     *            that needs to be checked, if it was saved in this cache before.
     * @return true if the user with username has the public key saved, false
     *         otherwise.
     */
    public boolean contains(String username, PublicKey publicKey) {
        Set<PublicKey> publicKeys = get(username);

        return publicKeys.contains(publicKey);
    }

    /**
     * Invalidate an entry for a particular username.
     * 
     * @param username
     *            to be invalidated.
     */
    public void invalidate(String username) {
        cache.invalidate(username);
    }

    /**
     * Gets the public keys of the user with username if they are present in
     * this cache.
     * 
     * @param username
     *            for which to get the keys.
     * @return the set of public keys.
     */
    public Set<PublicKey> getIfPresent(String username) {
        // Does not load and returns null when there is no entry. It can also return the sentinel
        // without invalidating it.
        return cache.getIfPresent(username);
    }
}
