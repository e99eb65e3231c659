/*
 * Blocks its own construction until three remote services answer. The constructor polls the user,
 * SCM and RBAC services in that order, each in a loop until a call returns a payload.
 * verifyResponse judges each attempt. A payload ends the loop. A connection or session error
 * sleeps for the reconnect interval and retries. Any other error aborts construction with a
 * RuntimeException.
 */
package com.galroto.gerrit.workers;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapList;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.gerrit.annotations.ReconnectInterval;
import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitForTeamForgeServices {
    private static final Logger LOG = LoggerFactory.getLogger(
            WaitForTeamForgeServices.class);
    private final ScmSoap scmSoap;
    private final UserSoap userSoap;
    private final RbacSoap rbacSoap;
    private final int reconnectInterval;

    @Inject
    public WaitForTeamForgeServices(ScmSoap scmSoap, UserSoap userSoap,
            RbacSoap rbacSoap, @ReconnectInterval int reconnectInterval) {
        this.scmSoap = scmSoap;
        this.userSoap = userSoap;
        this.rbacSoap = rbacSoap;
        this.reconnectInterval = reconnectInterval;

        // The loops have empty bodies because all waiting happens inside verifyResponse. A service
        // is polled only after the one before it has answered.
        while (!waitForUserSoap()) {}
        while (!waitForScmSoap()) {}
        while (!waitForRbacSoap()) {}
    }

    private boolean waitForUserSoap() {
        Response<String> resp = userSoap.getApiVersion();
        return verifyResponse(resp);
    }

    private boolean waitForScmSoap() {
        Response<RepositorySoapList> resp =
                scmSoap.getRepositoryListForExternalSystem();
        return verifyResponse(resp);
    }

    private boolean waitForRbacSoap() {
        Response<RoleSoapList> resp = rbacSoap.getGlobalRoleList();
        return verifyResponse(resp);
    }

    private boolean verifyResponse(Response<?> resp) {
        if (resp.payload().isPresent()) {
            return true;
        } else if (resp.exception().isPresent()) {
            ExceptionWrapper e = resp.exception().get();
            if (e.isConnectionException() || e.isSessionException()) {
                LOG.info("Cannot connect to TeamForge, retrying in {}s.",
                        reconnectInterval);
                sleep();
            } else {
                throw new RuntimeException("Unexpected error occur while " +
                        "trying connect to TeamForge.", e.get());
            }
        }
        // Reached after a retryable error that has already slept. It is also reached when a
        // response has neither a payload nor an exception, and then the loop calls again without
        // sleeping.
        return false;
    }

    private void sleep() {
        try {
            // The interval is in seconds: 30 gives 30 * 1000 = 30000 ms. An interrupt restores the
            // thread's flag and aborts construction with a RuntimeException.
            Thread.sleep(reconnectInterval * 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for " +
                    "TeamForge services.", e);
        }
    }
}
