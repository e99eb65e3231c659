/*
 * Resolves the RabbitMQ transport for an event in two cached steps. The event's project name and
 * queue type are first looked up in the repository config cache. The config found there then keys
 * a named loading cache, whose loader builds a transport through the injected factory. If either
 * step finds nothing, the result is an absent transport, and an absent transport is evicted so the
 * next event for that config calls the factory again instead of reusing the miss.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.caches.GerritVisibleLoadingCacheHelper;
import com.galroto.gerrit.events.OrcEvent;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import javax.inject.Inject;

public class OrcNotificationConfig {

	private static final String CACHE_NAME = "orc_notification_transport";
	/**
	 * Registers the named cache that the constructor receives. Values are wrapped in Optional
	 * because a Guava loading cache refuses a null from its loader, while an absent value can be
	 * stored.
	 */
	public static final CacheModule MODULE = GerritVisibleLoadingCacheHelper
			.module(CACHE_NAME, 
					OrcRabbitMqConfig.class,
					new TypeLiteral<Optional<OrcRabbitMqTransport>>() {},
					OrcNotificationTransportLoader.class);

	private final OrcRabbitMqRepositoryConfigCache configCache;
	private final LoadingCache<OrcRabbitMqConfig, Optional<OrcRabbitMqTransport>> cache;

	@Inject
	OrcNotificationConfig(
			OrcRabbitMqRepositoryConfigCache configCache,
			@Named(CACHE_NAME) LoadingCache<OrcRabbitMqConfig, Optional<OrcRabbitMqTransport>> cache) {
		this.configCache = configCache;
		this.cache = cache;
	}

	public Optional<OrcRabbitMqTransport> get(OrcEvent event) {
		// The key pairs project name with queue type, so the same project can resolve different
		// configs for REVIEW and GIT_PUSH events.
		OrcRabbitMqRepositoryConfigCache.RepositoryKey configKey =
				new OrcRabbitMqRepositoryConfigCache.RepositoryKey(event.getProjectName(), event.getQueueType());
		Optional<OrcRabbitMqConfig> queueConfig = configCache.get(configKey);
		if(!queueConfig.isPresent()) {
			return Optional.absent();
		}
		// getUnchecked rethrows a checked exception from load as an unchecked one, and nothing is
		// cached for that key then.
		Optional<OrcRabbitMqTransport> transport = cache.getUnchecked(queueConfig.get());
		if(transport.isPresent()) {
			return transport;
		}
		cache.invalidate(queueConfig.get());
		return transport;
	}

	static class OrcNotificationTransportLoader
			extends
			CacheLoader<OrcRabbitMqConfig, Optional<OrcRabbitMqTransport>> {

		private final OrcRabbitMqTransport.Factory transportFactory;

		@Inject
		public OrcNotificationTransportLoader(
				OrcRabbitMqTransport.Factory transportFactory) {
			this.transportFactory = transportFactory;
		}

		@Override
		public Optional<OrcRabbitMqTransport> load(OrcRabbitMqConfig input)
				throws Exception {
			// fromNullable turns a null from the factory into absent, which the cache accepts
			// where a bare null would make it throw.
			return Optional.fromNullable(transportFactory.create(input));
		}

	}

}
