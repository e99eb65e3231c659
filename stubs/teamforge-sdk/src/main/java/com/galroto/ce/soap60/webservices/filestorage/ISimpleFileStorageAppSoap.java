package com.galroto.ce.soap60.webservices.filestorage;

import java.rmi.RemoteException;

/*
 * Stand-in for a TeamForge SOAP SDK client interface (stubs/teamforge-sdk): the operations the
 * project calls. ClientSoapStubFactory hands out a client that sends them to the stand-in server.
 */
public interface ISimpleFileStorageAppSoap {
  String startFileUpload(String sessionId) throws RemoteException;

  void write(String sessionId, String fileKey, byte[] data) throws RemoteException;

  void endFileUpload(String sessionId, String fileKey) throws RemoteException;
}
