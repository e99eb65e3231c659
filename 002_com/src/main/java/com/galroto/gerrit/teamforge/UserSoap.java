/*
 * Adapts the GalroTo SOAP user and project API into calls that return Response wrappers. Each
 * public method builds a one-off RemoteCallable and hands it to the inherited doRemoteCall: the
 * callable's name() labels the call and its call() runs one or more SOAP operations. These cover
 * linked applications, users, groups, projects and permission checks. The two credential checks
 * log in as the given user and then log that user session off again, so they only report whether
 * the login worked. Creating a project linked app first uploads its icon through a separately
 * pooled file storage client, and one username is answered from a fixed in-memory record with no
 * remote call.
 */
package com.galroto.gerrit.teamforge;

import static java.lang.String.format;

import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;
import com.galroto.ce.soap60.webservices.cemain.LinkedApplicationSoapList;
import com.galroto.ce.soap60.webservices.cemain.ProjectGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.ProjectSoapDO;
import com.galroto.ce.soap60.webservices.cemain.ProjectSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapDO;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.ce.soap60.webservices.filestorage.ISimpleFileStorageAppSoap;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.galroto.gerrit.annotations.ReconnectInterval;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.auth.AuthException;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared instance wraps the GalroTo SOAP service. Every public call goes through
 * doRemoteCall, which supplies the session id and the retry limit from the constructor.
 */
@Singleton
public class UserSoap extends AbstractRemote<IGalroToSoap> {

    /**
     * Maps each way a site-wide linked app can open onto the string the service expects; for
     * example IFRAME is sent as "iframe", and it appears that way in the logged call name too.
     */
    public static enum SiteWideAppType {

        SAME_WINDOW("same"),
        NEW_WINDOW("new"),
        IFRAME("iframe");

        private final String tfType;

        private SiteWideAppType(String tfType) {
            this.tfType = tfType;
        }

        public String getTfType() {
            return tfType;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(UserSoap.class);
    /**
     * Fixed user record returned for the "scmviewer" username; it is built once when the class
     * loads, and the same instance is handed to every caller of getUserData for that name.
     */
    private static final UserSoapDO CODE_SEARCH_USER_DATA = new UserSoapDO();
    /**
     * Wraps that same record, so the fields set in the static block below are visible through this
     * response even though the response is created first.
     */
    private static final Response<UserSoapDO> CODE_SEARCH_USER_DATA_RESPONSE =
            new Response<>(Optional.of(CODE_SEARCH_USER_DATA));

    static {
        // Runs after both fields above are initialised, in textual order; these values fill the
        // shared record that getUserData returns without asking the server.
        CODE_SEARCH_USER_DATA.setUsername("scmviewer");
        CODE_SEARCH_USER_DATA.setStatus("Active");
        CODE_SEARCH_USER_DATA.setEmail("scmviewer@localhost");
        CODE_SEARCH_USER_DATA.setFullName("Code Search");
    }

    /**
     * Separate pool used only to borrow a file storage client for icon uploads; each borrowed
     * client is given back in createProjectLinkedApp's finally block.
     */
    private final SimpleFileStorageSoapPool simpleFileStorageSoapPool;

    @Inject
    UserSoap(UserSoapPool soap, UserAppEnsurer ensurer, TeamForgeSessionIdProvider sessionIdProvider,
            RemoteAccessSynchronizer synchronizer, SimpleFileStorageSoapPool simpleFileStorageSoapPool,
            @MaximumRemoteCallRetry int maxRetryCount) throws AuthException {
        // The base class receives the SOAP pool, session provider, synchronizer, connection
        // ensurer and retry limit; the file storage pool is kept here because only the icon upload
        // uses it.
        super(soap, sessionIdProvider, synchronizer, ensurer, maxRetryCount);
        this.simpleFileStorageSoapPool = simpleFileStorageSoapPool;
    }

    public Response<String> createSiteWideLinkedApp(final String appName, final String url,
            final SiteWideAppType appType, final boolean ssoEnabled) {
        // Passes the enum's service string, not the constant name, to the SOAP call; ssoEnabled is
        // sent unchanged.
        return doRemoteCall(new RemoteCallable<IGalroToSoap, String>() {
            @Override
            public String name() {
                return format("createSiteWideLinkedApp(%s, %s, %s, %b)", appName, url, appType.getTfType(),
                        ssoEnabled);
            }

            @Override
            public String call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.createSiteWideLinkedApp(sessionId, appName, url, appType.getTfType(), ssoEnabled);
            }
        });
    }

