/*
 * Wraps the injected "public_key" loading cache of users' public keys, loading a user's keys on
 * demand and dropping the entry when the loaded set is the EXCEPTION_VALUE sentinel, so the next
 * get loads again.
 */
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

@Singleton
public class UserSshKeyCache {

    // Sentinel value; it is dropped from the cache as soon as it is returned.
    static final Set<PublicKey> EXCEPTION_VALUE = Sets.newHashSet();

    static final Logger LOG = LoggerFactory.getLogger(UserSshKeyCache.class);

    private final LoadingCache<String, Set<PublicKey>> cache;

    @Inject
    public UserSshKeyCache(
            @Named("public_key") LoadingCache<String, Set<PublicKey>> cache) {
        this.cache = cache;
    }

    public Set<PublicKey> get(String username) {
        Set<PublicKey> value = cache.getUnchecked(username);
        // Identity comparison: only the sentinel instance matches, so an ordinary empty key set
        // from the loader stays cached. The sentinel is still returned, and because it is empty,
        // contains gives false.
        if (EXCEPTION_VALUE == value) {
            cache.invalidate(username);
        }
        return value;
    }

    public boolean contains(String username, PublicKey publicKey) {
        return get(username).contains(publicKey);
    }

    public void invalidate(String username) {
        cache.invalidate(username);
    }

    /**
     * Does not load; returns null when the user has no entry.
     */
    public Set<PublicKey> getIfPresent(String username) {
        return cache.getIfPresent(username);
    }
}
