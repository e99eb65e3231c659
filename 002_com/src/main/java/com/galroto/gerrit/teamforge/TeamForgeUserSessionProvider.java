/*
 * Caches a user session Response from UserSoap and refreshes it when none is cached or the cached
 * one has no payload; both methods share the instance lock.
 */
package com.galroto.gerrit.teamforge;

import com.google.inject.Singleton;

import javax.inject.Inject;

@Singleton
class TeamForgeUserSessionProvider {

    private final UserSoap userSoap;
    private Response<String> sessionId;

    @Inject
    TeamForgeUserSessionProvider(UserSoap userSoap) {
        this.userSoap = userSoap;
    }

    public synchronized Response<String> get() {
        if (sessionId != null && sessionId.payload().isPresent()) {
            return sessionId;
        }
        refresh();
        return sessionId;
    }

    /*
     * Resets session id.
     */
    public synchronized void refresh() {
        // Runs before the fetch; a failed response is stored as well, so the next get() refreshes
        // again.
        userSoap.newSessionId();
        Response<String> response = userSoap.getUserSessionBySoapId();
        sessionId = response;
    }
}
