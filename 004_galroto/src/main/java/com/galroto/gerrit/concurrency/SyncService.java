package com.galroto.gerrit.concurrency;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for per-target tasks. While running, the calling thread is named "TeamForge-Sync-" followed
 * by the service name.
 */
public abstract class SyncService extends AbstractService {
  private static final Logger LOG = LoggerFactory.getLogger(SyncService.class);

  /**
   * Logs any error no matter if subclass implementation do it on its own or
   * not
   */
  @Override
  protected final void run() throws Exception {
    try {
      doRun();
    } catch (Throwable t) {
      LOG.error("Caught exception during service execution", t);
      throw t;
    }
  }

  public SyncService() {
    super("TeamForge-Sync-");
  }

  protected abstract void doRun() throws Exception;

  /**
   * Creates a service implementation for the given target.
   */
  public interface Factory<T extends SyncService> {
    public T create(String target);
  }
}
