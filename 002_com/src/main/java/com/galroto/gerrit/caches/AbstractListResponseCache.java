package com.galroto.gerrit.caches;

import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.google.inject.Provider;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * Abstract Response cache which provides methods to retrieve all cached elements.
 *
 */
public abstract class AbstractListResponseCache<V> extends AbstractResponseCache<String, V> {

  /**
   * A real row keyed with this value would be hidden from getAll.
   */
  private static final String ALL_KEY = "all-entries-key";

  // filter out the special key which shows that the cache is fully loaded
  private final Predicate<Map.Entry<String, Response<V>>> FILTER =
      new Predicate<Map.Entry<String, Response<V>>>() {
        @Override
        public boolean apply(Map.Entry<String, Response<V>> entry) {
          return !ALL_KEY.equals(entry.getKey());
        }
      };

  AbstractListResponseCache(Class<? extends AbstractResponseCache<String, V>> clazz,
      final LoadingCache<String, Response<V>> cache) {
    super(clazz, cache);
  }

  /**
   * Can be used when all values in the cache are needed. This method will produce a load of the
   * cache, if not done before.
   *
   * @return a filtered view of all cached items.
   */
  public Collection<Response<V>> getAll() {
    // Loading the sentinel stores every row; while the sentinel stays cached, later calls skip the
    // source. A failed load is dropped by get, so the next call retries.
    fillUpCache();
    ConcurrentMap<String, Response<V>> cachedData = cache.asMap();
    // filterEntries gives a live view, so the returned values follow later puts and invalidations.
    Map<String, Response<V>> entries = Maps.filterEntries(cachedData, FILTER);
    return entries.values();
  }

  /**
   * Invalidates one item in the cache.
   *
   * @param key the key saved in the cache.
   */
  public void invalidate(String key) {
    cache.invalidate(key);
  }

  /**
   * Invalidates all items in the cache.
   */
  public void invalidateAll() {
    cache.invalidateAll();
  }

  private void fillUpCache() {
    // by calling get with the special key, we load all values from the source
    get(ALL_KEY);
  }

  /**
   * A generic loader which has the obligation to trigger the loading of the external source. It
   * also provides the advantage of saving the values returned from the source upon final load in a
   * happy path with only one request to the source, to the cache.
   *
   * @param <V> Value returned.
   * @param <R> Raw value returned from the source.
   */
  abstract static class Loader<V, R>
      extends CacheLoader<String, Response<V>> {

    private final Getter<R> listGetter;
    private final Function<R, V[]> listToArrayTransformer;
    private final Function<V, String> keyGetter;

    // The singleton cache can be introduced as a constant dependency without
    // having circular runtime dependencies.
    private final Provider<LoadingCache<String, Response<V>>> cacheProvider;

    Loader(Getter<R> listGetter, Function<R, V[]> listToArrayTransformer,
        Function<V, String> keyGetter,
        Provider<LoadingCache<String, Response<V>>> cacheProvider) {

      this.listGetter = listGetter;
      this.listToArrayTransformer = listToArrayTransformer;
      this.keyGetter = keyGetter;
      this.cacheProvider = cacheProvider;
    }

    /**
     * Each individual retrieval will load the whole data into the cache and return the single
     * requested value.
     */
    @Override
    public Response<V> load(String key) throws Exception {

      Response<R> response = listGetter.get();

      if (!response.payload().isPresent()) {
        // On failure nothing is put for other keys; only the requested key receives the error.
        return Response.toErrorResponseOfType(response);
      }
      // A key not found among the rows, such as the sentinel, gets this missing response.
      Response<V> result = Response.missing();

      R rows = response.payload().get();
      LoadingCache<String, Response<V>> cache = cacheProvider.get();

      for (V row : listToArrayTransformer.apply(rows)) {
        Response<V> payload = Response.withPayload(row);
        String rowKey = keyGetter.apply(row);
        // The requested row is returned, not put, since the cache stores the loader's result under
        // that key itself.
        if (key.equals(rowKey)) {
          result = payload;
        } else {
          // Rows for other keys overwrite what was cached for them; with duplicate keys the last
          // row wins.
          cache.put(rowKey, payload);
        }
      }
      return result;
    }

    interface Getter<R> {
      Response<R> get();
    }
  }
}
