/*
 * Runs SOAP calls on a pooled stub with the current session id and turns every outcome into a
 * Response instead of throwing. The constructor prepares the pool through the connection ensurer
 * and fetches a first session id. All calls share that id, and it is replaced when the server
 * reports an expired session. Each attempt passes through the synchronizer, borrows a stub and
 * runs the callable. Expired sessions, connection problems and pool failures are retried by
 * recursion with an attempt count, up to maxRetryCount.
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

abstract class AbstractRemote<S> extends AbstractTraceableCall {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractRemote.class);

  abstract static class RemoteCallable<S, T> extends AbstractTraceableCall.RemoteTraceable<T> {
    public abstract T call(S stub, String sessionId) throws RemoteException;
  }

  private final int maxRetryCount;
  private final AbstractSoapPool<S> pool;
  private final TeamForgeSessionIdProvider provider;
  private final RemoteAccessSynchronizer synchronizer;
  /**
   * Mutable and shared by every call on this instance; an absent value is sent as an empty string.
   */
  private Optional<String> sessionId;

  AbstractRemote(AbstractSoapPool<S> pool, TeamForgeSessionIdProvider provider,
      RemoteAccessSynchronizer synchronizer,
      SoapAppConnectionEnsurer<S, ?> connectionEnsurer, @MaximumRemoteCallRetry int maxRetries)
      throws AuthException {
    this.pool = pool;
    this.provider = provider;
    this.synchronizer = synchronizer;
    this.maxRetryCount = maxRetries;
    connectionEnsurer.ensure(pool);
    this.sessionId = provider.get();
  }

  /**
   * Returns absent instead of throwing when the provider fails, so later calls proceed with an
   * empty session id.
   */
  public Optional<String> newSessionId() {
    try {
      return provider.get();
    } catch (AuthException e) {
      LOG.error("Cannot create new TeamForge session");
      return Optional.absent();
    }
  }

  <T> Response<T> doRemoteCall(RemoteCallable<S, T> fn) {
    return doRemoteCall(fn, 0);
  }

  private <T> Response<T> doRemoteCall(RemoteCallable<S, T> fn, int attemptsSoFar) {
    try {
      synchronizer.acquireSync();
      StopwatchUtil executionTime = currentTime();
      S stub = null;
      try {
        stub = pool.acquire();
        // A null result becomes an absent Optional, which callers cannot tell apart from the
        // missing-object case below.
        return new Response<T>(Optional.fromNullable(fn.call(stub, sessionId.or(""))));
      } finally {
        // The stub is null only when acquire threw, and then nothing is returned to the pool or
        // traced. The synchronizer is released either way, because acquireSync has already
        // succeeded.
        if (stub != null) {
          pool.giveBack(stub);
          traceRemoteCall(fn, executionTime);
        }
        synchronizer.releaseSync();
      }
    } catch (AxisFault e) {
      if (ExceptionWrapper.isSessionException(e)) {
        LOG.info("Session expired, creating new one");
        sessionId = newSessionId();
        return retryCall(fn, attemptsSoFar);
      } else if (ExceptionWrapper.isMissingObject(e)) {
        // A missing object is not an error: the response is empty and carries no exception.
        return new Response<>(Optional.<T>absent());
      } else if (ExceptionWrapper.isConnectionProblem(e)) {
        return retryAfterConnectionProblem(fn, attemptsSoFar, e);
      } else {
        logCallFailure(fn.name(), e, fn.ignoreErrorsPredicate());
        return new Response<>(e);
      }
    } catch (RemoteException e) {
      if (ExceptionWrapper.isConnectionProblem(e)) {
        return retryAfterConnectionProblem(fn, attemptsSoFar, e);
      }

      logCallFailure(fn.name(), e, fn.ignoreErrorsPredicate());
      return new Response<>(e);
    } catch (AbstractSoapPool.PoolAcquireException e) {
      LOG.info(e.getMessage());
      return retryCall(fn, attemptsSoFar);
    } catch (Exception e) {
      if (ExceptionWrapper.isConnectionProblem(e)) {
        return retryAfterConnectionProblem(fn, attemptsSoFar, e);
      }
      String msg = String.format(
          "Unexpected error occur while accessing TeamForge service %s",
          fn.name());
      LOG.error(msg, e);
      return new Response<>(e);
    }
  }

  /**
   * attemptsSoFar starts at 0. With maxRetryCount 3, attempts 0, 1, 2 and 3 run, and only after
   * the fourth failure does the caller get a LoginFault response.
   */
  private <T> Response<T> retryCall(RemoteCallable<S, T> fn, int attemptsSoFar) {
    if (maxRetryCount > attemptsSoFar) {
      LOG.info("Retrying call {} ({}/{})", fn.name(), attemptsSoFar, maxRetryCount);
      return doRemoteCall(fn, attemptsSoFar + 1);
    }
    LOG.info("Maximum retry count reached");
    return new Response<>(new LoginFault("Reached maximum retry count"));
  }

  private <T> Response<T> retryAfterConnectionProblem(
      RemoteCallable<S, T> fn, int attemptsSoFar, Exception e) {
    String msg =
        String.format("Encountered TeamForge connection problem: %s, will retry call: %s",
                e.getMessage(),
                fn.name());
    LOG.info(msg);
    return retryCall(fn, attemptsSoFar);
  }
}
