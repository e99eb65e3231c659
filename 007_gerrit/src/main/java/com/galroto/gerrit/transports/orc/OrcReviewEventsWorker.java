/*
 * Runs a single consumer loop that takes Gerrit review events from a shared blocking queue. Each
 * event is turned into the matching notification event by its injected factory and handed to
 * whatever transport the config returns for it. A producer stops the loop by putting
 * TERMINATE_EVENT on the queue; interrupting the thread also stops it. Events of any type not
 * checked in processEvent are dropped without notice.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.ChangeAbandonedNotificationEvent;
import com.galroto.gerrit.events.ChangeMergedNotificationEvent;
import com.galroto.gerrit.events.ChangeRestoredNotificationEvent;
import com.galroto.gerrit.events.CommentAddedNotificationEvent;
import com.galroto.gerrit.events.DraftPublishedNotificationEvent;
import com.galroto.gerrit.events.OrcEvent;
import com.galroto.gerrit.events.PatchSetCreatedNotificationEvent;
import com.galroto.gerrit.events.ReviewerAddedNotificationEvent;
import com.google.common.base.Optional;
import com.google.gerrit.server.events.ChangeAbandonedEvent;
import com.google.gerrit.server.events.ChangeMergedEvent;
import com.google.gerrit.server.events.ChangeRestoredEvent;
import com.google.gerrit.server.events.CommentAddedEvent;
import com.google.gerrit.server.events.DraftPublishedEvent;
import com.google.gerrit.server.events.Event;
import com.google.gerrit.server.events.PatchSetCreatedEvent;
import com.google.gerrit.server.events.ReviewerAddedEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OrcReviewEventsWorker implements Runnable {

    /**
     * Wraps a possibly null Gerrit event in an Optional, so the queue can hold a null-event
     * sentinel; LinkedBlockingQueue itself rejects null elements.
     */
    static class ReviewEvent {
        final Optional<Event> event;

        ReviewEvent(Event event) {
            this.event = Optional.fromNullable(event);
        }
    }

    /**
     * Assisted-inject factory: Guice supplies the factories and config, and the caller supplies
     * the queue.
     */
    interface Factory {
        OrcReviewEventsWorker create(LinkedBlockingQueue<ReviewEvent> queue);
    }

    /**
     * The stop signal, which is matched by reference only. A different ReviewEvent built with null
     * is skipped, not treated as a stop.
     */
    static final ReviewEvent TERMINATE_EVENT = new ReviewEvent(null);

    private static final Logger LOG = LoggerFactory.getLogger(OrcReviewEventsWorker.class);

    /**
     * Picks the RabbitMQ transport for each event, or none.
     */
    private final OrcNotificationConfig transportProvider;
    private final PatchSetCreatedNotificationEvent.Factory patchsetEventFactory;
    private final ReviewerAddedNotificationEvent.Factory reviewerEventFactory;
    private final CommentAddedNotificationEvent.Factory commentEventFactory;
    private final ChangeAbandonedNotificationEvent.Factory abandonedEventFactory;
    private final ChangeRestoredNotificationEvent.Factory restoredEventFactory;
    private final ChangeMergedNotificationEvent.Factory mergedEventFactory;
    private final DraftPublishedNotificationEvent.Factory publishedEventFactory;
    /**
     * Shared with the producer, which owns adding events and the sentinel.
     */
    private final LinkedBlockingQueue<ReviewEvent> queue;

    @Inject
    OrcReviewEventsWorker(OrcNotificationConfig transportProvider,
            PatchSetCreatedNotificationEvent.Factory patchsetEventFactory,
            ReviewerAddedNotificationEvent.Factory reviewerEventFactory,
            CommentAddedNotificationEvent.Factory commentEventFactory,
            ChangeAbandonedNotificationEvent.Factory abandonedEventFactory,
            ChangeRestoredNotificationEvent.Factory restoredEventFactory,
            ChangeMergedNotificationEvent.Factory mergedEventFactory,
            DraftPublishedNotificationEvent.Factory publishedEventFactory,
            @Assisted LinkedBlockingQueue<ReviewEvent> queue) {
        this.transportProvider = transportProvider;
        this.patchsetEventFactory = patchsetEventFactory;
        this.reviewerEventFactory = reviewerEventFactory;
        this.commentEventFactory = commentEventFactory;
        this.abandonedEventFactory = abandonedEventFactory;
        this.restoredEventFactory = restoredEventFactory;
        this.mergedEventFactory = mergedEventFactory;
        this.publishedEventFactory = publishedEventFactory;
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            do {
                // take blocks until an element is available and throws InterruptedException if the
                // thread is interrupted while waiting.
                final ReviewEvent event = queue.take();
                // Identity comparison, so only the shared constant ends the loop.
                if (TERMINATE_EVENT == event) {
                    break;
                }
                // A wrapper with no event, other than the sentinel, is ignored and the loop waits
                // for the next element.
                if (!event.event.isPresent()) {
                    continue;
                }
                // Only InterruptedException is caught, so a runtime exception from a factory or
                // transport leaves run and the worker stops taking events. The finally block still
                // logs the finish.
                processEvent(event.event.get());
            } while (true);
        } catch (InterruptedException e) {
            LOG.debug("Exception was thrown while wait for Review events was performed", e);
        } finally {
            LOG.info("Orc Review events worker was finished");
        }
    }

    /**
     * Checks each supported Gerrit event type in turn and returns after the first match. An event
     * that matches none of the seven types produces no notification.
     */
    private void processEvent(Event event) {
        if (event instanceof PatchSetCreatedEvent) {
            notify(patchsetEventFactory.create((PatchSetCreatedEvent) event));
            return;
        }
        if (event instanceof ReviewerAddedEvent) {
            notify(reviewerEventFactory.create((ReviewerAddedEvent) event));
            return;
        }
        if (event instanceof CommentAddedEvent) {
            notify(commentEventFactory.create((CommentAddedEvent) event));
            return;
        }
        if (event instanceof ChangeAbandonedEvent) {
            notify(abandonedEventFactory.create((ChangeAbandonedEvent) event));
            return;
        }
        if (event instanceof ChangeRestoredEvent) {
            notify(restoredEventFactory.create((ChangeRestoredEvent) event));
            return;
        }
        if (event instanceof ChangeMergedEvent) {
            notify(mergedEventFactory.create((ChangeMergedEvent) event));
            return;
        }
        if (event instanceof DraftPublishedEvent) {
            notify(publishedEventFactory.create((DraftPublishedEvent) event));
            return;
        }
    }

    private void notify(OrcEvent orcEvent) {
        // If the config returns no transport for this event, the event is not sent anywhere.
        Optional<OrcRabbitMqTransport> transport = transportProvider.get(orcEvent);
        if (transport.isPresent()) {
            transport.get().process(orcEvent);
        }
    }
}
