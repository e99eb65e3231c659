/*
 * Hands Gerrit events to one background worker. onEvent only wraps and enqueues each event. The
 * worker, created over the same queue, consumes it on the executor's single named thread. stop
 * enqueues a terminate marker before the base class stops the executor.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.workers.ExecutorLifecycleListener;
import com.galroto.gerrit.workers.NamedThreadsFactory;
import com.google.gerrit.server.events.Event;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

@Singleton
public class OrcNotificationListener extends ExecutorLifecycleListener implements LifecycleEventListener {

	private final LinkedBlockingQueue<OrcReviewEventsWorker.ReviewEvent> events;
	private final OrcReviewEventsWorker eventsWorker;

	@Inject
	OrcNotificationListener(OrcReviewEventsWorker.Factory eventsWorkerFactory) {
		// The queue is unbounded, so offer in onEvent never blocks the calling Gerrit thread.
		events = new LinkedBlockingQueue<OrcReviewEventsWorker.ReviewEvent>();
		// The worker is built over this exact queue instance; the queue is the only channel
		// between onEvent and the worker.
		eventsWorker = eventsWorkerFactory.create(events);
	}

	@Override
	public void onEvent(Event event) {
		events.offer(new OrcReviewEventsWorker.ReviewEvent(event));
	}

	@Override
	public void start() {
		super.start();
		// The worker is submitted once per start call, on the single thread created by
		// createExecutor.
		executor.execute(eventsWorker);
	}

	@Override
	public void stop() {
		// The marker is enqueued behind any pending events and before the executor is stopped.
		events.offer(OrcReviewEventsWorker.TERMINATE_EVENT);
		super.stop();
	}

	@Override
	protected ExecutorService createExecutor() {
		return Executors.newSingleThreadExecutor(new NamedThreadsFactory("TeamForge-Review-Orc-Notification"));
	}

}
