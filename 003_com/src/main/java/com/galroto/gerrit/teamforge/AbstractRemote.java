/*
 * Base for TeamForge SOAP clients. Subclasses wrap each operation in a RemoteCallable and hand it
 * to doRemoteCall. That method serializes calls through the synchronizer, passes the current
 * session id, and turns every outcome into a Response instead of throwing. A session fault
 * refreshes the session id and retries within maxRetryCount, and a missing-object fault yields an
 * empty Response. Any other failure yields a Response carrying the exception.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.fault.LoginFault;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.google.common.base.Optional;
import com.google.gerrit.common.auth.AuthException;

import java.rmi.RemoteException;

import org.apache.axis.AxisFault;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractRemote {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractRemote.class);
    private final int maxRetryCount;
    private final TeamForgeSessionIdProvider provider;
    private final RemoteAccessSynchronizer synchronizer;

    /**
     * Set once in the constructor; after that it is replaced only when a call reports a session
     * fault.
     */
    private Optional<String> sessionId;

    /**
     * The name is used only in log messages and for the checkCredentials log-level choice.
     */
    interface RemoteCallable<T> {
        String name();

        T call(String sessionId) throws RemoteException;
    }

    AbstractRemote(final TeamForgeSessionIdProvider provider,
                   final RemoteAccessSynchronizer synchronizer,
                   @MaximumRemoteCallRetry int maxRetryCount) throws AuthException {
        this.provider = provider;
        this.sessionId = provider.get();
        this.synchronizer = synchronizer;
        this.maxRetryCount = maxRetryCount;
    }

    <T> Response<T> doRemoteCall(final RemoteCallable<T> callable) {
        return doRemoteCall(callable, 0);
    }

    /**
     * The inner finally releases the sync before any catch runs, so a retry acquires the sync
     * again instead of nesting inside the held one. A null result becomes an absent payload.
     */
    private <T> Response<T> doRemoteCall(final RemoteCallable<T> callable, final int counter) {
        try {
            synchronizer.acquireSync();

            try {
                final T result = callable.call(sessionId.or(""));
                return new Response<T>(Optional.fromNullable(result));
            } finally {
                synchronizer.releaseSync();
            }
        } catch (AxisFault e) {
            if (ExceptionWrapper.isSessionException(e)) {
                LOG.info("Session expired, creating new one");
                // If the refresh itself fails, sessionId becomes absent. The retry still proceeds
                // and consumes budget.
                sessionId = newSessionId();
                return retryCall(callable, counter);
            } else if (ExceptionWrapper.isMissingObject(e)) {
                return new Response<T>(Optional.<T>absent());
            } else {
                logCallFailure(callable.name());
                return new Response<T>(e);
            }
        } catch (RemoteException e) {
            logCallFailure(callable.name());
            return new Response<T>(e);
        } catch (Exception e) {
            LOG.error(
                    String.format("Unexpected error occur while accessing TeamForge service %s", callable.name()),
                    e);
            return new Response<T>(e);
        }
    }

    /**
     * Maps an AuthException from the provider to absent instead of propagating it.
     */
    private Optional<String> newSessionId() {
        try {
            return provider.get();
        } catch (AuthException e) {
            LOG.error("Cannot create new TeamForge session");
            return Optional.absent();
        }
    }

    /**
     * Worked example with maxRetryCount 2: the first attempt runs with counter 0, and retries run
     * with counters 1 and 2. A session fault at counter 2 returns a LoginFault response, so at
     * most three calls are made.
     */
    private <T> Response<T> retryCall(final RemoteCallable<T> callable, final int counter) {
        if (maxRetryCount > counter) {
            LOG.info("Retrying call {} ({}/{})", callable.name(), counter, maxRetryCount);
            return doRemoteCall(callable, counter + 1);
        } else {
            LOG.info("Maximum retry count reached");
            return new Response<T>(new LoginFault("Reached maximum retry count"));
        }
    }

    private void logCallFailure(String callName) {
        final String msg = String.format("Remote call %s failed", callName);
        // Failed calls whose name starts with checkCredentials are logged at debug level; all
        // others are logged at error level.
        if (callName != null && callName.startsWith("checkCredentials")) {
            LOG.debug(msg);
        } else {
            LOG.error(msg);
        }
    }
}
