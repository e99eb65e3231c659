/*
 * Turns entries from the Gerrit server config and the secure store into Guice bindings. Each
 * binding is keyed by a binding annotation from this package. Every @Provides method is a
 * singleton, so each value is computed once per injector, and later config edits are not seen
 * through the binding. Most values come from the "teamforge" section and fall back to a default
 * when unset. Several are also gated on the version code reported by TeamForgeVersionDiscoverer,
 * so that discoverer must be injectable for them. ConfigurationModuleHelper calls some of these
 * methods directly to get the same values without injection.
 */
package com.galroto.gerrit.annotations;

import com.galroto.gerrit.Constants;
import com.galroto.gerrit.GerritKiller;
import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer;
import com.google.common.base.Strings;
import com.google.gerrit.server.config.ConfigUtil;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.securestore.SecureStore;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Singleton;

import org.eclipse.jgit.lib.Config;

public class ConfigurationModule extends AbstractModule {

    @Override
    protected void configure() {

    }

    @Provides
    @Singleton
    @TeamForgeUrl
    String getTeamForgeUrl(@GerritServerConfig final Config config) {
        // There is no default here, so an unset url key yields null, and the same holds for
        // username and externalSystemId below.
        return getTeamForgeConfigOption(config, "url");
    }

    @Provides
    @Singleton
    @TeamForgeIntegrationUser
    String getTeamForgeIntertationUser(@GerritServerConfig final Config config) {
        return getTeamForgeConfigOption(config, "username");
    }

    @Provides
    @Singleton
    @TeamForgeExternalSystemId
    String getTeamForgeExternalSystemId(@GerritServerConfig final Config config) {
        return getTeamForgeConfigOption(config, "externalSystemId");
    }

    @Provides
    @Singleton
    @TeamForgeIntegrationPassword
    String getTeamForgeIntegrationPassword(final SecureStore secureStore) {
        // Read from the secure store instead of gerrit.config, under section teamforge with no
        // subsection, as is the shared secret below.
        return secureStore.get("teamforge", null, "password");
    }

    @Provides
    @Singleton
    @TeamForgeSharedSecret
    String getTeamForgeSharedSecret(final SecureStore secureStore) {
        return secureStore.get("teamforge", null, "scmSharedSecret");
    }

    @Provides
    @Singleton
    @FullSyncTimeOut
    long getFullSyncTimeout(@GerritServerConfig final Config config) {
        // Values go through ConfigUtil.getTimeUnit, so they may carry a unit suffix and are
        // converted to Constants.DEFAULT_TIME_UNIT. The default is already in that unit.
        return ConfigUtil.getTimeUnit(config, "teamforge", null,
                "refreshTimeout", Constants.Config.DEFAULT_REFRESH_TIMEOUT, Constants.DEFAULT_TIME_UNIT);
    }

    @Provides
    @Singleton
    @MaximumRemoteCallRetry
    int getMaximumRetmoteCallRetry(@GerritServerConfig final Config config) {
        // Falls back to 3 retries when the key is absent; a value that is not a number makes
        // getInt throw an IllegalArgumentException.
        return config.getInt("teamforge", "maxRemoteCallRetry", 3);
    }

    @Provides
    @Singleton
    @ParallelRemoteCallLimit
    int getParallerlRemoteCallLimit(@GerritServerConfig final Config config) {
        // Falls back to 9 when the key is absent.
        return config.getInt("teamforge", "parallelRemoteCallLimit", 9);
    }

    @Provides
    @Singleton
    @CredentialCache
    boolean getCredentialCache(@GerritServerConfig final Config config) {
        // Caching stays on unless the key is explicitly set to a false value.
        return config.getBoolean("teamforge", "credentialsCache", true);
    }

    @Provides
    @Singleton
    @CredentialCacheTimeOut
    long getCredentialCacheTimeOut(@GerritServerConfig final Config config) {
        // Parsed and converted in the same way as refreshTimeout above.
        return ConfigUtil.getTimeUnit(config, "teamforge", null,
                "credentialsCacheTimeOut", Constants.Config.DEFAULT_CREDENTIALS_CACHE_TIMEOUT, Constants.DEFAULT_TIME_UNIT);
    }

    @Provides
    @Singleton
    @ReconnectInterval
    long getReconnectInterval(@GerritServerConfig final Config config) {
        return ConfigUtil.getTimeUnit(config, "teamforge", null,
                "reconnectInterval", Constants.Config.DEFAULT_RECONNECT_INTERVAL, Constants.DEFAULT_TIME_UNIT);
    }

    @Provides
    @Singleton
    @SyncServerListenUri
    URI getSynServerListenUrl(@GerritServerConfig final Config config) {
        String listenUrl = config.getString("teamforge", null, "syncListenUrl");
        if (Strings.isNullOrEmpty(listenUrl)) {
            listenUrl = String.format("http://*:%d/",
                    Constants.Config.DEFAULT_SYNC_SERVER_LISTEN_PORT);
        }
        // If the URI parser rejects the value, it is rethrown as an IllegalArgumentException that
        // names the key and the bad value and keeps the parse error as cause, so providing this
        // binding fails.
        try {
            return new URI(listenUrl);
        } catch (URISyntaxException e) {
            String msg = String.format("Invalid teamforge.syncListenUrl: %s",
                    listenUrl);
            throw new IllegalArgumentException(msg, e);
        }

    }

