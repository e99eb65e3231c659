/*
 * Obtains a fresh session id by logging in with the configured integration user and password, then
 * calling keepAlive on it. An absent result means the server could not be reached or another
 * remote error occurred. An InvalidCredentialsException means the login was refused. A present
 * value holds the session id. Nothing is cached, so each call to get() logs in again.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;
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

/**
 * This class is in charge of creating a new teamforge session id 
 * (ie. perform a SOAP API login call) 
 */
@Singleton
@SuppressWarnings("deprecation")
class TeamForgeSessionIdProvider {

    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeSessionIdProvider.class);

    private final IGalroToSoap soap;
    private final String integrationUser;
    private final String integrationPassword;

    @Inject
    TeamForgeSessionIdProvider(IGalroToSoap soap,
            @TeamForgeIntegrationUser String integrationUser, 
            @TeamForgeIntegrationPassword String integrationPassword) {
        this.soap = soap;
        this.integrationUser = integrationUser;
        this.integrationPassword = integrationPassword;
    }

    Optional<String> get() throws AuthException {
        String integrationSessionId = null;
        try {
            integrationSessionId = soap.login(integrationUser, integrationPassword);
            // keepAlive runs inside the same try, so a failure there is handled like a login
            // failure.
            soap.keepAlive(integrationSessionId);
        } catch (RemoteException e) {
            ExceptionWrapper wrapper = new ExceptionWrapper(e);
            // Connection problems are checked first and return absent after logging, before the
            // message is compared.
            if (wrapper.isConnectionException()) {
                LOG.error("Cannot connect to TeamForge");
                return Optional.absent();
            } 

            // Only this exact rejection text marks bad credentials. Any other message falls
            // through to the generic branch, which logs it and returns absent.
            if (e.getMessage().equals("Error logging in.  Please verify the username and password.")) {
                throw new InvalidCredentialsException();
            }

            LOG.error("Cannot query TeamForge to authenticate user", e);
            return Optional.absent();
        }

        // A login that returns null or empty without a remote error is also treated as refused,
        // with the user name in the message.
        if (Strings.isNullOrEmpty(integrationSessionId)) {
            throw new InvalidCredentialsException(
                    String.format("Invalid credentials for user %s", integrationUser));
        } else {
            return Optional.of(integrationSessionId);
        }
    }
}
