/*
 * Exercises the rotating container with a ring size of three. The PluginCacheInitializer here has
 * both getCache overrides return fresh in-memory Guava caches, so no site or H2 store is involved.
 */
package com.galroto.gerrit.caches;

import static org.junit.Assert.assertEquals;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;

import java.nio.file.Paths;

import org.junit.Test;

/**
 * The ring behind the commit-object queue, on in-memory caches in place of H2.
 */
public class PluginRotatedH2CacheContainerTest {
  private final PluginCacheInitializer caches = new PluginCacheInitializer(Paths.get("."), "") {
    @Override
    protected void addModules() {
    }

    @Override
    public <K, V> Cache<K, V> getCache(String name, Class<K> key, Class<V> value) {
      // Each call builds a new unbounded cache, so the caches share no state through this
      // initializer.
      return CacheBuilder.newBuilder().build();
    }

    @Override
    public <K, V> Cache<K, V> getCache(String name, Class<K> key, Class<V> value, Cache<K, V> wrapper) {
      return CacheBuilder.newBuilder().build();
    }
  };

  @Test
  public void fullRingIsReadWhole() {
    final CacheParameters params = new CacheParameters(caches);
    PluginRotatedH2CacheContainer<String> ring =
        new PluginRotatedH2CacheContainer<>(caches, "ring", String.class, () -> params, 3);
    ring.addToCache("a");
    ring.addToCache("b");
    ring.addToCache("c");
    assertEquals(ImmutableList.of("a", "b", "c"), ring.getAll().values().asList());
    assertEquals(ImmutableList.of("a", "b", "c"), ring.getAllAndInvalidate());
  }
}