    @Provides
    @Singleton
    @TeamForgeJumboPushThreshold
    Integer getJumboPushThreshold(
            @GerritServerConfig final Config config) {
        return config.getInt("teamforge", "jumboPushThreshold", Constants.Config.DEFAULT_JUMBO_PUSH_THRESHOLD);
    }

    @Provides
    @Singleton
    @TeamForgeMaxDiffSize
    Integer getMaxDiffSize(
            @GerritServerConfig final Config config) {
        // The same key also supplies the default for notificationMaxSize below, so changing this
        // default shifts that one as well.
        return config.getInt("teamforge", "maxDiffSize", Constants.Config.DEFAULT_MAX_DIFF_SIZE);
    }

    @Provides
    @Singleton
    @TeamForgeMaxFilesNumber
    Integer getMaxFilesNumber(
            @GerritServerConfig final Config config) {
        // Read from key maxFilesListedInTFCommitObject, whose name does not match the binding
        // annotation.
        return config.getInt("teamforge", "maxFilesListedInTFCommitObject", Constants.Config.DEFAULT_MAX_FILES_NO);
    }

    @Provides
    @Singleton
    @TeamForgeAllowPushIfConnectionIsDown
    Boolean getAllowPushIfTfIsDown(
            @GerritServerConfig final Config config) {
        return config.getBoolean("teamforge", "allowPushIfTeamForgeConnectionIsDown", false);
    }

    @Provides
    @Singleton
    @ForceHistoryProtection
    Boolean getForceHistoryProtection(@GerritServerConfig final Config config) {
        // Read from the gerrit section rather than teamforge, unlike the options around it.
        return config.getBoolean("gerrit", "forceHistoryProtection", false);
    }

    @Provides
    @Singleton
    @MaxPythonExecutors
    int getMaxPythonExecutors(@GerritServerConfig final Config config) {
        return config.getInt("teamforge", "notificationMaxPythonExecutors", Constants.Config.DEFAULT_MAX_PYTHON_EXECUTORS);
    }

    @Provides
    @Singleton
    @MaxOrchestrateExecutors
    int getMaxOrchestrateExecutors(@GerritServerConfig final Config config) {
        return config.getInt("teamforge", "notificationMaxOrchestrateExecutors", Constants.Config.DEFAULT_MAX_ORCHESTRATE_EXECUTORS);
    }

    @Provides
    @Singleton
    @GitMultiMailPyPath
    String getGitMultiMailPyPath(@GerritServerConfig final Config config) {
        // An unset or empty path falls back to the fixed install directory returned below.
        String opt = config.getString("teamforge", null, "notificationGitMultiMailPyPath");
        if (!Strings.isNullOrEmpty(opt)) {
            return opt;
        }

        return "/opt/galroto/gerrit/lib/";
    }

    @Provides
    @Singleton
    @NotificationMaxSize
    int getNotificationMaxSize(@GerritServerConfig final Config config, @TeamForgeMaxDiffSize int maxDiffSize) {
        // The default is the injected maxDiffSize binding, not a constant. For example, with
        // maxDiffSize resolving to 500 and no notificationMaxSize key, the result is 500.
        return config.getInt("teamforge", null, "notificationMaxSize", maxDiffSize);
    }

    @Provides
    @Singleton
    @TeamForgeSyncProjectHierarchy
    Boolean getSyncProjectHerarchy(
            @GerritServerConfig final Config config) {
        return config.getBoolean("teamforge", "syncTeamForgeProjectHierarchy", false);
    }

    @Provides
    @Singleton
    @TeamForgeSupportSiteWideRoles
    Boolean getSupportSiteWideRoles(@GerritServerConfig final Config config
    , final TeamForgeVersionDiscoverer discoverer) {
        boolean cfgOption = config.getBoolean("teamforge", "supportSiteWideRoles", false);
        // The && short-circuits, so discoverer.get() is only called when the key is true. The
        // result is true only if the version code is also at least 80.
        return cfgOption && discoverer.get().code >= 80;
    }

    @Provides
    @Singleton
    @CommitProcessingTimeout
    long getCommitProcessingTimeout(@GerritServerConfig final Config config) {
        return ConfigUtil.getTimeUnit(config, "teamforge", null,
                "commitProcessingTimeOut", Constants.Config.DEFAULT_COMMIT_PROCESSING_TIMEOUT, Constants.DEFAULT_TIME_UNIT);
    }

    @Provides
    @Singleton
    @CreateTFProjectLinkedApps
    Boolean getCreateTFProjectLinkedApp(@GerritServerConfig final Config config
    , final TeamForgeVersionDiscoverer discoverer) {
        // Unlike its neighbours, this key defaults to true, so when it is unset the result depends
        // on the version check alone.
        boolean cfgOption = config.getBoolean("teamforge", "createTFProjectLinkedApps", true);
        return cfgOption && discoverer.get().code >= 80;
    }

