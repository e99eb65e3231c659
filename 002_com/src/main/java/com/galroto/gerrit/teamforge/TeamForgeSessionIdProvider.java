/*
 * Logs in to TeamForge with the integration credentials and returns the session id, doing a fresh
 * login on every call to get(). The login runs under the shared remote sync. Connection failures
 * and other remote errors yield absent. A rejected login, or a null or empty session id, throws
 * InvalidCredentialsException.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;
import com.galroto.gerrit.StopwatchUtil;
import com.galroto.gerrit.annotations.TeamForgeIntegrationPassword;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.auth.AuthException;
import com.google.gerrit.common.auth.InvalidCredentialsException;
import com.google.inject.Inject;

import java.rmi.RemoteException;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class TeamForgeSessionIdProvider {
    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeSessionIdProvider.class);

    private final IGalroToSoap soap;
    private final String integrationUser;
    private final String integrationPassword;
    private final RemoteAccessSynchronizer synchronizer;

    @Inject
    TeamForgeSessionIdProvider(IGalroToSoap soap,
                               RemoteAccessSynchronizer synchronizer,
                               @TeamForgeIntegrationUser String integrationUser,
                               @TeamForgeIntegrationPassword String integrationPassword) {
        this.soap = soap;
        this.synchronizer = synchronizer;
        this.integrationUser = integrationUser;
        this.integrationPassword = integrationPassword;
    }

    Optional<String> get() throws AuthException {
        String integrationSessionId;
        // The sync is released in finally, so it is also freed on the return and throw paths
        // inside the catch.
        synchronizer.acquireSync();
        try {
            StopwatchUtil stopwatch = StopwatchUtil.start(LOG);
            integrationSessionId = soap.login(integrationUser, integrationPassword);
            stopwatch.stop("Soap", "login");
        } catch (RemoteException e) {
            ExceptionWrapper wrapper = new ExceptionWrapper(e);
            // Returning absent instead of throwing lets verifyResponse in SoapAppConnectionEnsurer
            // sleep and try again.
            if (wrapper.isConnectionException()) {
                LOG.error("Cannot connect to TeamForge");
                return Optional.absent();
            }

            // The message must match exactly; any other wording falls through to the logged,
            // absent result below.
            if (e.getMessage().equals("Error logging in.  Please verify the username and password.")) {
                throw new InvalidCredentialsException();
            }

            LOG.error("Cannot query TeamForge to authenticate user", e);
            return Optional.absent();

        } finally {
            synchronizer.releaseSync();
        }
        // A login that returns without error but gives no id is treated as bad credentials, and
        // the user name goes into the message.
        if (Strings.isNullOrEmpty(integrationSessionId)) {
            throw new InvalidCredentialsException(String.format(
                    "Invalid credentials for user %s", integrationUser));
        }
        return Optional.of(integrationSessionId);
    }
}
