package com.galroto.gerrit.concurrency;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DroppingSchedulerNotifier simply queues up the notifications from multiple schedulers into a blocking queue
 * in the order they come. This notifier starts one single thread, upon start method being called, which takes from the blocking queue
 * and notifies the listeners; waits if empty.
 * Thus the events are delivered to the listeners in the order in which they were reported.
 */
public class DroppingSchedulerNotifier {
    /**
     * TERMINATE_QUEUE only ends a deliverer thread and is never passed to listeners.
     */
    public enum State {
        REQUESTED,
        READY_TO_RUN,
        DROPPED,
        SCHEDULED,
        TASK_STARTED,
        TASK_FINISHED,
        PROCESSING_STARTED,
        PROCESSING_FINISHED,
        TERMINATE_QUEUE
    }

    public static class Notification {
        public final String service;
        public final String param;
        public final State state;
        /**
         * Time in milliseconds when the notification was queued, not when it was delivered.
         */
        public final Long timestamp;

        public Notification(String service, String param, State state, Long timestamp) {
            this.service = service;
            this.param = param;
            this.state = state;
            this.timestamp = timestamp;
        }
    }

    private static final Logger LOG =
            LoggerFactory.getLogger(DroppingSchedulerNotifier.class);

    private final LinkedBlockingQueue<Notification> notifications;
    private final Set<Listener> listeners;

    private final AtomicBoolean started;
    private final LinkedList<Thread> deliverers;
    private final String notificationFor;
    private final Object lock;

    /**
     * The annotation's simple name is used only to label log messages.
     */
    public DroppingSchedulerNotifier(final Class<? extends Annotation> annotationClazz) {
        notificationFor = annotationClazz.getSimpleName();
        notifications = new LinkedBlockingQueue<>();
        // Listeners are signalled in registration order. Registering a listener already present
        // has no effect and returns false.
        listeners = Collections.synchronizedSet(Sets.<Listener>newLinkedHashSet());
        started = new AtomicBoolean(false);
        lock = new Object();
        deliverers = Lists.newLinkedList();
    }

    public void notify(final String serviceName, final String param, final State state) {
        // The queue is unbounded, so offer never blocks or rejects. Listeners are signalled later,
        // on the deliverer thread.
        notifications.offer(new Notification(serviceName, param, state, System.currentTimeMillis()));
    }

    public boolean registerListener(final Listener listener) {
        return listeners.add(listener);
    }

    public boolean deregisterListener(final Listener listener) {
        return listeners.remove(listener);
    }

    /**
     * Will start servicing the notification queue with one new notification deliverer, iff
     * it is not already started.
     * It can be called multiple times but will start only once.
     */
    public void start() {
        synchronized (lock) {
            // The lock makes the check and the start one step, so concurrent calls start only one
            // deliverer. After stop, start creates a new thread.
            if (started.get()) {
                return;
            }
            final Thread thread = new Thread(new NotificationDeliverer());
            deliverers.add(thread);
            thread.start();
            started.set(true);
            LOG.debug("Notification deliverer for {} was started.", notificationFor);
        }
    }

    /**
     * Will stop the notification deliverers and empty the deliverer list.
     * It will add special notifications to ensure poisoning of the notification deliverer threads.
     */
    public void stop() {
        synchronized (lock) {
            // add one termination notification per deliverer thread
            for (int i = 0; i < deliverers.size(); ++i) {
                // One termination notification per deliverer. Notifications queued before it are still
                // delivered first.
                notify("Notifier", "end-of-job", State.TERMINATE_QUEUE);
            }

            // This waits for the threads, so a later start cannot take their termination
            // notifications. Each one exits when it takes its termination notification.
            try {
                for (Thread deliverer : deliverers) {
                    if (deliverer != Thread.currentThread()) {
                        deliverer.join();
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            deliverers.clear();
            started.set(false);
        }
    }

    protected class NotificationDeliverer implements Runnable {
        @Override
        public void run() {
            try {
                // take blocks while the queue is empty. The loop ends on TERMINATE_QUEUE or on
                // interruption.
                while (deliverNotification(notifications.take())) {
                }
                LOG.debug("Notifications deliverer for {} was finished", notificationFor);
            } catch (InterruptedException e) {
                LOG.debug("Exception was thrown while wait for notification for {} was in progress", notificationFor, e);
            }
        }

        private boolean deliverNotification(final Notification notification) {
            // the termination notification ends the delivery loop
            // after all notifications queued before it were delivered
            if (State.TERMINATE_QUEUE.equals(notification.state)) {
                return false; // nothing else is being done from this moment
            } else {
                // Listeners run on the deliverer thread, so a slow listener delays every later
                // notification.
                for (Listener listener : Lists.newArrayList(listeners)) {
                    listener.signal(notification);
                }
            }
            return true;
        }
    }

    public interface Listener {
        public void signal(Notification notification);
    }
}
