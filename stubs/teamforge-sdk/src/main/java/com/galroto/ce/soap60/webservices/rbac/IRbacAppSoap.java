package com.galroto.ce.soap60.webservices.rbac;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;

import java.rmi.RemoteException;

/*
 * Stand-in for a TeamForge SOAP SDK client interface (stubs/teamforge-sdk): the operations the
 * project calls. ClientSoapStubFactory hands out a client that sends them to the stand-in server.
 */
public interface IRbacAppSoap {
  RoleSoapList getRoleList(String sessionId, String projectId) throws RemoteException;

  RoleSoapList getGlobalRoleList(String sessionId) throws RemoteException;

  RoleSoapList getSiteWideRoleList(String sessionId) throws RemoteException;

  RoleSoapList getUserSiteWideRoleList(String sessionId, String username) throws RemoteException;

  RoleSoapDO getRoleData(String sessionId, String roleId) throws RemoteException;

  RoleClusterSoapList listClusters(String sessionId, String roleId) throws RemoteException;

  RoleGroupSoapList listGroupRolesByProject(String sessionId, String projectId)
      throws RemoteException;

  SoapNamedValues listRolePaths(String sessionId, String roleId, String repositoryId)
      throws RemoteException;

  UserGroupSoapList getRoleGroupList(String sessionId, String roleId) throws RemoteException;

  RoleCluster2SoapList listClusterForDefaultAccessPermissions(String sessionId, String projectId)
      throws RemoteException;

  RoleRequestSoapList getPendingRequestedRoles(String sessionId, String projectId)
      throws RemoteException;
}
