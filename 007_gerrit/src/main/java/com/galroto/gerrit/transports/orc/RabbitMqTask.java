/*
 * Runs one dispatcher task against a RabbitMQ server. It takes a connection for the given
 * configuration from the connection cache, opens a new channel on it, and passes the task the
 * configuration's sak value and that channel. It closes the channel again whatever the outcome. A
 * missing connection drops the task after logging. A failed execution also drops the task, and it
 * invalidates this configuration's entry in the repository configuration cache as well.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.StopwatchUtil;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RabbitMqTask implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(RabbitMqTask.class);

    /**
     * Assisted-injection factory: the configuration and task come from each call, and the two
     * caches come from the injector.
     */
    interface Factory {
        RabbitMqTask create(OrcRabbitMqConfig config, RabbitMqDispatcher.Task task);
    }

    private final OrcRabbitMqConfig config;
    private final RabbitMqDispatcher.Task task;
    private final OrcRabbitMqRepositoryConfigCache configCache;
    private final RabbitMqConnectionCache connection;

    @Inject
    RabbitMqTask(OrcRabbitMqRepositoryConfigCache configCache,
                 RabbitMqConnectionCache connection,
                 @Assisted OrcRabbitMqConfig config,
                 @Assisted RabbitMqDispatcher.Task task) {
        this.configCache = configCache;
        this.task = task;
        this.config = config;
        this.connection = connection;
    }

    @Override
    public void run() {
        StopwatchUtil stopwatch = StopwatchUtil.start(LOG);

        Optional<Connection> connOpt = connection.get(config);
        // With no connection the method returns before the stopwatch is stopped, so no timing is
        // logged for a dropped task.
        if (!connOpt.isPresent()) {
            LOG.info("Cannot get connection to {}. Task {} will be dropped", config.server, task.name());
            return;
        }
        Channel channel = null;
        try {
            channel = connOpt.get().createChannel();
            task.execute(config.sak, channel);

        } catch (ShutdownSignalException|IOException e) {
            // Drops the cached entry for this configuration so that later lookups do not reuse it
            // after a broken channel or connection.
            configCache.invalidate(config);
            LOG.error("Execution of task: {} failed on {}. Task will be dropped",
                    task.name(),
                    config.server,
                    e);

        } finally {
            // The channel stays null when createChannel itself threw, and then there is nothing to
            // close.
            if (channel != null) {
                try {
                    channel.close();

                } catch (IOException|TimeoutException  e) {
                    LOG.error("Cannot close channel to {}", config.server, e);
                }
            }
        }
        // The task name is formatted in first, and the remaining {} placeholder is left in the
        // string for the stopwatch.
        stopwatch.stop(String.format("Task %s transferred in: {}", task.name()));
    }
}
