/*
 * Base for services that run doRun in the calling thread under a thread name starting with
 * TeamForge-Execution-. run logs any Throwable from doRun and rethrows it, so the service still
 * fails.
 */
package com.galroto.gerrit.concurrency;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExecutionService extends AbstractService {
  private static final Logger LOG = LoggerFactory.getLogger(ExecutionService.class);

  public ExecutionService() {
    super("TeamForge-Execution-");
  }

  @Override
  protected final void run() throws Exception {
    try {
      doRun();
    } catch (Throwable t) {
      LOG.error("Caught exception during service execution", t);
      throw t;
    }
  }

  protected abstract void doRun() throws Exception;
}