    @Provides
    @Singleton
    @TeamForgeSupportDefaultAccessPermission
    Boolean getSupportDefaultAccessPermissions(@GerritServerConfig final Config config
    , final TeamForgeVersionDiscoverer discoverer) {
        boolean cfgOption = config.getBoolean("teamforge",
                "supportDefaultAccessPermissions", false);
        return cfgOption && discoverer.get().code >= 80;
    }

    @Provides
    @Singleton
    @TeamForgeTeamsSupported
    Boolean getTeamsSupported(final TeamForgeVersionDiscoverer discoverer) {
        // No config key is involved; the result depends only on the discovered version code
        // reaching 80.
        return discoverer.get().code >= 80;
    }

    @Provides
    @Singleton
    @TeamForgeTeamEventsSupported
    Boolean getTeamEventsSupported(final Provider<TeamForgeVersionDiscoverer> discoverer) {
        // The Provider defers the discoverer lookup until this method runs. The outer get() yields
        // the discoverer, and the inner get() yields the result whose code is compared with 81.
        return discoverer.get().get().code >= 81;
    }

    @Provides
    @Singleton
    @OrcNotificationsSupported
    Boolean getOrcNotificationsSupported(@GerritServerConfig final Config config
    , final Provider<TeamForgeVersionDiscoverer> discoverer) {
        boolean cfgOption = config.getBoolean("teamforge",
                "supportOrchestrateNotifications", true);
        // With the key unset (default true), the result equals the check code >= 81. Setting the
        // key to false skips the discoverer entirely.
        return cfgOption && discoverer.get().get().code >= 81;
    }

    /**
     * This method has no binding annotation, so it supplies the unqualified long binding; a second
     * unannotated long provider would make Guice report a duplicate binding.
     */
    @Provides
    @Singleton
    long getTeamCachesTimeOut(@GerritServerConfig final Config config) {
        // Operators must use the key name exactly as it is spelled here.
        return ConfigUtil.getTimeUnit(config, "teamforge", null,
                "teamCachesTimout", Constants.Config.DEFAULT_TEAM_CACHES_TIMEOUT, Constants.DEFAULT_TIME_UNIT);
    }

    @Provides
    @Singleton
    @TeamForgeMenuHeader
    String getTeamForgeMenuHeader(@GerritServerConfig final Config config) {
        // An unset or empty header falls back to the fixed label returned below.
        String opt = config.getString("teamforge", null, "teamForgeMenuHeader");
        if (!Strings.isNullOrEmpty(opt)) {
            return opt;
        }

        return "TeamForge";
    }

    @Provides
    @Singleton
    @TeamForgeEnsureStreamEventsForRegisteredUsers
    boolean getTeamForgeEnsureStreamEventsForRegisteredUsers(@GerritServerConfig final Config config) {
        // This option and ensureAdminRightsForSiteAdmins both default to true, so each stays
        // active unless explicitly set to false.
        return config.getBoolean("teamforge", "ensureStreamEventsForRegisteredUsers", true);        
    }

    @Provides
    @Singleton
    @TeamForgeEnsureAdminRightsForSiteAdmins
    boolean getTeamForgeEnsureAdminRightsForSiteAdmins(@GerritServerConfig final Config config) {
        return config.getBoolean("teamforge", "ensureAdminRightsForSiteAdmins", true);
    }
  
    @Provides
    @Singleton
    ReplicationMode getReplicationMode(final GerritKiller gerritKiller, @GerritServerConfig final Config config,
            final Provider<TeamForgeVersionDiscoverer> versionProvider) {
        // Reads two keys: replicationEnabled defaults to true and replicationMode defaults to
        // DISABLED.
        boolean replicationEnabled = config.getBoolean("teamforge", "replicationEnabled", true);
        ReplicationMode replicationMode = config.getEnum("teamforge", null, "replicationMode", ReplicationMode.DISABLED);
        // SLAVE mode combined with replication disabled is passed to gerritKiller.execute with a
        // message naming both settings. If that call returns, control falls through to DISABLED.
        if (!replicationEnabled && replicationMode == ReplicationMode.SLAVE) {
            gerritKiller.execute("Gerrit is misconfigured, cannot run with replicationMode=" + ReplicationMode.SLAVE.name() + " and replicationEnabled=false");
        } else if (replicationEnabled && replicationMode != ReplicationMode.DISABLED
                && versionProvider.get().get().code >= 81) {
            // The configured mode is returned only when replication is enabled, the mode is not
            // DISABLED and the version code is at least 81. The discoverer is consulted only after
            // the first two checks pass. For example, enabled with SLAVE and code 80 gives
            // DISABLED.
            return replicationMode;
        }
        
        // Every other combination ends here, including replicationEnabled=false with any mode
        // other than SLAVE.
        return ReplicationMode.DISABLED;
    }

    /**
     * Reads a teamforge key with no subsection and no default, returning null when the key is
     * absent.
     */
    private String getTeamForgeConfigOption(final Config config, final String optionName) {
        return config.getString("teamforge", null, optionName);
    }
}
