/*
 * Common base type for cache loaders mapping a string key to a set of public keys.
 */
package com.galroto.gerrit.caches;

import com.google.common.cache.CacheLoader;

import java.security.PublicKey;
import java.util.Set;

public abstract class SshKeyLoader extends CacheLoader<String, Set<PublicKey>>{
}
