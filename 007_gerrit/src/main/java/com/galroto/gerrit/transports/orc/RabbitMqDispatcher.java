/*
 * Publishes RabbitMQ messages on a fixed-size pool of named threads, registered as a Gerrit
 * lifecycle listener. dispatch wraps a config and a Task through RabbitMqTask.Factory and submits
 * the result to the inherited executor, which createExecutor supplies.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.MaxOrchestrateExecutors;
import com.galroto.gerrit.workers.ExecutorLifecycleListener;
import com.galroto.gerrit.workers.NamedThreadsFactory;
import com.google.common.base.Charsets;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

@Singleton
class RabbitMqDispatcher extends ExecutorLifecycleListener {

    /**
     * Binding this class as a lifecycle listener lets ExecutorLifecycleListener create and shut
     * down the pool with the server.
     */
    static final Module MODULE = new LifecycleModule() {
        @Override
        protected void configure() {
            listener().to(RabbitMqDispatcher.class);
        }
    };

    private final int poolSize;
    private final RabbitMqTask.Factory amqTaskFactory;

    /**
     * Subclasses supply the queue, logger and a JSON payload built from the given string. execute
     * then sends that payload to the queue.
     */
    abstract static class Task {
        abstract String name();

        abstract String jsonPayload(String sak);

        abstract String queueName();

        abstract Logger log();

        void execute(String sak, Channel channel) throws IOException {
            // The queue is declared durable, non-exclusive and not auto-deleted before each
            // publish, so the target queue exists before the message is sent.
            channel.queueDeclare(queueName(), true, false, false, null);

            String exchangeName = "";
            byte[] messageBodyBytes = jsonPayload(sak).getBytes(Charsets.UTF_8);
            // Persistent delivery mode, together with the durable queue, keeps the message across
            // a broker restart.
            channel.basicPublish(exchangeName, queueName(), MessageProperties.PERSISTENT_TEXT_PLAIN, messageBodyBytes);
        }
    }

    @Inject
    RabbitMqDispatcher(RabbitMqTask.Factory amqTaskFactory, @MaxOrchestrateExecutors int poolSize) {
        this.amqTaskFactory = amqTaskFactory;
        this.poolSize = poolSize;
    }

    void dispatch(final OrcRabbitMqConfig config, final Task taks) {
        // Returns as soon as the task is queued; the caller does not wait for the publish.
        executor.submit(amqTaskFactory.create(config, taks));
    }


    @Override
    protected ExecutorService createExecutor() {
        return Executors.newFixedThreadPool(poolSize,
                new NamedThreadsFactory("TeamForge-Notification Orchestrate message builder"));
    }
}
