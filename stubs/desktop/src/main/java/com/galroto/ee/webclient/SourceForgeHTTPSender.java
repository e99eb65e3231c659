/*
 * Stand-in for the maker's desktop product (com.galroto.ee): sets up an HttpClient to reach a URL
 * of the site with the user's credentials, sent when the server asks for them.
 */
package com.galroto.ee.webclient;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

public class SourceForgeHTTPSender {

	public static void setupHttpClient(HttpClient client, String url, String user, String password)
			throws MalformedURLException {
		URL target = new URL(url);
		if (user != null) {
			int port = target.getPort() != -1 ? target.getPort() : target.getDefaultPort();
			client.getState().setCredentials(new AuthScope(target.getHost(), port),
					new UsernamePasswordCredentials(user, password));
		}
	}

}
