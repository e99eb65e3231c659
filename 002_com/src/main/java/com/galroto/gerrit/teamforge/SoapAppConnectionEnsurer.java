/*
 * Blocks until a SOAP service answers, then records that in SharedTeamForgeStatus so that later
 * ensure calls by the same process id return at once. Subclasses supply the probe through the
 * RemoteCallable call() method, and requireSession tells whether a login session is needed. Each
 * attempt takes the remote sync, borrows a stub from the pool, logs in if required, runs the
 * probe, and gives everything back before judging the outcome. The wait between failed attempts is
 * reconnectInterval seconds.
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
    private final SharedTeamForgeStatus sharedStatus;
    private final TeamForgeSessionIdProvider provider;
    private final RemoteAccessSynchronizer synchronizer;

    protected SoapAppConnectionEnsurer(SharedTeamForgeStatus sharedStatus,
                                       TeamForgeSessionIdProvider provider,
                                       RemoteAccessSynchronizer synchronizer,
                                       @ReconnectInterval long reconnectInterval) {
        this.provider = provider;
        this.sharedStatus = sharedStatus;
        this.synchronizer = synchronizer;
        this.reconnectInterval = reconnectInterval;
    }

    public void ensure(AbstractSoapPool<S> pool) {
        String name = getClass().getSimpleName(); // simple class name of the concrete ensurer

        if (sharedStatus.wasServiceAlreadyEnsured(name)) {
            return;
        }

        // With an interval of zero or less, no probe is made, and the service is still marked
        // ensured below.
        if (reconnectInterval > 0) {
            LOG.info("Ensuring connection to {} TeamForge service", name());
            // There is no attempt limit. The loop ends when verifyResponse returns true or the
            // thread is interrupted.
            while(!verifyResponse(pool)) {
                // will run until success or interruption
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
            LOG.info("Connection to {} TeamForge service ensured", name());
        }
        // Reached after a successful probe or when probing is disabled; an interrupt returns
        // earlier, so in that case nothing is marked.
        sharedStatus.setServiceEnsured(name);
    }

    public abstract boolean requireSession();

    private boolean verifyResponse(AbstractSoapPool<S> pool) {
        Response<?> resp;
        S service = null;

        synchronizer.acquireSync();
        try {
            service = pool.acquire();

            // When no session is required, the presence check below passes and call receives an
            // empty placeholder instead of a login session.
            Optional<String> session = Optional.of("");
            if (requireSession()) {
                session = provider.get();
            }
            if (!session.isPresent()) {
                logConnectionFailureAndSleep();
                return false;
            }

            StopwatchUtil stopwatch = StopwatchUtil.start(LOG);
            Object result = call(service, session.get());
            stopwatch.stop(getClass(), this);
            resp = new Response<>(Optional.fromNullable(result));

        } catch (AuthException e) { // retry indefinitely
            // Login errors thrown by provider.get() are retried after the same sleep as an absent
            // session.
            logConnectionFailureAndSleep();
            return false;

        } catch (RemoteException e) {
            resp = new Response<>(e);

        } catch (AbstractSoapPool.PoolAcquireException e) {
            // Returns false without sleeping, so the next attempt follows at once.
            LOG.info(e.getMessage());  // log warning, but retry indefinitely
            return false;

        } finally {
            // service stays null if acquire threw, and giveBack is then skipped; the sync is
            // released in every case.
            if (service != null) {
                pool.giveBack(service);
            }
            synchronizer.releaseSync();
        }

        if (resp.payload().isPresent()) {
            return true; // We got some plausible response. TeamForge is working, no need to retry with connection.
        } else if (resp.exception().isPresent()) {
            ExceptionWrapper e = resp.exception().get();
            // A missing-object error still proves the server answered, so it counts as success.
            if (e.isMissingObject()) {
                return true; // We got some plausible response. TeamForge is working, no need to retry with connection.
            } else if (e.isConnectionException() || e.isSessionException()) { // retry indefinitely
                logConnectionFailureAndSleep();
            } else {
                LOG.error("Unexpected error occur while trying connect to TeamForge {}. " +
                                "Retrying in {}s.",
                        name(), reconnectInterval, e.get());
                sleep();
            }
        }
        // Also reached when the payload is empty and no exception is present, and in that case no
        // sleep happens before the next try.
        return false;
    }

    private void logConnectionFailureAndSleep() {
        LOG.info("Cannot connect to TeamForge {}, retrying in {}s.", name(), reconnectInterval);
        sleep();
    }

    private void sleep() {
        try {
            // The interval is in seconds; for example, 30 gives Thread.sleep(30000).
            Thread.sleep(reconnectInterval * 1000);
        } catch (InterruptedException e) {
            // keep the interrupt flag so the retry loop in ensure() stops
            Thread.currentThread().interrupt();
        }
    }
}
