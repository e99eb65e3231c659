/*
 * Exposes a few ConfigurationModule values as plain method calls for code that holds this object
 * instead of the qualified bindings. It forwards its injected config, version provider and
 * gerritKiller to the module's provider methods. These calls bypass Guice, so each one re-reads
 * the config and calls the discoverer again rather than reusing a singleton value.
 */
package com.galroto.gerrit.annotations;

import com.galroto.gerrit.GerritKiller;
import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.eclipse.jgit.lib.Config;

public class ConfigurationModuleHelper {
    private final Config config;
    private final GerritKiller gerritKiller;
    private final ConfigurationModule configModule;
    /**
     * Kept as a Provider so that the discoverer is only looked up when a version-gated getter
     * runs.
     */
    private final Provider<TeamForgeVersionDiscoverer> versionProvider;
    
    @Inject
    ConfigurationModuleHelper(final GerritKiller gerritKiller
    , final ConfigurationModule configModule, @GerritServerConfig final Config config,
    final Provider<TeamForgeVersionDiscoverer> versionProvider) {
        this.gerritKiller = gerritKiller;
        this.configModule = configModule;
        this.config = config;
        this.versionProvider = versionProvider;
    }
    
    public long getCredentialCacheTimeOut() {
        return configModule.getCredentialCacheTimeOut(config);
    }
    
    public boolean getSyncProjectHerarchy() {
        return configModule.getSyncProjectHerarchy(config);
    }
    
   
    public long getTeamCachesTimeOut() {
        return configModule.getTeamCachesTimeOut(config);
    }
    
    /**
     * Runs the same checks as the module method, so a SLAVE mode with replication disabled reaches
     * gerritKiller on every call.
     */
    public ReplicationMode getReplicationMode() {
        return configModule.getReplicationMode(gerritKiller, config, versionProvider);
    }
    
    public boolean getTeamEventsSupported() {
        return configModule.getTeamEventsSupported(versionProvider);
    }
    
    public boolean getOrcNotificationsSupported() {
        return configModule.getOrcNotificationsSupported(config, versionProvider);
    }

}
