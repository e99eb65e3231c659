/*
 * Base for sync services whose worker thread is named with the prefix "TeamForge-Sync-". run wraps
 * doRun, logging and rethrowing any throwable. The nested Factory builds one service per project
 * name string.
 */
package com.galroto.gerrit.concurrency;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SyncService extends AbstractService {

    private static final Logger LOG = LoggerFactory.getLogger(SyncService.class);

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
     * Creates a new, not yet started service for the given project name; the caller starts it with
     * startAsync.
     */
    public interface Factory<T extends SyncService> {
        T create(String projectName);
    }
}
