/*
 * Probes a TeamForge SOAP service until it answers, then marks it ensured in the shared status so
 * that later runs under the same id skip the probe. Subclasses supply the remote call through the
 * inherited RemoteCallable and use requireSession to say whether a session id must be fetched
 * first. Each probe holds the synchronizer lock, borrows a service from the pool, runs the call
 * and hands both back in a finally block. The outcome decides whether ensure stops, sleeps
 * reconnectInterval seconds or retries at once.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.StopwatchUtil;
import com.galroto.gerrit.annotations.ReconnectInterval;
import com.google.common.base.Optional;
import com.google.gerrit.common.auth.AuthException;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class SoapAppConnectionEnsurer<S, T> extends AbstractRemote.RemoteCallable<S, T> {
  private static final Logger LOG = LoggerFactory.getLogger(SoapAppConnectionEnsurer.class);
  private final long reconnectInterval;
  private final TeamForgeSessionIdProvider provider;
  private final SharedTeamForgeStatus sharedStatus;
  private final RemoteAccessSynchronizer synchronizer;

  protected SoapAppConnectionEnsurer(SharedTeamForgeStatus sharedStatus, TeamForgeSessionIdProvider provider,
      RemoteAccessSynchronizer synchronizer, @ReconnectInterval long reconnectInterval) {
    this.provider = provider;
    this.sharedStatus = sharedStatus;
    this.synchronizer = synchronizer;
    this.reconnectInterval = reconnectInterval;
  }

  public void ensure(AbstractSoapPool<S> pool) {
    // The simple class name is the key in the shared status, so each subclass is tracked
    // separately.
    final String serviceName = getClass().getSimpleName();
    if (sharedStatus.wasServiceAlreadyEnsured(serviceName)) {
      return;
    }
    // With a zero or negative interval no probe is made, and the service is marked ensured
    // straight away.
    if (reconnectInterval > 0) {
      // Retries until a probe succeeds or the thread is interrupted. Each failed attempt sleeps
      // reconnectInterval seconds, except pool acquire failures, which retry at once.
      LOG.info("Ensuring connection to {} TeamForge service", name());
      while (!verifyResponse(pool)) {
        // An interrupt, including one restored by sleep, ends the method without marking the
        // service ensured.
        if (Thread.currentThread().isInterrupted()) {
          return;
        }
      }
      LOG.info("Connection to {} TeamForge service ensured", name());
    }
    sharedStatus.setServiceEnsured(serviceName);
  }

  public abstract boolean requireSession();

  private boolean verifyResponse(AbstractSoapPool<S> pool) {
    Response<?> resp;
    S service = null;
    synchronizer.acquireSync();
    try {
      service = pool.acquire();
      // When no session is needed the provider is not asked, and call receives an empty string as
      // its session.
      Optional<String> session = Optional.of("");
      if (requireSession()) {
        session = provider.get();
        if (!session.isPresent()) {
          logConnectionFailureAndSleep();
          return false;
        }
      }
      StopwatchUtil stopwatch = StopwatchUtil.start(LOG);
      Object result = call(service, session.get());
      stopwatch.stop(getClass(), this);
      // A null result becomes an absent payload. With no exception present either, verifyResponse
      // returns false without sleeping, so the probe repeats at once.
      resp = new Response<>(Optional.fromNullable(result));
    } catch (AuthException e) {
      logConnectionFailureAndSleep();
      return false;
    } catch (RemoteException e) {
      resp = new Response<>(e);
    } catch (AbstractSoapPool.PoolAcquireException e) {
      LOG.info(e.getMessage());
      return false;
    } finally {
      if (service != null) {
        pool.giveBack(service);
      }
      synchronizer.releaseSync();
    }
    if (resp.payload().isPresent()) {
      return true;
    }
    if (resp.exception().isPresent()) {
      ExceptionWrapper e = resp.exception().get();
      // A missing-object error still counts as a successful probe and ends the retry loop.
      if (e.isMissingObject()) {
        return true;
      }
      if (e.isConnectionException() || e.isSessionException()) {
        logConnectionFailureAndSleep();
      } else {
        LOG.error("Unexpected error occur while trying connect to TeamForge {}. Retrying in {}s.",
            new Object[]{name(), reconnectInterval, e.get()});
        sleep();
      }
    }
    return false;
  }

  private void logConnectionFailureAndSleep() {
    LOG.info("Cannot connect to TeamForge {}, retrying in {}s.", name(), reconnectInterval);
    sleep();
  }

  /**
   * The interval is in seconds; for example, 30 sleeps 30000 ms.
   */
  private void sleep() {
    try {
      Thread.sleep(reconnectInterval * 1000);
    } catch (InterruptedException e) {
      // restore the flag so the caller stops retrying
      Thread.currentThread().interrupt();
    }
  }
}
