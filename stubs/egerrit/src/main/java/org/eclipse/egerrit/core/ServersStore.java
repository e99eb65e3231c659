/*
 * Stand-in for EGerrit (org.eclipse.egerrit.core): the list of known Gerrit servers, kept in the
 * org.eclipse.egerrit instance preferences (servers/<n>/{uri,name,user,password,selfSigned}).
 */
package org.eclipse.egerrit.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class ServersStore {

	private static Preferences getNode() {
		return InstanceScope.INSTANCE.getNode("org.eclipse.egerrit").node("servers");
	}

	/**
	 * A new list, which the caller may change and save.
	 */
	public static List<GerritServerInformation> getAllServers() {
		List<GerritServerInformation> servers = new ArrayList<GerritServerInformation>();
		try {
			String[] names = getNode().childrenNames();
			for (int i = 0; i < names.length; i++) {
				Preferences server = getNode().node(Integer.toString(i));
				GerritServerInformation info = new GerritServerInformation(server.get("uri", ""), server.get("name", ""));
				info.setUserName(server.get("user", ""));
				info.setPassword(server.get("password", ""));
				info.setSelfSigned(server.getBoolean("selfSigned", false));
				servers.add(info);
			}
		} catch (BackingStoreException e) {
			throw new IllegalStateException(e);
		}
		return servers;
	}

	public static void saveServers(List<GerritServerInformation> servers) {
		try {
			Preferences node = getNode();
			for (String name : node.childrenNames()) {
				node.node(name).removeNode();
			}
			for (int i = 0; i < servers.size(); i++) {
				GerritServerInformation info = servers.get(i);
				Preferences server = node.node(Integer.toString(i));
				server.put("uri", info.getServerURI());
				server.put("name", info.getName() == null ? "" : info.getName());
				server.put("user", info.getUserName() == null ? "" : info.getUserName());
				server.put("password", info.getPassword() == null ? "" : info.getPassword());
				server.putBoolean("selfSigned", info.isSelfSigned());
			}
			node.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException(e);
		}
	}

}