    /**
     * The image must not be null, because both the logged name and the upload read its length. A
     * failed icon upload does not stop the call; the linked app is then created with a null icon
     * key.
     */
    public Response<String> createProjectLinkedApp(final String projectId, final String appName, final String url,
            final byte[] image, final String iconFileName, final String iconMimeType, final boolean singleSignon) {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, String>() {
            @Override
            public String name() {
                // Logs only the image size, for example "[image: 2048]", rather than the bytes
                // themselves.
                return format(
                        "createProjectLinkedApp(%s, %s, %s, [image: %d], %s, %s, %b)",
                        projectId, appName, url, image.length, iconFileName, iconMimeType, singleSignon);
            }

            @Override
            public String call(IGalroToSoap soap, String sessionId) throws RemoteException {
                // upload icon
                ISimpleFileStorageAppSoap sfsAppSoap = null;
                // Stays null unless the whole upload succeeds, and null is what the service
                // receives as the icon key when there is no icon.
                String iconKey = null;
                try {
                    sfsAppSoap = simpleFileStorageSoapPool.acquire();
                    // The upload is a three-step protocol on one key: start returns the key, write
                    // sends the bytes under it, and end closes it. All three steps use the
                    // caller's session id.
                    iconKey = sfsAppSoap.startFileUpload(sessionId);
                    sfsAppSoap.write(sessionId, iconKey, image);
                    sfsAppSoap.endFileUpload(sessionId, iconKey);
                    LOG.debug("Icon {} uploaded successfully. Size: {}", iconKey, image.length);
                } catch (AbstractSoapPool.PoolAcquireException e) {
                    // Acquire failed before any key was assigned, so iconKey is still null here.
                    LOG.warn("Failed to aquire SimpleFileStorageAppSoap.", e);
                } catch (RemoteException e) {
                    LOG.warn("Failed to upload icon.", e);
                    LOG.debug("Icon data: {}", new String(image, StandardCharsets.UTF_8));
                    // Start may already have returned a key before write or end threw; clearing it
                    // keeps a partly uploaded file from being attached to the new app.
                    iconKey = null;
                } finally {
                    // Only a client that was actually acquired goes back to the pool, whether or
                    // not the upload threw.
                    if (sfsAppSoap != null) {
                        simpleFileStorageSoapPool.giveBack(sfsAppSoap);
                    }
                }
                // Runs after the storage client has been given back; a RemoteException from this
                // call is not caught above and propagates to doRemoteCall.
                return soap.createProjectLinkedApp(sessionId, projectId, appName, url, iconKey,
                        iconFileName, iconMimeType, singleSignon);
            }
        });
    }

