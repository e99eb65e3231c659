/*
 * Stand-in for the maker's desktop product (com.galroto.ee): the role part of the TeamForge
 * connection, over TeamForge's RbacApp SOAP service.
 */
package com.galroto.ee.webclient;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.teamforge.api.rbac.RoleList;
import com.galroto.teamforge.api.rbac.RoleRow;

import java.rmi.RemoteException;

public class RbacClient {

	private final TeamForgeConnection connection;

	private final IRbacAppSoap rbac;

	RbacClient(TeamForgeConnection connection, IRbacAppSoap rbac) {
		this.connection = connection;
		this.rbac = rbac;
	}

	/**
	 * The roles of the project.
	 */
	public RoleList getRoleList(final String projectId) throws RemoteException {
		return toRoleList(connection.call(session -> rbac.getRoleList(session, projectId)));
	}

	/**
	 * The roles the user holds in the project.
	 */
	public RoleList getUserRoleList(final String projectId, final String username) throws RemoteException {
		return toRoleList(connection.call(session -> rbac.getUserRoleList(session, projectId, username)));
	}

	private static RoleList toRoleList(RoleSoapList list) {
		RoleSoapRow[] rows = list.getDataRows();
		RoleRow[] result = new RoleRow[rows == null ? 0 : rows.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new RoleRow(rows[i].getId(), rows[i].getTitle());
		}
		return new RoleList(result);
	}

}
