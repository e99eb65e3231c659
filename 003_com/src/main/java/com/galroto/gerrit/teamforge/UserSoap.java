/*
 * Wraps remote SOAP calls to the TeamForge server for users, groups and projects. Each call is an
 * anonymous RemoteCallable handed to the inherited doRemoteCall, which supplies a session id and
 * wraps the result in a Response whose payload is a Guava Optional. checkCredentials is the one
 * method that chains calls: after doRemoteCall returns it calls logoffClientUser with the login
 * response. getUserData answers the name scmviewer from a fixed local record without any remote
 * call. The injected soap stub is the only per-instance state, shared by every caller of this
 * singleton.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;
import com.galroto.ce.soap60.webservices.cemain.ProjectGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.ProjectSoapDO;
import com.galroto.ce.soap60.webservices.cemain.ProjectSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapDO;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.auth.AuthException;

import java.rmi.RemoteException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.BooleanUtils;

@Singleton
public class UserSoap extends AbstractRemote {

	private final IGalroToSoap soap;
	/**
	 * Fixed profile for the scmviewer account: status Active with a local email and a display
	 * name, built once in the static block below and never fetched from the server.
	 */
	private static final UserSoapDO CODE_SEARCH_USER_DATA;
	static {
		CODE_SEARCH_USER_DATA = new UserSoapDO();
		CODE_SEARCH_USER_DATA.setStatus("Active");
		CODE_SEARCH_USER_DATA.setEmail("scmviewer@localhost");
		CODE_SEARCH_USER_DATA.setFullName("Code Search");
	}
	/**
	 * Declared after the static block, so it wraps the already populated record; every scmviewer
	 * lookup returns this same instance, so callers share one payload object.
	 */
	private static final Response<UserSoapDO> CODE_SEARCH_USER_DATA_RESPONSE = new Response<UserSoapDO>(
			Optional.of(CODE_SEARCH_USER_DATA));


	@Inject
	UserSoap(IGalroToSoap soap, TeamForgeSessionIdProvider sessionIdProvider,
			RemoteAccessSynchronizer synchronizer,
			@MaximumRemoteCallRetry int maxRetryCount) throws AuthException {
		// The session provider, synchronizer and retry count all go to the base class, which runs
		// the callables; this class keeps only the SOAP stub.
		super(sessionIdProvider, synchronizer, maxRetryCount);
		this.soap = soap;
	}


	public Response<String> getApiVersion() {
		return doRemoteCall(new RemoteCallable<String>() {
			
			@Override
			public String name() {
				return "getApiVersion()";
			}

			@Override
			public String call(String sessionId) throws RemoteException {
				// The session id handed to call is not used, because this SOAP operation takes
				// none.
				return soap.getApiVersion();
			}
			
		});
	}

	/**
	 * Logins the given user with the given password against TeamForge. The session is immediately
	 * destroyed.
	 *
	 * @param username
	 * @param password
	 *
	 * @return true when the login was successful, otherwise false
	 */
	public boolean checkCredentials(final String username, final String password) {
		// Stays null only when doRemoteCall throws, in which case the finally block skips the
		// logoff.
		Response<String> userSessionId = null;
		try {
			userSessionId = doRemoteCall(new RemoteCallable<String>() {
				
				@Override
				public String name() {
					return String.format("checkCredentials(%s, *password-is-hidden*)", username);
				}
				
				@Override
				public String call(String sessionId) throws RemoteException {
					// Opens a new session for the given user with the password; the service
					// session id passed in is ignored, and the returned id belongs to that user.
					return soap.login(username, password);
				}
			});

			// An absent payload and a null or empty session id both count as a failed login.
			if (userSessionId.payload().isPresent()) {
				final String value = userSessionId.payload().get();
				return !Strings.isNullOrEmpty(value);
			} else {
				return false;
			}
		} finally {
			// Runs on every normal or exceptional exit once doRemoteCall has returned, so the user
			// session opened here is closed before the method finishes.
			if (userSessionId != null) {
				logoffClientUser(username, userSessionId);
			}
		}
	}


	public Response<UserSoapDO> getUserData(final String username) {
		// The literal comes first, so a null username does not throw and falls through to the
		// remote lookup.
		if ("scmviewer".equals(username)) {
			return CODE_SEARCH_USER_DATA_RESPONSE;
		}
		return doRemoteCall(new RemoteCallable<UserSoapDO>() {
			
			@Override
			public String name() {
				return String.format("getUserData(%s(", username);
			}
			
			@Override
			public UserSoapDO call(String sessionId) throws RemoteException {
				return soap.getUserData(sessionId, username);
			}
		});
	}

	
	public Response<UserSoapDO> getUserByEmail(final String email) {
		return doRemoteCall(new RemoteCallable<UserSoapDO>() {
			
			@Override
			public String name() {
				return String.format("getUserByEmail(%s)", email);
			}
			
			@Override
			public UserSoapDO call(String sessionId) throws RemoteException {
				return soap.getUserByEmail(sessionId, email);
			}
		});
	}

	public Response<UserGroupSoapList> getUserGroupListForUser(final String username) {
		return doRemoteCall(new RemoteCallable<UserGroupSoapList>() {
			
			@Override
			public String name() {
				return String.format("getUserGroupListForUser(%s)", username);
			}
			
			@Override
			public UserGroupSoapList call(String sessionId) throws RemoteException {
				return soap.getUserGroupListForUser(sessionId, username);
			}
		});
	}

	public Response<ProjectGroupSoapList> listProjectGroups() {
		return doRemoteCall(new RemoteCallable<ProjectGroupSoapList>() {
			
			@Override
			public String name() {
				return "listProjectGroups()";
			}
			
			@Override
			public ProjectGroupSoapList call(String sessionId) throws RemoteException {
				return soap.listProjectGroups(sessionId);
			}
		});
	}

	public Response<ProjectSoapDO> getProjectData(final String projectId) {
		return doRemoteCall(new RemoteCallable<ProjectSoapDO>() {
			
			@Override
			public String name() {
				return String.format("getProjectData(%s)", projectId);
			}
			
			@Override
			public ProjectSoapDO call(String sessionId) throws RemoteException {
				return soap.getProjectData(sessionId, projectId);
			}
		});
	}

	public Response<UserGroupSoapDO> getUserGroupData(final String groupId) {
		return doRemoteCall(new RemoteCallable<UserGroupSoapDO>() {
			
			@Override
			public String name() {
				return String.format("getUserGroupData(%s)", groupId);
			}
			
			@Override
			public UserGroupSoapDO call(String sessionId) throws RemoteException {
				return soap.getUserGroupData(sessionId, groupId);
			}
		});
	}

	public Response<UserGroupSoapList> getUserGroupList() {
		return doRemoteCall(new RemoteCallable<UserGroupSoapList>() {
			
			@Override
			public String name() {
				return String.format("getUserGroupList()");
			}
			
			@Override
			public UserGroupSoapList call(String sessionId) throws RemoteException {
				return soap.getUserGroupList(sessionId);
			}
		});
	}
	
	public boolean loginWithToken(final String username, final String ssoToken) {
		Response<Boolean> result = doRemoteCall(new RemoteCallable<Boolean>() {
			
			@Override
			public String name() {
				return String.format("loginWithToken(%s, *token-is-hidden*)", username);
			}
			
			@Override
			public Boolean call(String sessionId) throws RemoteException {
				final String newSessionId = soap.loginWithToken(username, ssoToken);
				// Returns true only when the server hands back a non-null, non-empty session id
				// for the token.
				return !Strings.isNullOrEmpty(newSessionId);
			}
		});
		if (result.payload().isPresent()) {
			// BooleanUtils.isTrue treats a null Boolean as false, so a null payload value cannot
			// cause an unboxing failure.
			return BooleanUtils.isTrue(result.payload().get());
		} else {
			return false;
		}
	}

	public Response<ProjectSoapList> getProjectListForUser(final String username, final boolean fetchHierarchyPath, final boolean includeGroupMembership) {
		return doRemoteCall(new RemoteCallable<ProjectSoapList>() {
			
			@Override
			public String name() {
				return "getProjectListForUser";
			}
			
			@Override
			public ProjectSoapList call(String sessionId) throws RemoteException {
				// Both flags are forwarded unchanged to the server; the logged name omits every
				// argument, as in the other project calls below.
				return soap.getProjectListForUser(sessionId, username, fetchHierarchyPath, includeGroupMembership);
			}
		});
	}
	
	public Response<ProjectSoapList> getProjectList(final boolean fetchHerarchyPath) {
		return doRemoteCall(new RemoteCallable<ProjectSoapList>() {
			
			@Override
			public String name() {
				return "getProjectList";
			}
			
			@Override
			public ProjectSoapList call(String sessionId) throws RemoteException {
				return soap.getProjectList(sessionId, fetchHerarchyPath);
			}
		});
	}
	
	public Response<ProjectSoapDO> getProjectByPath(final String projectPath) {
		return doRemoteCall(new RemoteCallable<ProjectSoapDO>() {
			
			@Override
			public String name() {
				return "getProjectByPath";
			}
			
			@Override
			public ProjectSoapDO call(String sessionId) throws RemoteException {
				return soap.getProjectByPath(sessionId, projectPath);
			}
		});
	}
	
	public Response<ProjectSoapDO> createProject(final String name, final String title, final String description) {
		return doRemoteCall(new RemoteCallable<ProjectSoapDO>() {
			
			@Override
			public String name() {
				return "createProject";
			}
			
			@Override
			public ProjectSoapDO call(String sessionId) throws RemoteException {
				return soap.createProject(sessionId, name, title, description);
			}
		});
	}
	
    /**
     * Closes the user session opened by checkCredentials, using that user's own session id from
     * the login response rather than the service session id passed to call.
     */
    private void logoffClientUser(final String username, final Response<String> userSessionId) {
        doRemoteCall(new RemoteCallable<Void>() {
            
            @Override
            public String name() {
            	return String.format("logoff(%s, *session-is-hidden*)", username);
            }
            
            @Override
            public Void call(String sessionId) throws RemoteException {
                // No logoff is sent when login produced no payload; the callable still returns
                // null as its Void result.
                if (userSessionId.payload().isPresent()) {
                    soap.logoff(username, userSessionId.payload().get());
                }   
                return null;
            }
        });
    }
	
}
