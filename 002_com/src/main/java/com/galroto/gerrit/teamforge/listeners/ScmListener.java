/*
 * Declares the remote operations of an SCM listener endpoint: replica registration and replication
 * notices, queued replica commands, user role and group lookups, commit validation and creation,
 * permission checks and cache invalidation. Methods take either a caller's session id or a request
 * key. ScmListenerApi gets a stub from ScmListenerServiceLocator and calls these methods. It
 * builds the request key from its shared secret on each call, while it passes session ids through
 * unchanged from its own callers.
 */
package com.galroto.gerrit.teamforge.listeners;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Extending Remote means every method must declare RemoteException, which carries transport and
 * remote-call failures. Some methods also declare SfSoapFault.
 */
public abstract interface ScmListener
  extends Remote
{
  public abstract void deleteExternalSystemReplica(String sessionId, String replicaId)
    throws RemoteException, SfSoapFault;
  
  /**
   * ScmListenerApi passes the session id and exclusion list straight through and returns the array
   * as is. It applies no null-to-empty handling here, unlike for the role lookups.
   */
  public abstract String[] getReplicaQueuedCommands(String sessionId, String replicaServerId, String[] excludeCommandIds)
    throws RemoteException, SfSoapFault;
  
  /**
   * It takes a request key, while the neighbouring replica operations take a session id.
   * ScmListenerApi creates that key itself for each upload.
   */
  public abstract void uploadCommandResult(String requestKey, String replicaServerId, String commandId, boolean succeeded)
    throws RemoteException, SfSoapFault;
  
  /**
   * ScmListenerApi turns a null array from any of these role lookups into an empty list, so its
   * callers read a null result as no entries.
   */
  public abstract String[] getUserAllRoleAndGroupList(String requestKey, String username, String externalSystemId)
    throws RemoteException;
  
  public abstract String[] getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(String requestKey, String username, String externalSystemId)
    throws RemoteException;
  
  public abstract String[] getUserIndirectRoleList(String requestKey, String username, String externalSystemId)
    throws RemoteException;
  
  public abstract String[] getUserRoleList(String requestKey, String username, String externalSystemId)
    throws RemoteException;
  
  public abstract String isValidCommitMessage(String requestKey, String authorUsername, String systemId, String scmDir, String commitComment)
    throws RemoteException;
  
  /**
   * ScmListenerApi returns this String to its callers as the commit id. The file, version,
   * operation and reference arrays pass through with no length or null checks on either side of
   * this interface.
   */
  public abstract String createCommit(String requestKey, String authorUsername, String systemId, String scmDir, String commitComment, String[] files, String[] versions, String[] operations, String[] refFilenames, String[] refVersions, String diff)
    throws RemoteException;
  
  public abstract void updateCommit(String requestKey, String authorUsername, String systemId, String scmDir, String commitId, String commitComment)
    throws RemoteException;
  
  public abstract void updateReplicaUser(String sessionId, String replicaId, String username)
    throws RemoteException, SfSoapFault;
  
  /**
   * The ports are plain ints with no range check in this interface or its wrapper, and the
   * returned String is handed back unchanged.
   */
  public abstract String addExternalSystemReplica(String sessionId, String masterExternalSystemId, String name, String description, String comment, String hostname, int consolePort, int svnPort, boolean useSsl, String viewerContextPath)
    throws RemoteException, SfSoapFault;
  
  public abstract String notifyReplicationStarted(String sessionId, String replicaId, String repoId)
    throws RemoteException, SfSoapFault;
  
  public abstract void notifyReplicationCompleted(String sessionId, String replicaId, String replicationToken, boolean succeeded)
    throws RemoteException, SfSoapFault;
  
  public abstract void notifyReplicationReset(String sessionId, String replicaId)
    throws RemoteException, SfSoapFault;
  
  public abstract String[] getRolePaths(String requestKey, String username, String systemId, String repositoryPath)
    throws RemoteException;
  
  public abstract RolePathsListDO[] getRolePathsList(String requestKey, String username, String systemId, String repositoryPath)
    throws RemoteException;
  
  public abstract void checkTriggerPermission(String requestKey, String username, String systemId, String repositoryPath)
    throws RemoteException;
  
  public abstract String getBrandingExternalSystemId(String requestKey)
    throws RemoteException, SfSoapFault;
  
  public abstract String[] getViewerInfoByRepository(String requestKey, String systemId, String repositoryPath)
    throws RemoteException, SfSoapFault;
  
  public abstract int isValidUser(String requestKey, String username, String password, String systemId, String repositoryPath)
    throws RemoteException, SfSoapFault;
  
  public abstract void clearBrandingOverrideCache(String requestKey)
    throws RemoteException;
  
  public abstract String[] getViewVCInformation(String requestKey, String systemId, String repositoryPath)
    throws RemoteException, SfSoapFault;
  
  public abstract void invalidateResourceBundleCache(String requestKey, String bundleName)
    throws RemoteException;
  
  public abstract void invalidateEmailTemplate(String requestKey, String templateName)
    throws RemoteException;
  
  /**
   * ScmListenerApi catches any exception from this call, SfSoapFault included, logs it and returns
   * null instead of throwing.
   */
  public abstract String getUsernameFromSession(String sessionId)
    throws RemoteException, SfSoapFault;
  
  public abstract int checkPermission(String requestKey, String username, String systemId, String repositoryPath, String path, String operation)
    throws RemoteException, SfSoapFault;
}
