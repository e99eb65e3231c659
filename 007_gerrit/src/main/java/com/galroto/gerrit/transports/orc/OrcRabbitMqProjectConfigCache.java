/*
 * Caches the RabbitMQ config per project key. Each value is loaded by creating a config ensurer
 * for the key and returning its ensure result. get evicts an absent result right after reading it,
 * so only present configs stay cached and a project without a config is loaded again on every
 * lookup.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.caches.GerritVisibleLoadingCacheHelper;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

@Singleton
public class OrcRabbitMqProjectConfigCache {

	private static final String CACHE_NAME = "project_orc_notification_config";
	public static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(
			CACHE_NAME, 
			OrcToolAndSakProjectConfigEnsurer.ProjectKey.class,
			new TypeLiteral<Optional<OrcRabbitMqConfig>>() {},
			Loader.class);
	
	private final LoadingCache<OrcToolAndSakProjectConfigEnsurer.ProjectKey, Optional<OrcRabbitMqConfig>> cache;

	@Inject
	OrcRabbitMqProjectConfigCache(
			@Named(CACHE_NAME) LoadingCache<OrcToolAndSakProjectConfigEnsurer.ProjectKey, Optional<OrcRabbitMqConfig>> cache) {
		this.cache = cache;
	}
	
	public Optional<OrcRabbitMqConfig> get(
			OrcToolAndSakProjectConfigEnsurer.ProjectKey project) {
		// getUnchecked rethrows an exception from ensure as an unchecked one, and nothing is
		// cached for that key.
		Optional<OrcRabbitMqConfig> config = cache.getUnchecked(project);
		if(!config.isPresent()) {
			// Eviction happens after the value was read, so this caller still receives the absent
			// result.
			cache.invalidate(project);
		}
		return config;
	}

	private static class Loader
			extends
			CacheLoader<OrcToolAndSakProjectConfigEnsurer.ProjectKey, Optional<OrcRabbitMqConfig>> {

		private final OrcToolAndSakProjectConfigEnsurer.Factory configEnsurerFactory;

		@Inject
		Loader(OrcToolAndSakProjectConfigEnsurer.Factory configEnsurerFactory) {
			this.configEnsurerFactory = configEnsurerFactory;
		}

		@Override
		public Optional<OrcRabbitMqConfig> load(
				OrcToolAndSakProjectConfigEnsurer.ProjectKey key)
				throws Exception {
			// The key may be a ProjectRepositoryKey passed from the repository cache; it reaches
			// the factory unchanged.
			OrcToolAndSakProjectConfigEnsurer configEnsurer = configEnsurerFactory.create(key);
			return configEnsurer.ensure();
		}

	}

}
