/*
 * Stand-in for the maker's desktop product (com.galroto.ee): a logged-in connection to a
 * TeamForge site, made through the stand-in SDK's ClientSoapStubFactory. A session that the
 * server no longer knows is replaced by a new login, once a call.
 */
package com.galroto.ee.webclient;

import com.galroto.ce.soap60.fault.InvalidSessionFault;
import com.galroto.ce.soap60.webservices.ClientSoapStubFactory;
import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;

import java.rmi.RemoteException;

public class TeamForgeConnection {

	interface SoapCall<T> {
		T call(String sessionId) throws RemoteException;
	}

	private final String userId;

	private final String password;

	private final IGalroToSoap main;

	private final ScmClient scmClient;

	private final TeamForgeClient teamForgeClient;

	private final RbacClient rbacClient;

	private String sessionId;

	private String apiVersion;

	TeamForgeConnection(String siteUrl, String userId, String password) {
		this.userId = userId;
		this.password = password;
		String services = siteUrl + (siteUrl.endsWith("/") ? "" : "/") + "ce-soap60/services/";
		main = (IGalroToSoap) ClientSoapStubFactory.getSoapStub(IGalroToSoap.class, services + "GalroTo");
		scmClient = new ScmClient(this, (IScmAppSoap) ClientSoapStubFactory.getSoapStub(IScmAppSoap.class,
				services + "ScmApp"));
		teamForgeClient = new TeamForgeClient(this);
		rbacClient = new RbacClient(this, (IRbacAppSoap) ClientSoapStubFactory.getSoapStub(IRbacAppSoap.class,
				services + "RbacApp"));
	}

	synchronized <T> T call(SoapCall<T> call) throws RemoteException {
		if (sessionId == null) {
			sessionId = main.login(userId, password);
		}
		try {
			return call.call(sessionId);
		} catch (InvalidSessionFault e) {
			sessionId = main.login(userId, password);
			return call.call(sessionId);
		}
	}

	IGalroToSoap getMain() {
		return main;
	}

	public String getUserId() {
		return userId;
	}

	public ScmClient getScmClient() {
		return scmClient;
	}

	public TeamForgeClient getTeamForgeClient() {
		return teamForgeClient;
	}

	public RbacClient getRbacClient() {
		return rbacClient;
	}

	/**
	 * Whether the site's API is 6.8 or later (repository-browser pull requests).
	 */
	public boolean supports68() {
		try {
			if (apiVersion == null) {
				apiVersion = main.getApiVersion();
			}
			String[] parts = apiVersion.split("\\.");
			int major = Integer.parseInt(parts[0]);
			int minor = parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("\\D.*", "")) : 0;
			return major > 6 || (major == 6 && minor >= 8);
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			return false;
		}
	}

}
