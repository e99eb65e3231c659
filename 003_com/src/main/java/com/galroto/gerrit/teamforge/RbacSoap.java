/*
 * Exposes six RBAC lookups: roles by project, global roles, role clusters, group roles by project,
 * role paths and the groups of a role. Each returns a Response instead of throwing. Every method
 * wraps its remote call in an anonymous RemoteCallable. Its name() gives a label built from the
 * arguments, and its call(sessionId) invokes the injected IRbacAppSoap stub with the session id
 * that doRemoteCall supplies. The session provider, synchronizer and retry limit go straight to
 * the superclass constructor.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.rbac.IRbacAppSoap;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleGroupSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapList;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.google.gerrit.common.auth.AuthException;

import java.rmi.RemoteException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wrapper around the TeamForge RBAC SOAP API that runs each call
 * through {@link AbstractRemote} with the integration session id.
 */
@Singleton
public class RbacSoap extends AbstractRemote {

    private final IRbacAppSoap rbac;

    /**
     * Only the superclass constructor can throw AuthException here; the body just stores the stub.
     */
    @Inject
    RbacSoap(IRbacAppSoap rbac,
            TeamForgeSessionIdProvider provider, 
            RemoteAccessSynchronizer synchronizer,
            @MaximumRemoteCallRetry int maxRetryCount) throws AuthException {
        super(provider, synchronizer, maxRetryCount);
        this.rbac = rbac;
    }

    /**
     * projectId is final so the anonymous callable can capture it. doRemoteCall decides when
     * call() runs and with which session id.
     */
    public Response<RoleSoapList> getRoleList(final String projectId) {
        return doRemoteCall(new RemoteCallable<RoleSoapList>(){ public String name() {
            return String.format("getRoleList(%s)", projectId); 
        }
        public RoleSoapList call(String sessionId) throws RemoteException {
            return rbac.getRoleList(sessionId, projectId);
        }});
    }

    public Response<RoleClusterSoapList> listCluster(final String roleId) {
        return doRemoteCall(new RemoteCallable<RoleClusterSoapList>(){ public String name() {
            return String.format("listCluster(%s)", roleId); 
        }
        public RoleClusterSoapList call(String sessionId) throws RemoteException {
            return rbac.listClusters(sessionId, roleId);
        }});
    }

    public Response<RoleGroupSoapList> listGroupRolesByProject(final String projectId) {
        return doRemoteCall(new RemoteCallable<RoleGroupSoapList>(){ public String name() {
            return String.format("listGroupRolesByProject(%s)", projectId); 
        }
        public RoleGroupSoapList call(String sessionId) throws RemoteException {
            return rbac.listGroupRolesByProject(sessionId, projectId);
        }});
    }

    /**
     * Both ids appear in the label, in the same order as they are passed to the stub after the
     * session id.
     */
    public Response<SoapNamedValues> listRolePaths(final String roleId, final String repoId) {
        return doRemoteCall(new RemoteCallable<SoapNamedValues>() { public String name() {
            return String.format("listRolePaths(%s, %s)", roleId, repoId); 
        }
        public SoapNamedValues call(String sessionId) throws RemoteException {
            return rbac.listRolePaths(sessionId, roleId, repoId);
        }});
    }

    public Response<UserGroupSoapList> getRoleGroupList(final String roleId) {
        return doRemoteCall(new RemoteCallable<UserGroupSoapList>() { public String name() {
            return String.format("getRoleGroupList(%s)", roleId); 
        }
        public UserGroupSoapList call(String sessionId) throws RemoteException {
            return rbac.getRoleGroupList(sessionId, roleId);
        }});
    }

    /**
     * Takes no arguments, so the label is a fixed string and the stub gets only the session id.
     */
    public Response<RoleSoapList> getGlobalRoleList() {
        return doRemoteCall(new RemoteCallable<RoleSoapList>() { public String name() {
            return "getGlobalRoleList()"; 
        }
        public RoleSoapList call(String sessionId) throws RemoteException {
            return rbac.getGlobalRoleList(sessionId);
        }});
    }
}
