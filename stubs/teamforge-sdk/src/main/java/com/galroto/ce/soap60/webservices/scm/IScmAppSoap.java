package com.galroto.ce.soap60.webservices.scm;

import java.rmi.RemoteException;

/*
 * Stand-in for a TeamForge SOAP SDK client interface (stubs/teamforge-sdk): the operations the
 * project calls. ClientSoapStubFactory hands out a client that sends them to the stand-in server.
 */
public interface IScmAppSoap {
  String getAuthorizedKeys(String sessionId) throws RemoteException;

  String getAuthorizedKeysForUser(String sessionId, String username) throws RemoteException;

  ExternalSystemSoapDO getExternalSystem(String sessionId, String systemId) throws RemoteException;

  void setExternalSystemData(String sessionId, ExternalSystemSoapDO system) throws RemoteException;

  ReplicaDataSoapDO getReplicaData(String sessionId, String replicaId) throws RemoteException;

  void setReplicaData(String sessionId, ReplicaDataSoapDO replica) throws RemoteException;

  ReplicaServerSoapList getReplicaListForExternalSystem(String sessionId, String systemId,
      boolean includeInactive) throws RemoteException;

  ReplicaRepositorySoapList getReplicaRepositoryList(String sessionId, String replicaId)
      throws RemoteException;

  ReplicableScmExternalSystemSoapList getReplicableScmExternalSystemList2(String sessionId,
      String adapterName) throws RemoteException;

  ReplicatedRepositorySoapList getReplicatedRepositoryList(String sessionId, String systemId)
      throws RemoteException;

  Repository2SoapDO getRepository2DataById(String sessionId, String repositoryId)
      throws RemoteException;

  void setRepositoryData(String sessionId, Repository2SoapDO repository) throws RemoteException;

  RepositorySoapDO getRepositoryDataById(String sessionId, String repositoryId)
      throws RemoteException;

  RepositorySoapList getRepositoryList(String sessionId, String projectId) throws RemoteException;

  RepositorySoapList getRepositoryListForExternalSystem(String sessionId, String systemId,
      String username) throws RemoteException;

  String getSCMCheckoutCommand(String sessionId, String repositoryId, String username)
      throws RemoteException;
}
