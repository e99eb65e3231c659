package com.galroto.gerrit.concurrency;

import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

/**
 * Runs the service in the calling thread and gives that thread a service
 * specific name while the service is running.
 */
abstract class AbstractService extends AbstractExecutionThreadService {
  private String oldName;
  private final String threadNamePrefix;

  AbstractService(String threadNamePrefix){
    this.threadNamePrefix = threadNamePrefix;
  }

  @Override
  protected void startUp() throws Exception {
    Thread t = Thread.currentThread();
    // Kept so that shutDown can restore the thread's name after the run.
    oldName = t.getName();
    t.setName(threadNamePrefix + this.serviceName());
  }

  @Override
  protected void shutDown() throws Exception {
    Thread.currentThread().setName(oldName);
  }

  @Override
  protected Executor executor() {
    // With the direct executor, startAsync runs startUp, run and shutDown in the caller, so the
    // rename applies to that thread.
    return MoreExecutors.directExecutor();
  }
}
