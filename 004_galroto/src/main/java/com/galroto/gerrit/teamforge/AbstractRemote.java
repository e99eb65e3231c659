/*
 * Runs operations against a pooled TeamForge SOAP service while holding a shared synchronizer, and
 * turns each outcome into a Response instead of throwing. A call takes the sync, borrows a
 * service, and invokes the callable with the current session id. It then returns the service,
 * records timing and releases the sync. ExceptionWrapper sorts the faults: an expired session is
 * renewed and retried, a missing object gives an empty Response, connection and pool problems are
 * retried, and other failures are logged and wrapped.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.fault.LoginFault;
import com.galroto.gerrit.StopwatchUtil;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.google.common.base.Optional;
import com.google.gerrit.common.auth.AuthException;

import java.rmi.RemoteException;

import org.apache.axis.AxisFault;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of all TeamForge access classes.
 * It is responsible for acquiring of TeamForge session and proxying
 * calls to remote TeamForge service.
 */
abstract class AbstractRemote<S> extends AbstractTraceableCall {

    private static final Logger LOG = LoggerFactory
            .getLogger(AbstractRemote.class);

    private final TeamForgeSessionIdProvider provider;
    private final RemoteAccessSynchronizer synchronizer;
    /**
     * Not final because it is replaced whenever the remote reports an expired session; it is
     * absent if a new session could not be created.
     */
    private Optional<String> sessionId;
    private final AbstractSoapPool<S> pool;
    private final int maxRetryCount;

    abstract static class RemoteCallable<S, T> extends AbstractTraceableCall.RemoteTraceable<T> {
        public abstract T call(S service, String sessionId) throws RemoteException;
    }

    AbstractRemote(AbstractSoapPool<S> pool,
                   TeamForgeSessionIdProvider provider,
                   RemoteAccessSynchronizer synchronizer,
                   SoapAppConnectionEnsurer<S, ?> connectionEnsurer,
                    @MaximumRemoteCallRetry int maxRetryCount) throws AuthException {
        this.pool = pool;
        this.provider = provider;
        this.synchronizer = synchronizer;
        this.maxRetryCount = maxRetryCount;
        // The connection is ensured before the first session is requested. An AuthException from
        // the provider here aborts construction, unlike later renewals.
        connectionEnsurer.ensure(pool);
        this.sessionId = provider.get();
    }

    /**
     * Turns an authentication failure into an absent id, so a failed renewal does not throw and
     * later calls run with an empty session string.
     */
    public Optional<String> newSessionId() {
        try {
            return provider.get();
        } catch (AuthException e) {
            LOG.error("Cannot create new TeamForge session");
            return Optional.absent();
        }
    }

    <T> Response<T> doRemoteCall(RemoteCallable<S, T> callable) {
        return doRemoteCall(callable, 0);
    }

    /**
     * Each failed attempt recurses with counter + 1. The service has already been returned and the
     * sync released, so a retry never holds either twice.
     */
    private <T> Response<T> doRemoteCall(RemoteCallable<S, T> callable, int counter) {
        try {
            synchronizer.acquireSync();
            StopwatchUtil stopwatch = currentTime();

            S service;
            try {
                service = pool.acquire();
            } catch (AbstractSoapPool.PoolAcquireException e) {
                synchronizer.releaseSync();
                throw e;
            }
            try {
                // A null result becomes an absent Optional, and an absent session id is sent as an
                // empty string.
                return new Response<>(Optional.fromNullable(callable.call(service, sessionId.or(""))));
            } finally {
                pool.giveBack(service);
                traceRemoteCall(callable, stopwatch);
                synchronizer.releaseSync();
            }

        } catch (AxisFault e) {

            if (ExceptionWrapper.isSessionException(e)) {
                LOG.info("Session expired, creating new one");
                // The session is renewed before the retry so the next attempt sends the new id;
                // this uses up one retry like any other failure.
                sessionId = newSessionId();

                return retryCall(callable, counter);
            } else if (ExceptionWrapper.isMissingObject(e)) {
                // A missing object or an invalid path counts as a successful call with no value,
                // not as an error.
                return new Response<>(Optional.<T>absent());
            } else if (ExceptionWrapper.isConnectionProblem(e)) {
                return retryAfterConnectionProblem(callable, counter, e);
            } else {
                logCallFailure(callable.name(), e, callable.ignoreErrorsPredicate());
                return new Response<>(e);
            }

        } catch (RemoteException e) {
            if (ExceptionWrapper.isConnectionProblem(e)) {
                return retryAfterConnectionProblem(callable, counter, e);
            } else {
                logCallFailure(callable.name(), e, callable.ignoreErrorsPredicate());
                return new Response<>(e);
            }

        } catch (AbstractSoapPool.PoolAcquireException e) {
            LOG.info(e.getMessage());
            return retryCall(callable, counter);

        } catch (Exception e) {
            if (ExceptionWrapper.isConnectionProblem(e)) {
                return retryAfterConnectionProblem(callable, counter, e);
            } else {
                String msg = String.format("Unexpected error occur while accessing TeamForge service %s", callable.name());
                LOG.error(msg, e);
                return new Response<>(e);
            }
        }
    }

    /**
     * Allows maxRetryCount retries after the first attempt. With a limit of 3, counters 0 to 2
     * retry and a failure at counter 3 returns a LoginFault, so at most four attempts run.
     */
    private <T> Response<T> retryCall(RemoteCallable<S, T> callable, int counter) {
        if (maxRetryCount > counter) {
            LOG.info("Retrying call {} ({}/{})", callable.name(), counter, maxRetryCount);
            return doRemoteCall(callable, counter + 1);
        } else {
            LOG.info("Maximum retry count reached");
            return new Response<>(new LoginFault("Reached maximum retry count"));
        }
    }

    private <T> Response<T> retryAfterConnectionProblem(RemoteCallable<S, T> callable, int counter, Exception e) {
        String msg = String.format("Encountered TeamForge connection problem: %s, will retry call: %s", e.getMessage(), callable.name());
        LOG.info(msg);
        return retryCall(callable, counter);
    }
}
