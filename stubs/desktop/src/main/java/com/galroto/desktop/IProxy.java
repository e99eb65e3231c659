/*
 * Stand-in for the maker's desktop product (com.galroto.desktop): the platform proxy for a host,
 * as Activator.getPlatformProxy finds it.
 */
package com.galroto.desktop;

import org.apache.commons.httpclient.HttpClient;

public interface IProxy {

	public String getHost();

	public int getPort();

	public boolean isAuthRequired();

	public String getUsername();

	public String getPassword();

	/**
	 * Routes the client's requests through this proxy.
	 */
	public void setProxy(HttpClient client);

}
