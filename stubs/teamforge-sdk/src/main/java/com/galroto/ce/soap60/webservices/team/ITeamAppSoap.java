package com.galroto.ce.soap60.webservices.team;

import com.galroto.ce.soap60.webservices.cemain.UserSoapList;

import java.rmi.RemoteException;

/*
 * Stand-in for a TeamForge SOAP SDK client interface (stubs/teamforge-sdk): the operations the
 * project calls. ClientSoapStubFactory hands out a client that sends them to the stand-in server.
 */
public interface ITeamAppSoap {
  TeamSoapList getTeamListForProject(String sessionId, String projectId) throws RemoteException;

  TeamSoapDO getTeamData(String sessionId, String teamId) throws RemoteException;

  UserSoapList getTeamMemberList(String sessionId, String teamId) throws RemoteException;
}
