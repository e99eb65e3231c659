/*
 * Stand-in for EGerrit (org.eclipse.egerrit.core): where a Gerrit server is and how to sign in.
 */
package org.eclipse.egerrit.core;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.egerrit.core.exception.EGerritException;

public class GerritRepository {

	private final URI uri;

	private GerritCredentials credentials;

	private boolean acceptSelfSignedCerts;

	private GerritServerInformation serverInfo;

	public GerritRepository(String uri) throws URISyntaxException {
		this.uri = new URI(uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri);
	}

	public URI getURI() {
		return uri;
	}

	public void setCredentials(GerritCredentials credentials) {
		this.credentials = credentials;
	}

	public GerritCredentials getCredentials() {
		return credentials;
	}

	/**
	 * Kept with the repository; the stand-in talks to its servers over plain HTTP on loopback.
	 */
	public void acceptSelfSignedCerts(boolean accept) {
		this.acceptSelfSignedCerts = accept;
	}

	public void setServerInfo(GerritServerInformation serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * A client for the server, after asking it its version (which fails for a URL that is no
	 * Gerrit or for wrong credentials).
	 */
	public GerritClient instantiateGerrit() throws EGerritException {
		GerritClient client = new GerritClient(this);
		client.getVersion();
		return client;
	}

}
