/*
 * Stand-in for the maker's desktop product (com.galroto.git): the Git part's helpers.
 */
package com.galroto.git;

import com.galroto.ee.GitRepositorySite;
import com.galroto.ee.webclient.SoapClient;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

public class Activator {

	public static final String SCM_VIEWER_URL = "ScmViewerUrl";

	/**
	 * The SCM viewer URL (for Gerrit repositories: the Gerrit server) that the repository's
	 * external system names among its adapter parameters, without a trailing "/"; null if none.
	 */
	public static String getScmViewerUrl(SoapClient soapClient, GitRepositorySite repositorySite)
			throws RemoteException, MalformedURLException {
		String systemId = repositorySite.getRepositoryDO().getSystemId();
		if (systemId == null) {
			return null;
		}
		String url = soapClient.getConnection().getScmClient().getAdapterParams(systemId).get(SCM_VIEWER_URL);
		if (url == null || url.trim().length() == 0) {
			return null;
		}
		url = url.trim();
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

}
