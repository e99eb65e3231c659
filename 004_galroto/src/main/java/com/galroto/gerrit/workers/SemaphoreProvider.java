package com.galroto.gerrit.workers;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.Semaphore;

/**
 * Class that provides Semaphore objects associated to keys. For each new key, a new Semaphore
 * object is created and cached for the lifetime of the provider.
 *
 */
public class SemaphoreProvider<K> {

  /**
   * The cache has no size or time limit, so the same key always yields the same semaphore for the
   * provider's lifetime.
   */
  private final LoadingCache<K, Semaphore> semaphores;

  /**
   * Initializes a new semaphore provider with the specified fairness of the semaphores returned
   * by the provider.
   */
  public SemaphoreProvider(final boolean fair) {
    this.semaphores = CacheBuilder.newBuilder().build(new CacheLoader<K, Semaphore>() {
      @Override
      public Semaphore load(K key) throws Exception {
        // A single permit makes each semaphore a per-key lock. Fairness decides whether waiting
        // threads acquire it in arrival order.
        return new Semaphore(1, fair);
      }
    });
  }

  /**
   * Returns the semaphore associated to the specified key.
   *
   * @param key The key.
   */
  public Semaphore get(K key) {
    return semaphores.getUnchecked(key);
  }
}
