/*
 * Stand-in for the maker's desktop product (com.galroto.ee): the calls its SOAP client makes on
 * TeamForge's main service (ce-soap60/services/GalroTo), sent through the stand-in SDK's
 * ClientSoapStubFactory to the TeamForge stand-in.
 */
package com.galroto.ee.webclient;

import com.galroto.ce.soap60.webservices.cemain.ProjectMemberSoapList;
import com.galroto.ce.soap60.webservices.cemain.ProjectSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;

import java.rmi.RemoteException;

public interface IGalroToSoap {

	String getApiVersion() throws RemoteException;

	String login(String username, String password) throws RemoteException;

	ProjectSoapList getProjectListForUser(String sessionId, String userTrackerId, boolean includeInactive,
			boolean searchRecursively) throws RemoteException;

	UserSoapDO getUserData(String sessionId, String userId) throws RemoteException;

	UserSoapDO getUserByEmail(String sessionId, String email) throws RemoteException;

	UserSoapDO getUserByName(String sessionId, String name) throws RemoteException;

	UserGroupSoapList getUserGroupList(String sessionId) throws RemoteException;

	UserGroupSoapList getUserGroupListForUser(String sessionId, String username) throws RemoteException;

	ProjectMemberSoapList getProjectMemberList(String sessionId, String projectId) throws RemoteException;

}
