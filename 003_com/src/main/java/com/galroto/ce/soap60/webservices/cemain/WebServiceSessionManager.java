package com.galroto.ce.soap60.webservices.cemain;

import com.galroto.ce.soap60.fault.InvalidSessionFault;
import com.vasoftware.sf.common.SfSystemException;
import com.vasoftware.sf.common.util.SharedSecretUtil;
import com.vasoftware.sf.server.api.ClientSideApiStubFactory;
import com.vasoftware.sf.server.api.session.ServerSession;
import com.vasoftware.sf.server.api.sfmain.SfMain;
import com.vasoftware.sf.server.services.authentication.ServerLoginException;
import com.vasoftware.sf.server.services.configuration.ConfigurationDO;
import com.vasoftware.sf.server.services.user.UserDO;
import com.vasoftware.sf.server.types.AnonymousUserSessionKey;
import com.vasoftware.sf.server.types.ServerSessionKey;
import com.vasoftware.sf.server.types.UserSessionKey;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class to manage WebServiceSession objects.
 */
public class WebServiceSessionManager implements Runnable {

    //////////
    // Fields
    //////////

    private Map mSessions             = new ConcurrentHashMap();
    /**
     * This must stay above the static block: static initializers run in textual order, and the
     * block hands smManager to the cleanup thread.
     */
    private static WebServiceSessionManager smManager  = new WebServiceSessionManager();

    // The timeout period after which we age out our session entries.
    public static final long SESSION_TIMEOUT_PERIOD;

    /**
     * Created on first use by getSoapServerKey, then reused.
     */
    private ServerSessionKey mServerSessionKey;

    // Start the cleanup manager as a daemon thread and read the session timeout.
    static {
        Thread thread = new Thread(smManager);
        // A daemon thread so the cleanup loop does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        SfMain remoteSfMain = (SfMain) ClientSideApiStubFactory.getClientSideApiStub(SfMain.class);
        ConfigurationDO configurationDO = remoteSfMain.getConfiguration(AnonymousUserSessionKey.KEY);
        // Converts minutes to milliseconds. For example, 30 gives 1,800,000.
        SESSION_TIMEOUT_PERIOD = configurationDO.getSoapSessionTimeout()  * 60 * 1000; // minutes
    }

    //////////
    // Static Methods
    //////////

    /**
     * Get a WebServiceSessionManager -- this should be used as a singleton.
     *
     * @return a WebServiceSessionManager.
     */
    public static WebServiceSessionManager getInstance() {
        return smManager;
    }

    //////////
    // Constructors
    //////////

    private WebServiceSessionManager() {
        // Prevent outside instantiation.
    }

    //////////
    // Methods
    //////////

    /**
     * Add a session to the manager.
     *
     * @param session Each usersession corresponds to one and only one sessionSoap.
     * @throws InvalidSessionFault in case of wrong sessionId
     */
    public void addSession(WebServiceSession session) throws InvalidSessionFault {
        UserSessionKey userSessionKey = session.getSessionKey();
        // The license is checked before the session is stored. A failed check leaves the session
        // unregistered.
        verifyLicense(userSessionKey);
        // Keyed by session id, so a second session with the same id replaces the first.
        mSessions.put(session.getSessionId(), session);
    }

    private void verifyLicense(UserSessionKey userSessionKey) throws InvalidSessionFault {
        SfMain remoteSfMain = (SfMain) ClientSideApiStubFactory.getClientSideApiStub(SfMain.class);
        if (!remoteSfMain.isLicenseValid(userSessionKey)) {
            // An invalid license is reported to SOAP clients as an invalid session fault.
            throw new InvalidSessionFault(userSessionKey.getGuid());
        }
    }

    /**
     * Get a WebServiceSession.
     *
     * @param sessionId The id of the required session.
     * @return the WebServiceSession associated with sessionId
     * @throws InvalidSessionFault if sessionId is null, does not represent a valid session, or
     *                             there is no associated WebServiceSession
     */
    public WebServiceSession getSession(String sessionId) throws InvalidSessionFault {
        return getSession(sessionId, false);
    }

