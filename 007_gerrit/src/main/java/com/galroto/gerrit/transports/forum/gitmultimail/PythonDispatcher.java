/*
 * Runs Python tasks on a fixed-size thread pool and keeps each task's future in a cache keyed by
 * task equality. A task equal to one still cached starts no new script run. Instead, it waits on
 * the stored future and processes that output itself. createExecutor supplies the pool, sized by
 * the injected poolSize.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.galroto.gerrit.annotations.MaxPythonExecutors;
import com.galroto.gerrit.workers.ExecutorLifecycleListener;
import com.galroto.gerrit.workers.NamedThreadsFactory;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PythonDispatcher extends ExecutorLifecycleListener {

  /**
   * Registers the dispatcher with Gerrit's lifecycle as a listener.
   */
  public static class Module extends LifecycleModule {
    @Override
    protected void configure() {
      listener().to(PythonDispatcher.class);
    }
  }

  /**
   * Tasks are cache keys, so equals and hashCode decide which dispatches share one script run.
   */
  public static interface PythonTask {
    MultiMailParams getParams();

    void processOutput(String output);

    @Override
    int hashCode();

    @Override
    boolean equals(Object other);
  }

  private static final Logger LOG = LoggerFactory.getLogger(PythonDispatcher.class);

  private final PythonExecutor pythonExecutor;
  private final MultiMailPythonScript.Factory multiMailFactory;
  private final int poolSize;

  // After 5 minutes of not being accessed, tasks will eventually
  // be evicted
  private final Cache<PythonTask, Future<String>> memory =
      CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES).build();

  @Inject
  PythonDispatcher(
      PythonExecutor pythonExecutor,
      MultiMailPythonScript.Factory multiMailFactory,
      @MaxPythonExecutors int poolSize) {
    this.pythonExecutor = pythonExecutor;
    this.multiMailFactory = multiMailFactory;
    this.poolSize = poolSize;
  }

  public void dispatch(final PythonTask task) {
    // This lookup counts as an access and resets the five-minute expiry of the entry.
    final Future<String> futureValue = memory.getIfPresent(task);
    if (futureValue != null) { // Task has been run before, instantly delegate its processing
      executor.execute(
          new Runnable() {

            @Override
            public void run() {
              try {
                // Blocks a pool thread until the first run finishes. A null result, from a failed
                // run, is not processed.
                String value = futureValue.get();
                if (value != null) {
                  task.processOutput(value);
                }
              } catch (InterruptedException e) {
                LOG.error("Task execution was interrupted", e);
              } catch (ExecutionException e) {
                LOG.error("Task execution was interrupted", e);
              }
            }
          });

      return;
    }

    final Future<String> future =
        executor.submit(
            new Callable<String>() {

              @Override
              public String call() {
                try {
                  // The script is built from this task's params, and its output is processed here
                  // and then stored for equal tasks.
                  MultiMailPythonScript script = multiMailFactory.create(task.getParams());
                  String value = pythonExecutor.execute(script);

                  task.processOutput(value);
                  return value;
                } catch (IOException e) {
                  LOG.error("Task execution was interrupted", e);
                } catch (InterruptedException e) {
                  LOG.error("Task execution was interrupted", e);
                }
                // The null is cached too, so equal tasks within the expiry window process nothing.
                return null;
              }
            });

    // The future is stored only after submission, so an equal task dispatched before this line
    // runs its own script.
    memory.put(task, future);
  }

  @Override
  protected ExecutorService createExecutor() {
    // Threads carry a common name so they can be told apart in thread dumps.
    return Executors.newFixedThreadPool(
        poolSize, new NamedThreadsFactory("TeamForge-Notification forum message builder"));
  }
}
