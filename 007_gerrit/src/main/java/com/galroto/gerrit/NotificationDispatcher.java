/*
 * Delivers notification events asynchronously on one named worker thread, whose executor comes
 * from the lifecycle base class. A dispatch queues a task that asks the project notification
 * config for the transports matching the event. That task then queues one further task per
 * transport to process the event. The nested module registers the dispatcher as a lifecycle
 * listener.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.config.ProjectNotificationConfigProvider;
import com.galroto.gerrit.workers.ExecutorLifecycleListener;
import com.galroto.gerrit.workers.NamedThreadsFactory;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Singleton
public class NotificationDispatcher extends ExecutorLifecycleListener {

  public static class Module extends LifecycleModule {
    @Override
    protected void configure() {
      listener().to(NotificationDispatcher.class);
    }
  }

  private final ProjectNotificationConfigProvider configProvider;

  @Inject
  NotificationDispatcher(ProjectNotificationConfigProvider configProvider) {
    this.configProvider = configProvider;
  }

  /**
   * Returns at once. Failures in the lookup or in a transport happen on the worker thread and are
   * not reported to the caller.
   */
  public void dispatch(NotificationEvent event) {
    // The project's notification config picks the transports for this event in a queued task, as
    // building a transport may wait for TeamForge. Each transport gets its own queued task.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        for (final NotificationTransport transport : configProvider.get(event)) {
          executor.execute(new Runnable() {
            @Override
            public void run() {
              transport.process(event);
            }
          });
        }
      }
    });
  }

  @Override
  protected ExecutorService createExecutor() {
    // A single thread runs tasks one at a time in submission order. A transport task therefore
    // always runs after the lookup that queued it, and no two transports run at the same time.
    return Executors.newSingleThreadExecutor(new NamedThreadsFactory("TeamForge-Notification"));
  }
}
