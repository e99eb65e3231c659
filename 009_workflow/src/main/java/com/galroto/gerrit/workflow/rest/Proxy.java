package com.galroto.gerrit.workflow.rest;

/**
 * Proxy settings for the REST client, taken from the desktop's platform proxy: the same settings
 * as the Gerrit connectors' proxy.
 */
public class Proxy extends com.galroto.gerrit.connector.Proxy {

	public Proxy(String host, int port, boolean authRequired, String user,
			String password) {
		super(host, port, authRequired, user, password);
	}
}
