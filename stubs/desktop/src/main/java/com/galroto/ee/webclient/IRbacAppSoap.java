/*
 * Stand-in for the maker's desktop product (com.galroto.ee): the calls its SOAP client makes on
 * TeamForge's role service (ce-soap60/services/RbacApp), sent through the stand-in SDK's
 * ClientSoapStubFactory to the TeamForge stand-in.
 */
package com.galroto.ee.webclient;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapList;

import java.rmi.RemoteException;

public interface IRbacAppSoap {

	RoleSoapList getRoleList(String sessionId, String projectId) throws RemoteException;

	RoleSoapList getUserRoleList(String sessionId, String projectId, String username) throws RemoteException;

}
