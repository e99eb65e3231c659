/*
 * Exposes the role-based access control operations of the TeamForge SOAP service, each as a method
 * that returns a Response instead of throwing. Every public method builds an anonymous
 * RemoteCallable. Its call() forwards the method's arguments, plus the session id it is handed, to
 * the matching IRbacAppSoap operation, and its name() gives a readable label with those arguments.
 * doRemoteCall in AbstractRemote then runs it. The stub pool, session id provider, access
 * synchronizer, connection ensurer and retry limit all come from the constructor and are shared by
 * every call through the base class.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.rbac.IRbacAppSoap;
import com.galroto.ce.soap60.webservices.rbac.RoleCluster2SoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleGroupSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleRequestSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapDO;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapList;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.galroto.gerrit.annotations.ReconnectInterval;
import com.google.gerrit.common.auth.AuthException;

import java.rmi.RemoteException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Services related to project permissions.
 * 
 * 
 */
@Singleton
public class RbacSoap extends AbstractRemote<IRbacAppSoap> {

    @Inject
    RbacSoap(RbacSoapPool pool, RbacAppEnsurer ensurer, TeamForgeSessionIdProvider sessionIdProvider,
            RemoteAccessSynchronizer sync, @MaximumRemoteCallRetry int maxRetryCount) throws AuthException {
        super(pool, sessionIdProvider, sync, ensurer, maxRetryCount);
    }

    public Response<RoleSoapList> getRoleList(final String projectId) {
        // projectId is final so the anonymous class can capture it. call() receives the stub and
        // session id when it is invoked rather than fixing them here, which leaves the choice of
        // stub and session to the base class.
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleSoapList>() {
            @Override
            public RoleSoapList call(IRbacAppSoap remote, String sessionId) throws RemoteException {
                return remote.getRoleList(sessionId, projectId);
            }

            @Override
            public String name() {
                // The label embeds the argument, so project id p7 gives getRoleList(p7), which
                // tells this call apart from others of the same operation.
                return String.format("getRoleList(%s)", projectId);
            }
        });
    }

    public Response<RoleClusterSoapList> listCluster(final String roleId) {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleClusterSoapList>() {
            @Override
            public RoleClusterSoapList call(IRbacAppSoap remote, String sessionId) throws RemoteException {
                return remote.listClusters(sessionId, roleId);
            }

            @Override
            public String name() {
                return String.format("listCluster(%s)", roleId);
            }
        });
    }

    public Response<RoleGroupSoapList> listGroupRolesByProject(final String projectId) {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleGroupSoapList>() {
            @Override
            public RoleGroupSoapList call(IRbacAppSoap remote, String sessionId) throws RemoteException {
                return remote.listGroupRolesByProject(sessionId, projectId);
            }

            @Override
            public String name() {
                return String.format("listGroupRolesByProject(%s)", projectId);
            }
        });
    }

    /**
     * Lists the repository paths secured by the given role.
     * 
     * @param roleId
     *          role Id for which the repository paths need to be listed
     * @param repoId
     *          represents the repository id for which the paths need to be
     *          listed
     * 
     * @return the role paths as named values
     */
    public Response<SoapNamedValues> listRolePaths(final String roleId, final String repoId) {
        // Both ids are forwarded after the session id in the order roleId, repoId. Swapping them
        // would still compile because both are strings, so the order must be kept by hand.
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, SoapNamedValues>() {
            @Override
            public SoapNamedValues call(IRbacAppSoap remote, String sessionId) throws RemoteException {
                return remote.listRolePaths(sessionId, roleId, repoId);
            }

            @Override
            public String name() {
                return String.format("listRolePaths(%s, %s)", roleId, repoId);
            }
        });
    }

    public Response<UserGroupSoapList> getRoleGroupList(final String roleId) {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, UserGroupSoapList>() {
            @Override
            public UserGroupSoapList call(IRbacAppSoap remote, String sessionId) throws RemoteException {
                return remote.getRoleGroupList(sessionId, roleId);
            }

            @Override
            public String name() {
                return String.format("getRoleGroupList(%s)", roleId);
            }
        });
    }

    /**
     * There is no argument to capture, so name() is a constant string.
     */
    public Response<RoleSoapList> getGlobalRoleList() {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleSoapList>() {
            @Override
            public RoleSoapList call(IRbacAppSoap remote, String sessionId) throws RemoteException {
                return remote.getGlobalRoleList(sessionId);
            }

            @Override
            public String name() {
                return "getGlobalRoleList()";
            }
        });
    }

    public Response<RoleSoapList> getUserSiteWideRoleList(final String username) {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleSoapList>() {
            @Override
            public RoleSoapList call(IRbacAppSoap remote, String sessionId) throws RemoteException {
                return remote.getUserSiteWideRoleList(sessionId, username);
            }

            @Override
            public String name() {
                return String.format("getUserSiteWideRoleList(%s)", username);
            }
        });
    }

    public Response<RoleSoapList> getSiteWideRoleList() {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleSoapList>() {
            @Override
            public RoleSoapList call(IRbacAppSoap remote, String sessionId) throws RemoteException {
                return remote.getSiteWideRoleList(sessionId);
            }

            @Override
            public String name() {
                return "getSiteWideRoleList()";
            }
        });
    }

    /**
     * Returns RoleCluster2SoapList rather than the RoleClusterSoapList that listCluster returns,
     * so callers of the two methods handle different list types.
     */
    public Response<RoleCluster2SoapList> listClusterForDefaultAccessPermissions(final String projectId) {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleCluster2SoapList>() {
            @Override
            public RoleCluster2SoapList call(IRbacAppSoap remote, String sessionId) throws RemoteException {
                return remote.listClusterForDefaultAccessPermissions(sessionId, projectId);
            }

            @Override
            public String name() {
                return String.format("listClusterForDefaultAccessPermissions(%s)", projectId);
            }
        });
    }

    public Response<RoleSoapDO> getRoleData(final String roleId) {
        return doRemoteCall(new RemoteCallable<IRbacAppSoap, RoleSoapDO>() {
            @Override
            public RoleSoapDO call(IRbacAppSoap remote, String sessionId) throws RemoteException {
                return remote.getRoleData(sessionId, roleId);
            }

            @Override
            public String name() {
                return String.format("getRoleData(%s)", roleId);
            }
        });
    }

    private static class RbacAppEnsurer extends SoapAppConnectionEnsurer<IRbacAppSoap, RoleRequestSoapList> {

        @Inject
        RbacAppEnsurer(SharedTeamForgeStatus sharedStatus, TeamForgeSessionIdProvider sessionIdProvider,
                RemoteAccessSynchronizer sync, @ReconnectInterval long reconnectInterval) {
            super(sharedStatus, sessionIdProvider, sync, reconnectInterval);
        }

        @Override
        public RoleRequestSoapList call(IRbacAppSoap remote, String sessionId) throws RemoteException {
            // Sends a fixed project id literal. The returned list goes back to the base class, and
            // nothing in this class reads its contents.
            return remote.getPendingRequestedRoles(sessionId, "proj1001");
        }

        @Override
        public String name() {
            // This is only a label; the argument actually sent is the literal in call(), and the
            // two strings are written separately.
            return "RbacSoap app ensurer (uses getPendingRequestedRoles(proje10001) to ensure connection)";
        }

        @Override
        public boolean requireSession() {
            // Returning true marks the check as needing a session id, which
            // getPendingRequestedRoles takes as its first argument.
            return true;
        }

    }

}