    /**
     * Get a WebServiceSession.
     *
     * @param sessionId The id of the required session.
     * @param isLogout Indicates if the user has just logged out of the system
     * @return the WebServiceSession associated with sessionId
     * @throws InvalidSessionFault if sessionId is null, does not represent a valid session, or
     *                             there is no associated WebServiceSession
     */
    public WebServiceSession getSession(String sessionId, boolean isLogout) throws InvalidSessionFault {
        WebServiceSession session = (WebServiceSession) mSessions.get(sessionId);

        if (session == null) {
            // No known session: try to build one from a user session with this id.
            try {
                SfMain remoteSfMain = (SfMain) ClientSideApiStubFactory.getClientSideApiStub(SfMain.class);
                // An unknown id is treated as a user session key. Any failure here, including a
                // license failure in addSession, leaves session null and ends in
                // InvalidSessionFault.
                UserSessionKey userSessionKey = new UserSessionKey(sessionId);
                UserDO sessionUser = remoteSfMain.getCurrentUserData(userSessionKey);
                session = new WebServiceSession(false);
                session.setUserData(sessionUser);
                session.setSessionKey(userSessionKey);
                // The rebuilt session is registered, so later lookups find it in the map.
                getInstance().addSession(session);
            } catch (Exception e) {
                session = null;
            }
        } else {
            if (!isLogout) {
                // The license is not checked on logout.
                verifyLicense(session.getSessionKey());
            }
        }
        // Found and rebuilt sessions alike must pass the validity check.
        if (session != null && !session.isSessionValid()) {
            session = null;
        }
        if (session == null) {
            throw new InvalidSessionFault(sessionId);
        }
        return session;
    }

    public static UserSessionKey getSessionKey(String sessionId) throws InvalidSessionFault {
        WebServiceSession webServiceSession = getInstance().getSession(sessionId);
        return webServiceSession.getSessionKey();
    }

    /**
     * Perform periodic cleanup of the WebServiceSession table.
     */
    public void run() {
        for (;;) {
            Set set = mSessions.entrySet();

            for (Iterator i = set.iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                WebServiceSession session = (WebServiceSession) entry.getValue();
                // Only active, timed-out sessions are deleted on the server. Failures are ignored
                // so one bad session does not stop the sweep.
                if (session.isTimedOut() && session.isActive()) {
                    ServerSession remoteServerSession;
                    remoteServerSession =
                            (ServerSession) ClientSideApiStubFactory.getClientSideApiStub(ServerSession.class);
                    try {
                        remoteServerSession.deleteUserSession(getSoapServerKey(), session.getSessionKey());
                    } catch (Exception e) {
                        // Nothing to do here.
                    }
                }
                if (session.isTimedOut() || !session.isActive()) {
                    // Removing through the iterator is allowed on a ConcurrentHashMap view while
                    // other threads add sessions.
                    i.remove();
                }
            }

            try {
                // The sweep runs every 600,000 ms. A session can outlive its timeout by up to that
                // long before removal.
                Thread.sleep(10 * 60 * 1000); // Sleep 10 minutes
            } catch (InterruptedException e) {
                // An interrupt ends the cleanup thread for good.
                throw new SfSystemException(e);
            }
        }
    }

    public ServerSessionKey getSoapServerKey() {
        if (mServerSessionKey == null) {
            try {
                ServerSession remoteServerSession =
                    (ServerSession) ClientSideApiStubFactory.getClientSideApiStub(ServerSession.class);
                // The server session is created with the shared secret. A login failure becomes an
                // unchecked SfSystemException.
                mServerSessionKey = remoteServerSession.createServerSession(SharedSecretUtil.getSharedSecretAsCharArray());
            } catch (ServerLoginException e) {
                throw new SfSystemException(e);
            }
        }
        return mServerSessionKey;
    }
}