    public Response<LinkedApplicationSoapList> listProjectLinkedApps(final String projectId) {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, LinkedApplicationSoapList>() {
            @Override
            public String name() {
                return format("listProjectLinkedApps(%s)", projectId);
            }

            @Override
            public LinkedApplicationSoapList call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.listProjectLinkedApps(sessionId, projectId);
            }
        });
    }

    public Response<String> getApiVersion() {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, String>() {
            @Override
            public String name() {
                return "getApiVersion()";
            }

            @Override
            public String call(IGalroToSoap soap, String sessionId) throws RemoteException {
                // Unlike the other calls here, the version query takes no session id.
                return soap.getApiVersion();
            }

        });
    }

    /**
     * Returns true only when login yields a non-null, non-empty session id for the user. The
     * service session id supplied by doRemoteCall is ignored, and the login uses the given
     * credentials directly.
     */
    public boolean checkCredentials(final String username, final String password) {
        // Declared outside the try so the finally block can tell whether doRemoteCall returned; if
        // it threw, this stays null and no logoff is attempted.
        Response<String> userSessionId = null;
        try {
            userSessionId = doRemoteCall(new RemoteCallable<IGalroToSoap, String>() {
                @Override
                public String name() {
                    // Keeps the password out of the logged call name.
                    return format("checkCredentials(%s, *password-is-hidden*)", username);
                }

                @Override
                public String call(IGalroToSoap soap, String sessionId) throws RemoteException {
                    return soap.login(username, password);
                }
            });
            if (!userSessionId.payload().isPresent()) {
                return false;
            } else {
                String value = userSessionId.payload().get();
                return !Strings.isNullOrEmpty(value);
            }
        } finally {
            // Logoff runs even when the returned id is empty and false is returned;
            // logoffClientUser itself skips the remote logoff when the response has no payload.
            if (userSessionId != null) {
                logoffClientUser(username, userSessionId);
            }
        }
    }

    public Response<UserSoapDO> getUserData(final String username) {
        // Fixed user short-circuit: getUserData("scmviewer") returns the static response with
        // username scmviewer and status Active, without calling the server.
        if ("scmviewer".equals(username)) {
            return CODE_SEARCH_USER_DATA_RESPONSE;
        } else {
            return doRemoteCall(new RemoteCallable<IGalroToSoap, UserSoapDO>() {
                @Override
                public String name() {
                    return format("getUserData(%s)", username);
                }

                @Override
                public UserSoapDO call(IGalroToSoap soap, String sessionId) throws RemoteException {
                    return soap.getUserData(sessionId, username);
                }
            });
        }
    }

    public Response<UserSoapDO> getUserByEmail(final String email) {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, UserSoapDO>() {
            @Override
            public String name() {
                return format("getUserByEmail(%s)", email);
            }

            @Override
            public UserSoapDO call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.getUserByEmail(sessionId, email);
            }
        });
    }

    public Response<UserGroupSoapList> getUserGroupListForUser(final String username) {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, UserGroupSoapList>() {
            @Override
            public String name() {
                return format("getUserGroupListForUser(%s)", username);
            }

            @Override
            public UserGroupSoapList call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.getUserGroupListForUser(sessionId, username);
            }
        });
    }

    public Response<ProjectGroupSoapList> listProjectGroups() {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, ProjectGroupSoapList>() {
            @Override
            public String name() {
                return "listProjectGroups()";
            }

            @Override
            public ProjectGroupSoapList call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.listProjectGroups(sessionId);
            }
        });
    }

    public Response<ProjectSoapDO> getProjectData(final String projectId) {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, ProjectSoapDO>() {
            @Override
            public String name() {
                return format("getProjectData(%s)", projectId);
            }

            @Override
            public ProjectSoapDO call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.getProjectData(sessionId, projectId);
            }
        });
    }

    public Response<Integer> getProjectAccessLevel(final String projectId) {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, Integer>() {
            @Override
            public String name() {
                return format("getProjectAccessLevel(%s)", projectId);
            }

            @Override
            public Integer call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.getProjectAccessLevel(sessionId, projectId);
            }
        });
    }

    public Response<UserGroupSoapDO> getUserGroupData(final String groupId) {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, UserGroupSoapDO>() {
            @Override
            public String name() {
                return format("getUserGroupData(%s)", groupId);
            }

            @Override
            public UserGroupSoapDO call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.getUserGroupData(sessionId, groupId);
            }
        });
    }

    public Response<UserGroupSoapList> getUserGroupList() {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, UserGroupSoapList>() {
            @Override
            public String name() {
                return format("getUserGroupList()");
            }

            @Override
            public UserGroupSoapList call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.getUserGroupList(sessionId);
            }
        });
    }

    /**
     * Checks an SSO token by logging in with it. When that yields a session id, the session is
     * logged straight off again, and the result is whether the login produced a non-empty id.
     */
    public boolean loginWithToken(final String username, final String ssoToken) {
        Response<Boolean> result = doRemoteCall(new RemoteCallable<IGalroToSoap, Boolean>() {
            @Override
            public String name() {
                // Keeps the token out of the logged call name.
                return format("loginWithToken(%s, *token-is-hidden*)", username);
            }

            @Override
            public Boolean call(IGalroToSoap soap, String sessionId) throws RemoteException {
                String newSessionId = soap.loginWithToken(username, ssoToken);
                boolean valid = !Strings.isNullOrEmpty(newSessionId);
                if (valid) {
                    try {
                        // A failed logoff is only logged, so a token that logged in successfully
                        // still reports true.
                        soap.logoff(newSessionId, username);
                    } catch (RemoteException e) {
                        LOG.warn("Failed to log off user session after token login.", e);
                    }
                }
                return valid;
            }
        });
        if (result.payload().isPresent()) {
            // isTrue returns false for a null payload value as well as for false itself.
            return BooleanUtils.isTrue(result.payload().get());
        }
        return false;
    }

    /**
     * Both flags go straight to the service, but the logged name shows only the username, so calls
     * that differ only in their flags produce the same log label.
     */
    public Response<ProjectSoapList> getProjectListForUser(final String username,
            final boolean fetchHierarchyPath, final boolean includeGroupMembership) {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, ProjectSoapList>() {

            @Override
            public String name() {
                return format("getProjectListForUser(%s)", username);
            }

            @Override
            public ProjectSoapList call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.getProjectListForUser(sessionId, username, fetchHierarchyPath, includeGroupMembership);
            }
        });
    }

    public Response<ProjectSoapList> getProjectList(final boolean fetchHerarchyPath) {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, ProjectSoapList>() {

            @Override
            public String name() {
                // Logged name carries no arguments, as with getProjectByPath and createProject
                // below.
                return "getProjectList";
            }

            @Override
            public ProjectSoapList call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.getProjectList(sessionId, fetchHerarchyPath);
            }
        });
    }

    public Response<ProjectSoapDO> getProjectByPath(final String projectPath) {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, ProjectSoapDO>() {

            @Override
            public String name() {
                return "getProjectByPath";
            }

            @Override
            public ProjectSoapDO call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.getProjectByPath(sessionId, projectPath);
            }
        });
    }

    public Response<ProjectSoapDO> createProject(final String name, final String title, final String description) {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, ProjectSoapDO>() {

            @Override
            public String name() {
                return "createProject";
            }

            @Override
            public ProjectSoapDO call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.createProject(sessionId, name, title, description);
            }
        });
    }

    /**
     * Arguments arrive as username, projectId, operationString, objectId, but the SOAP call below
     * takes the operation before the project id; keep that mapping when changing either side.
     */
    public Response<Boolean> hasGeneralPermission(final String username, final String projectId,
            final String operationString, final String objectId) {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, Boolean>() {
            @Override
            public Boolean call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.hasGeneralPermission(sessionId, username, operationString, projectId, objectId);
            }

            @Override
            public String name() {
                return format("hasGeneralPermission(%s, %s, %s, %s)", username, projectId, operationString, objectId);
            }
        });
    }

    /**
     * Same argument reordering as hasGeneralPermission, here against the service's hasPermission
     * operation.
     */
    public Response<Boolean> hasPermission(final String username, final String projectId,
            final String operationString, final String objectId) {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, Boolean>() {
            @Override
            public Boolean call(IGalroToSoap soap, String sessionId) throws RemoteException {
                return soap.hasPermission(sessionId, username, operationString, projectId, objectId);
            }

            @Override
            public String name() {
                return format("hasPermission(%s, %s, %s, %s)", username, projectId, operationString, objectId);
            }
        });
    }

    public Response<String> getUserSessionBySoapId() {
        return doRemoteCall(new RemoteCallable<IGalroToSoap, String>() {
            @Override
            public String name() {
                return "getUserSessionBySoapId()";
            }

            @Override
            public String call(IGalroToSoap service, String sessionId) throws RemoteException {
                return service.getUserSessionBySoapId(sessionId);
            }
        });
    }

    /**
     * Ends a user session opened by checkCredentials. The call runs through doRemoteCall, but the
     * service session id it supplies is ignored, and the user's own session id from the login
     * response is passed to logoff instead. Nothing is sent when that response carries no payload.
     */
    private void logoffClientUser(final String username, final Response<String> userSessionId) {
        doRemoteCall(new RemoteCallable<IGalroToSoap, Void>() {

            @Override
            public String name() {
                return format("logoff(%s, %s)", username, userSessionId);
            }

            @Override
            public Void call(IGalroToSoap soap, String sessionId) throws RemoteException {
                if (userSessionId.payload().isPresent()) {
                    soap.logoff(userSessionId.payload().get(), username);
                }
                return null;
            }
        });
    }

    /**
     * Connection probe handed to the base class: its call() issues getApiVersion, and
     * requireSession() returns false because that operation takes no session id.
     */
    private static class UserAppEnsurer extends SoapAppConnectionEnsurer<IGalroToSoap, String> {

        @Inject
        UserAppEnsurer(SharedTeamForgeStatus sharedStatus, TeamForgeSessionIdProvider sessionIdProvider,
                RemoteAccessSynchronizer synchronizer, @ReconnectInterval long reconnectInterval) {
            // Shared status, session provider, synchronizer and reconnect interval are all passed
            // to the base ensurer unchanged.
            super(sharedStatus, sessionIdProvider, synchronizer, reconnectInterval);
        }

        @Override
        public String call(IGalroToSoap soap, String sessionId) throws RemoteException {
            return soap.getApiVersion();
        }

        @Override
        public String name() {
            return "GalroTo SOAP ensurer (uses getApiVersion() to ensure connection)";
        }

        @Override
        public boolean requireSession() {
            return false;
        }
    }
}
