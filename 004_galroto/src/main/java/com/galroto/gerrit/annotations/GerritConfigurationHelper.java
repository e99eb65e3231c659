/*
 * Reads the TeamForge settings from the Gerrit server config once, when the singleton is built,
 * and exposes them through plain getters. The sync server listen URL gets extra work. A "*" host
 * is replaced by the host of Gerrit's canonical web URL. The authority is then parsed as
 * server-based, and a missing port is filled in. A malformed value is reported through
 * GerritKiller rather than thrown from the constructor.
 */
package com.galroto.gerrit.annotations;

import com.galroto.gerrit.GerritKiller;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.jgit.lib.Config;

@Singleton
public class GerritConfigurationHelper {


	private final URI gerritUri;
	private final String teamForgeUrl;
	private final String integrationAccountName;

	@Inject
	GerritConfigurationHelper (
		final ConfigurationModule configModule,
		final GerritKiller killer,
		final @GerritServerConfig Config config,
		final @CanonicalWebUrl String gerritWebUrl){
		gerritUri = extractGerritSyncUri(configModule, config, gerritWebUrl, killer);
		teamForgeUrl = configModule.getTeamForgeUrl(config);
		integrationAccountName =
			configModule.getTeamForgeIntertationUser(config);
	}

	public URI getSyncServerListenUrl(){
		return gerritUri;
	}

	public String getTeamForgeUrl() {
		return teamForgeUrl;
	}

	public String getIntegrationAccountName() {
		return integrationAccountName;
	}

	private URI extractGerritSyncUri(ConfigurationModule configModule,
			Config config, String gerritWebUrl, GerritKiller killer) {

		URI syncListenUri = configModule.getSynServerListenUrl(config);
		try {
			// getHost() is null for a wildcard authority such as "*" or "*:" followed by a port,
			// because "*" is not a valid host name. Only in that case is the web URL's host put
			// into the string before the authority is parsed again as server-based.
			if (syncListenUri.getHost() == null &&
				(syncListenUri.getAuthority().equals("*") ||
				syncListenUri.getAuthority().startsWith("*:"))) {

			  String host = new URI(gerritWebUrl).getHost();
				syncListenUri =
				new URI(syncListenUri.toString().replace("*", host))
					.parseServerAuthority();
			} else {
				syncListenUri =	syncListenUri.parseServerAuthority();
			}
			// A URL without a port gets the sync server's default port.
			if(syncListenUri.getPort() == -1)
				syncListenUri = new URI(syncListenUri.getScheme(), null,
					syncListenUri.getHost(), 9081,
					syncListenUri.getPath(), null, null);
		} catch (URISyntaxException e) {
			killer.execute(
				String.format("%s.%s gerrit.config is malformed",
						"teamforge",
						"syncListenUrl"),
				e, 10);
		}
		return syncListenUri;
	}

}
