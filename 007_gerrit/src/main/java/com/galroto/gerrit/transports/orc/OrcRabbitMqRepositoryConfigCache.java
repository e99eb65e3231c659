/*
 * Caches the RabbitMQ config per repository and queue type. The loader checks that the REST API is
 * available and fetches repository metadata. It then builds a project-level key for REVIEW or a
 * repository-level key for GIT_PUSH, and delegates to the project config cache, so a lookup passes
 * through two caches. Absent values are evicted on read. The two invalidate methods drop entries
 * either by repository name or by resolved config, scanning every entry of the map view.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.caches.GerritVisibleLoadingCacheHelper;
import com.galroto.gerrit.events.OrcEvent;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class OrcRabbitMqRepositoryConfigCache {

	private static final String CACHE_NAME = "repository_orc_notification_config";
	/**
	 * equals and hashCode use both fields, so one repository has a separate entry for each queue
	 * type.
	 */
	static class RepositoryKey {

		public final String repository;
		public final OrcEvent.QueueType type;

		public RepositoryKey(String repository, OrcEvent.QueueType type) {
			this.repository = repository;
			this.type = type;
		}

		@Override
		public int hashCode() {
			return Objects.hash(repository, type);
		}

		@Override
		public boolean equals(Object obj) {
			if(obj instanceof RepositoryKey) {
				RepositoryKey other = (RepositoryKey) obj;
				return Objects.equals(repository, other.repository) &&
					   Objects.equals(type, other.type);
			}
			return false;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("repository", repository)
					.add("type", type)
					.toString();
		}
	}

	public static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(
			CACHE_NAME, 
			RepositoryKey.class,
			new TypeLiteral<Optional<OrcRabbitMqConfig>>() {},
			Loader.class);

	private final LoadingCache<RepositoryKey, Optional<OrcRabbitMqConfig>> cache;

	@Inject
	OrcRabbitMqRepositoryConfigCache(
			@Named(CACHE_NAME) LoadingCache<RepositoryKey, Optional<OrcRabbitMqConfig>> cache) {
		this.cache = cache;
	}

	Optional<OrcRabbitMqConfig> get(RepositoryKey key) {
		// If the loader throws, getUnchecked rethrows it unchecked and nothing is cached.
		Optional<OrcRabbitMqConfig> value = cache.getUnchecked(key);
		if(!value.isPresent()) {
			cache.invalidate(key);
		}
		return value;
	}

	/**
	 * A null repoName throws NullPointerException before any scan. For example, invalidate("repo")
	 * removes both (repo, REVIEW) and (repo, GIT_PUSH). Invalidating while iterating the asMap
	 * view does not throw ConcurrentModificationException.
	 */
	void invalidate(String repoName) {
		Preconditions.checkNotNull(repoName);
		ConcurrentMap<RepositoryKey, Optional<OrcRabbitMqConfig>> mapView = cache.asMap();
		for(RepositoryKey key:mapView.keySet()) {
			if(repoName.equals(key.repository)) {
				cache.invalidate(key);
			}
		}
	}

	/**
	 * Removes every key whose present config equals the given one in all seven fields, so several
	 * repositories sharing a config are cleared together; absent values are skipped.
	 */
	void invalidate(OrcRabbitMqConfig config) {
		Preconditions.checkNotNull(config);
		ConcurrentMap<RepositoryKey, Optional<OrcRabbitMqConfig>> mapView = cache.asMap();
		for(Map.Entry<RepositoryKey, Optional<OrcRabbitMqConfig>> entry:mapView.entrySet()) {
			if(entry.getValue().isPresent()) {
				if(config.equals(entry.getValue().get())) {
					cache.invalidate(entry.getKey());
				}
			}
		}
	}

	private static class Loader
			extends
			CacheLoader<RepositoryKey, Optional<OrcRabbitMqConfig>> {

		private static final Logger LOG = LoggerFactory
				.getLogger(Loader.class);

		private final OrcRestApi orcApi;
		private final TeamForgeExtendedRepositoryDataProvider provider;
		private final OrcRabbitMqProjectConfigCache projectCache;

		@Inject
		Loader(OrcRestApi orcApi,
				TeamForgeExtendedRepositoryDataProvider provider,
				OrcRabbitMqProjectConfigCache projectCache) {
			this.orcApi = orcApi;
			this.provider = provider;
			this.projectCache = projectCache;
		}

		@Override
		public Optional<OrcRabbitMqConfig> load(RepositoryKey key)
				throws Exception {
			// An absent result here is evicted by get, so availability is checked again on the
			// next lookup.
			if(!orcApi.isOrcAvailable()) {
				LOG.debug("Orchestrate API is not available");
				return Optional.absent();
			}
			Optional<TeamForgeRepoMetaData> projectData = provider
					.get(key.repository);
			if(!projectData.isPresent()) {
				LOG.info("Couldn't retrive project data for given repo {}",
						key.repository);
				return Optional.absent();
			}
			// Each handled case assigns the key and the default case returns, so configKey is
			// never null at the final call.
			OrcToolAndSakProjectConfigEnsurer.ProjectKey configKey = null;
			switch(key.type) {
			case REVIEW:
				configKey = new OrcToolAndSakProjectConfigEnsurer.ProjectKey(
						projectData.get(), key.repository, key.type);
				break;
			case GIT_PUSH:
				// A ProjectRepositoryKey is assigned to a ProjectKey variable, so it passes to the
				// project cache as the same key type.
				configKey = new OrcToolAndSakProjectConfigEnsurer.ProjectRepositoryKey(
						projectData.get(), key.repository, key.type);
				break;
			default:
				LOG.info("Unknown key type {}", key.type);
				return Optional.absent();
			}
			// A present result is also cached here, so it sits in both caches; invalidating this
			// cache leaves the project cache entry in place.
			return projectCache.get(configKey);
		}

	}

}
