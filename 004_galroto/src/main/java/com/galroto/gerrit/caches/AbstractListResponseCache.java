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
 * Base class for list-type of caches of this plugin.
 */
public abstract class AbstractListResponseCache<V>
		extends AbstractResponseCache<String, V> {

	/**
	 * Synthetic key. Loading it pulls the whole list and stores every row under its own key. The
	 * filter hides it from getAll.
	 */
	private static final String ALL_KEY = "all-entries-key";

	private final Predicate<Map.Entry<String, Response<V>> > FILTER =
			new Predicate<Map.Entry<String, Response<V>>>(){

				@Override
				public boolean apply(Map.Entry<String, Response<V>> entry) {
					return !ALL_KEY.equals(entry.getKey());
				}};

	AbstractListResponseCache(
			Class<? extends AbstractResponseCache<String, V>> clazz,
			LoadingCache<String, Response<V>> cache) {

		super(clazz, cache);
	}

	/**
	 * Provides views on all the cached response objects.
	 * Missing and errored responses are also included.
	 */
	public Collection<Response<V>>  getAll(){
		// Loading ALL_KEY first populates the per-row entries. The result is a live filtered view
		// of the cache map, so later invalidations change it.
		fillUpCache();
		final ConcurrentMap<String, Response<V>> cachedData = cache.asMap();
		final Map<String, Response<V>> entries = Maps.filterEntries(cachedData, FILTER);
		return entries.values();
	}

	public void invalidate(final String id) {
		cache.invalidate(id);
	}

	public void invalidateAll() {
		cache.invalidateAll();
	}

	/**
	 * Fill up the cache by calling an operation that fills up the cache
	 * in a calculated way.
	 */
	private void fillUpCache(){
		get(ALL_KEY); // the loader fills up the cache
	}

	/**
	 *
	 * @param <R> The type of the possible return value of the list getter.
	 * @param <V> The type of the iterated objects calculated from the list of R
	 *          objects.
	 */
	abstract static class Loader<V, R> extends CacheLoader<String, Response<V>> {

		Loader(Getter<R> listGetter,
			Function<R, V[]> listToArrayTransformer,
			Function<V, String> keyGetter,
			Provider<LoadingCache<String, Response<V>>> cacheProvider) {

			this.listGetter = listGetter;
			this.listToArrayTransformer = listToArrayTransformer;
			this.keyGetter = keyGetter;
			this.cacheProvider = cacheProvider;
		}

		@Override
		public Response<V> load(final String key) throws Exception {

			final Response<R> response = listGetter.get();
			// A failed list fetch gives an error response for the requested key only. No other
			// entries are written.
			if(!response.payload().isPresent()) {
				return Response.toErrorResponseOfType(response);
			}

			Response<V> result = Response.missing();
			final R rows = response.payload().get();
			final LoadingCache<String, Response<V>> cache = cacheProvider.get();
			// Every row except the requested one is put into the cache directly. The requested row
			// is returned, and the cache stores it itself. If no row matches, the key is cached as
			// missing. When two rows share a key, the later row wins.
			for(final V row : listToArrayTransformer.apply(rows)){

				final Response<V> payload = Response.withPayload(row);
				final String rowKey = keyGetter.apply(row);
				if(key.equals(rowKey)) {
					result = payload;
					continue;
				}
				cache.put(rowKey, payload);
			}
			return result;
		}

		private final Getter<R> listGetter;
		private final Function<R, V[]> listToArrayTransformer;
		private final Function<V, String> keyGetter;
		private final Provider<LoadingCache<String, Response<V>>> cacheProvider;

		interface Getter<R> {
			Response<R> get();
		}
	}
}
