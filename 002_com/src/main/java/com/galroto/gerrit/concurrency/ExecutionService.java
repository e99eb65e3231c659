/*
 * Base for execution services whose worker thread is named with the prefix "TeamForge-Execution-".
 * Subclasses implement doRun; run logs any throwable and rethrows it, so the service fails.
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
            // Rethrowing after logging lets the Guava service move to its failed state instead of
            // ending normally.
            throw t;
        }
    }

    protected abstract void doRun() throws Exception;
}
