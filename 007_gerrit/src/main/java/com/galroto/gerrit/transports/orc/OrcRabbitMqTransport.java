/*
 * Turns an Orchestrate event into a task for a RabbitMQ dispatcher, choosing the task kind from
 * the queue type in the configuration this instance was created with. Events without data are
 * skipped, and unsupported queue types are logged and dropped.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.OrcEvent;
import com.google.common.base.Optional;
import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements Orchestrate event transport.
 */
public class OrcRabbitMqTransport {
    private static final Logger LOG = LoggerFactory.getLogger(OrcRabbitMqTransport.class);

    private final OrcRabbitMqConfig descriptor;
    private final RabbitMqDispatcher dispatcher;
    private final OrcReviewTask.Factory reviewTaskFactory;
    private final OrcGitPushTask.Factory gitPushTaskFactory;
    private final OrcCommitSourceCache sourceCache;


    /**
     * Assisted-injection factory: Guice supplies the other constructor arguments, and the caller
     * passes only the per-queue config.
     */
    interface Factory {
        OrcRabbitMqTransport create(OrcRabbitMqConfig descriptor);
    }

    @Inject
    OrcRabbitMqTransport(RabbitMqDispatcher dispatcher,
                         OrcReviewTask.Factory reviewTaskFactory,
                         OrcGitPushTask.Factory gitPushTaskFactory,
                         OrcCommitSourceCache sourceCache,
                         @Assisted OrcRabbitMqConfig descriptor) {
        this.dispatcher = dispatcher;
        this.reviewTaskFactory = reviewTaskFactory;
        this.gitPushTaskFactory = gitPushTaskFactory;
        this.sourceCache = sourceCache;
        this.descriptor = descriptor;
    }

    public void process(OrcEvent event) {
        Optional<OrcData> data = event.getOrcData();
        if (!data.isPresent()) {
            LOG.debug("Event {} has no data to send", event);
            return; // some events may not have data to send
        }

        RabbitMqDispatcher.Task task = null;
        // The queue type is fixed per instance, so every event sent to one transport takes the
        // same branch.
        switch (descriptor.type) {
            case REVIEW:
                task = reviewTaskFactory.create(data.get());
                // Calls the source cache for the event's project; only review events make this
                // lookup.
                sourceCache.get(event.getProjectName());
                break;
            case GIT_PUSH:
                task = gitPushTaskFactory.create(data.get());
                break;
            default:
                LOG.info(
                        "Unsupported queue type {} was provided. Notification {} will not be transported.",
                        descriptor.type, event);
                return;
        }
        // Reached only for REVIEW or GIT_PUSH, so task is never null here.
        dispatcher.dispatch(descriptor, task);

    }
}
