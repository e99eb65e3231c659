/*
 * Keeps one open RabbitMQ connection per OrcRabbitMqConfig, opening it through Loader the first
 * time get asks for that config. Each connection carries a shutdown listener that drops the config
 * from OrcRabbitMqRepositoryConfigCache and from this cache, so the next get opens a fresh
 * connection.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.StopwatchUtil;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class RabbitMqConnectionCache {
    private static final Logger LOG = LoggerFactory.getLogger(RabbitMqConnectionCache.class);

    /**
     * No size limit or expiry is set; an entry leaves only when its connection's shutdown listener
     * invalidates it.
     */
    private final LoadingCache<OrcRabbitMqConfig, Connection> cache;

    @Inject
    RabbitMqConnectionCache(Loader loader) {
        this.cache = CacheBuilder.newBuilder().build(loader);
    }

    Optional<Connection> get(OrcRabbitMqConfig config) {
        try {
            // A failed load is not cached, so a later get for the same config tries to connect
            // again.
            return Optional.of(cache.get(config));
        } catch (ExecutionException e) {
            LOG.debug("Failed connect to: {}", config.server, e);
            return Optional.absent();
        }
    }

    static class Loader extends CacheLoader<OrcRabbitMqConfig, Connection> {
        private final OrcRabbitMqRepositoryConfigCache configCache;
        /**
         * A Provider rather than the cache itself, because the cache is built with this loader.
         * get() is only called later, from the shutdown listener.
         */
        private final Provider<RabbitMqConnectionCache> connProvider;

        @Inject
        Loader(OrcRabbitMqRepositoryConfigCache configCache, Provider<RabbitMqConnectionCache> connProvider) {
            this.configCache = configCache;
            this.connProvider = connProvider;
        }

        @Override
        public Connection load(final OrcRabbitMqConfig config) throws Exception {
            LOG.info("Connecting to: {}", config.server);
            StopwatchUtil stopwatch = StopwatchUtil.start(LOG);

            ConnectionFactory factory = new ConnectionFactory();
            factory.setUsername(config.user);
            factory.setPassword(config.pass);
            factory.setUri(config.server);

            Connection conn = factory.newConnection();
            conn.addShutdownListener(new ShutdownListener() {
                @Override
                public void shutdownCompleted(ShutdownSignalException cause) {
                    LOG.info("Disconnecting from {}, because of: {}",
                            config.server, cause.getMessage());
                    // Clearing both caches makes the next lookup reload the config and reconnect,
                    // instead of handing out the closed connection.
                    configCache.invalidate(config);
                    connProvider.get().cache.invalidate(config);
                }
            });

            stopwatch.stop(String.format("Connection to: %s established in: {}", config.toString()));
            return conn;
        }
    }
}
