/*
 * Stand-in for the maker's desktop product (com.galroto.ee): the user and group part of the
 * TeamForge connection, over TeamForge's main SOAP service.
 */
package com.galroto.ee.webclient;

import com.galroto.ce.soap60.webservices.cemain.ProjectMemberSoapRow;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.teamforge.api.main.ProjectMemberList;
import com.galroto.teamforge.api.main.ProjectMemberRow;
import com.galroto.teamforge.api.main.UserDO;
import com.galroto.teamforge.api.main.UserGroupList;
import com.galroto.teamforge.api.main.UserGroupRow;

import java.rmi.RemoteException;

public class TeamForgeClient {

	private final TeamForgeConnection connection;

	TeamForgeClient(TeamForgeConnection connection) {
		this.connection = connection;
	}

	/**
	 * Every user group of the site.
	 */
	public UserGroupList getUserGroupList() throws RemoteException {
		return toUserGroupList(connection.call(session -> connection.getMain().getUserGroupList(session)));
	}

	/**
	 * The user groups the user belongs to.
	 */
	public UserGroupList getUserGroupList(final String username) throws RemoteException {
		return toUserGroupList(connection.call(session -> connection.getMain().getUserGroupListForUser(session, username)));
	}

	public UserDO getUserByEmail(final String email) throws RemoteException {
		return toUserDO(connection.call(session -> connection.getMain().getUserByEmail(session, email)));
	}

	public UserDO getUserByName(final String name) throws RemoteException {
		return toUserDO(connection.call(session -> connection.getMain().getUserByName(session, name)));
	}

	/**
	 * The members of the project.
	 */
	public ProjectMemberList getProjectMemberList(final String projectId) throws RemoteException {
		ProjectMemberSoapRow[] rows = connection.call(session -> connection.getMain().getProjectMemberList(session, projectId)).getDataRows();
		ProjectMemberRow[] result = new ProjectMemberRow[rows == null ? 0 : rows.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new ProjectMemberRow(rows[i].getUserName(), rows[i].getFullName());
		}
		return new ProjectMemberList(result);
	}

	static UserDO toUserDO(UserSoapDO user) {
		return user == null ? null
				: new UserDO(user.getUsername(), user.getFullName(), user.getEmail(), user.getSuperUser());
	}

	private static UserGroupList toUserGroupList(UserGroupSoapList list) {
		UserGroupSoapRow[] rows = list.getDataRows();
		UserGroupRow[] result = new UserGroupRow[rows == null ? 0 : rows.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new UserGroupRow(rows[i].getId(), rows[i].getFullName());
		}
		return new UserGroupList(result);
	}

}
