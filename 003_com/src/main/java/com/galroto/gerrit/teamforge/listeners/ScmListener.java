/*
 * Declares the remote SCM listener service as a java.rmi.Remote interface, so every operation can
 * throw RemoteException and several can also throw SfSoapFault. ScmListenerApi gets an
 * implementation from ScmListenerServiceLocator and calls these methods directly. Every method
 * except getUsernameFromSession takes a requestKey as its first argument, which ScmListenerApi
 * builds from the shared secret for each call.
 */
package com.galroto.gerrit.teamforge.listeners;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ScmListener extends Remote {
    /**
     * Throws SfSoapFault as well as RemoteException.
     */
    public java.lang.String[] getViewVCInformation(java.lang.String requestKey, java.lang.String username, java.lang.String repoPath) throws java.rmi.RemoteException, com.galroto.gerrit.teamforge.listeners.SfSoapFault;
    public void clearBrandingOverrideCache(java.lang.String requestKey) throws java.rmi.RemoteException;
    /**
     * Takes the password as a plain string argument and can fail with SfSoapFault.
     */
    public void updateReplicaUser(java.lang.String requestKey, java.lang.String username, java.lang.String password) throws java.rmi.RemoteException, com.galroto.gerrit.teamforge.listeners.SfSoapFault;
    /**
     * ScmListenerApi passes its configured external system id in the repoPath position here and in
     * the other two role queries, and turns a null array into an empty list.
     */
    public java.lang.String[] getUserIndirectRoleList(java.lang.String requestKey, java.lang.String username, java.lang.String repoPath) throws java.rmi.RemoteException;
    public java.lang.String[] getUserRoleList(java.lang.String requestKey, java.lang.String username, java.lang.String repoPath) throws java.rmi.RemoteException;
    /**
     * Returns a String rather than a boolean; ScmListenerApi passes it back to its own callers
     * unchanged.
     */
    public java.lang.String isValidCommitMessage(java.lang.String requestKey, java.lang.String authorUserName, java.lang.String systemId, java.lang.String repoPath, java.lang.String commitMessage) throws java.rmi.RemoteException;
    /**
     * The five String arrays are filled by ScmListenerApi from its files, versions, operations,
     * refFilenames and refVersions arguments, in that order; the returned string is the commit id
     * ScmListenerApi hands back.
     */
    public java.lang.String createCommit(java.lang.String requestKey, java.lang.String authorUserName, java.lang.String systemId, java.lang.String repoPath, java.lang.String commitMessage, java.lang.String[] commitIndexFiles, java.lang.String[] commits, java.lang.String[] commitFlags, java.lang.String[] commitIndexFilesWithParents, java.lang.String[] commitParents, java.lang.String diff) throws java.rmi.RemoteException;
    public void updateCommit(java.lang.String requestKey, java.lang.String authorUserName, java.lang.String repoPath, java.lang.String commitUID, java.lang.String commitMessage, java.lang.String branch) throws java.rmi.RemoteException;
    public void setAnalysisComplete(java.lang.String requestKey, java.lang.String requestId) throws java.rmi.RemoteException, com.galroto.gerrit.teamforge.listeners.SfSoapFault;
    public void invalidateResourceBundleCache(java.lang.String requestKey, java.lang.String locale) throws java.rmi.RemoteException;
    public void invalidateEmailTemplate(java.lang.String requestKey, java.lang.String identifier) throws java.rmi.RemoteException;
    
    public java.lang.String[] getRolePaths(java.lang.String requestKey, java.lang.String authorUserName, java.lang.String repoPath, java.lang.String roleId) throws java.rmi.RemoteException;
    /**
     * The only operation without a requestKey: it takes the session cookie value alone.
     */
    public java.lang.String getUsernameFromSession(java.lang.String jsessionId) throws java.rmi.RemoteException, com.galroto.gerrit.teamforge.listeners.SfSoapFault;
    public java.lang.String[] getUserAllRoleAndGroupList(java.lang.String requestKey, java.lang.String authorUserName, java.lang.String repoPath) throws java.rmi.RemoteException;
    public void checkTriggerPermission(java.lang.String requestKey, java.lang.String authorUserName, java.lang.String repoPath, java.lang.String triggerType) throws java.rmi.RemoteException;
    public java.lang.String getBrandingExternalSystemId(java.lang.String requestKey) throws java.rmi.RemoteException, com.galroto.gerrit.teamforge.listeners.SfSoapFault;
    /**
     * Returns an int result and can fail with SfSoapFault, as checkPermission below does.
     */
    public int isValidUser(java.lang.String requestKey, java.lang.String requestId, java.lang.String repoPath, java.lang.String localUserName, java.lang.String authorUserName) throws java.rmi.RemoteException, com.galroto.gerrit.teamforge.listeners.SfSoapFault;
   
    /**
     * priority and numberOfRetries are plain ints and transmitChanges is a boolean; every other
     * argument, including the admin password, is passed as a string.
     */
    public java.lang.String addExternalSystemReplica(java.lang.String requestKey, java.lang.String sourceExtSystemId, java.lang.String scmRepositoryId, java.lang.String adminUserName, java.lang.String adminUserPassword, java.lang.String replicaURL,
            int priority, int numberOfRetries, boolean transmitChanges, java.lang.String transmitChangesURL) throws java.rmi.RemoteException, com.galroto.gerrit.teamforge.listeners.SfSoapFault;
    public java.lang.String[] getViewerInfoByRepository(java.lang.String requestKey, java.lang.String repositoryPath, java.lang.String externalSystemId) throws java.rmi.RemoteException, com.galroto.gerrit.teamforge.listeners.SfSoapFault;
    public void deleteExternalSystemReplica(java.lang.String requestKey, java.lang.String replicaId) throws java.rmi.RemoteException, com.galroto.gerrit.teamforge.listeners.SfSoapFault;
    /**
     * queId is an array here, while uploadCommandResult below takes a single queId string together
     * with an error flag.
     */
    public java.lang.String[] getReplicaQueuedCommands(java.lang.String requestKey, java.lang.String repositoryPath, java.lang.String[] queId) throws java.rmi.RemoteException, com.galroto.gerrit.teamforge.listeners.SfSoapFault;
    public void uploadCommandResult(java.lang.String requestKey, java.lang.String repositoryPath, java.lang.String queId, boolean errorFlag) throws java.rmi.RemoteException, com.galroto.gerrit.teamforge.listeners.SfSoapFault;
    public int checkPermission(java.lang.String requestKey, java.lang.String localUserName, java.lang.String externalSystemId,
               java.lang.String repositoryPath, java.lang.String toolId, java.lang.String artifactId) throws java.rmi.RemoteException, com.galroto.gerrit.teamforge.listeners.SfSoapFault;
}
