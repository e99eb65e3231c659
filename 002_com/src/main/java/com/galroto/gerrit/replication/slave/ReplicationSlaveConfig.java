/*
 * Supplies the registration data the slave sends to TeamForge, derived from Gerrit's canonical web
 * URL, its SSH listen addresses, the TeamForge URL and external system id, and the [plugin
 * "teamforge-slave"] section of gerrit.config. Hostname and SSL use are fixed once at
 * construction, while replicaId, portConsole, viewerContextPath and allowGroup are read through
 * the nested Access on each call. Access reads from the plugin config obtained when it is built
 * and writes replicaId by rewriting the gerrit.config file directly. Missing mandatory values are
 * reported to GerritKiller by the getters that need them.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.GerritKiller;
import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.google.common.base.Strings;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.gerrit.server.config.PluginConfig;
import com.google.gerrit.server.config.PluginConfigFactory;
import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.server.ssh.SshListenAddresses;
import com.google.inject.Inject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReplicationSlaveConfig {

    private static final String SLAVE_SECTION = "teamforge-slave";
    private static final Logger LOG = LoggerFactory.getLogger(ReplicationSlaveConfig.class);

    private final String extId;
    private final String hostname;
    private final String teamForgeUrl;
    private final GerritKiller gerritKiller;
    private final List<SocketAddress> sshListen;
    private final Access configAccess;
    private final boolean useSsl;

    @Inject
    ReplicationSlaveConfig(GerritKiller gerritKiller, @TeamForgeUrl String teamForgeUrl,
            @CanonicalWebUrl String canonicalWebUrl, @TeamForgeExternalSystemId String extId,
            Access configAccess, @SshListenAddresses List<SocketAddress> sshListen) throws URISyntaxException {
        this.extId = extId;
        this.sshListen = sshListen;
        this.gerritKiller = gerritKiller;
        this.teamForgeUrl = teamForgeUrl;
        this.configAccess = configAccess;
        // getHost yields null when the canonical URL has no host component; a malformed URL makes
        // the constructor throw URISyntaxException.
        this.hostname = new URI(canonicalWebUrl).getHost();
        this.useSsl = canonicalWebUrl.toLowerCase().startsWith("https://");
    }

    /**
     * ReplicaRegistrator also calls this with an earlier hostname to recognise a description still
     * at its default, so changing this text makes previously stored defaults look edited.
     */
    public static String formatDescription(String hostname, String teamForgeUrl, String extId) {
        return String.format(
                "Replica server %s managed by TeamForge at %s, with External System Id: %s",
                hostname, teamForgeUrl, extId);
    }

    public void setReplicaId(String string) {
        // The value is persisted in gerrit.config on disk through Access.setString. A save error
        // stops Gerrit naming the id, as the scheduled registration would lose the exception.
        try {
            configAccess.setString("replicaId", string);
        } catch (IllegalStateException e) {
            gerritKiller.execute(String.format("Cannot save replica id %s: set plugin.%s.replicaId to it",
                    string, SLAVE_SECTION), e);
        }
    }

    public String getReplicaId() {
        return configAccess.getString("replicaId");
    }

    /**
     * Checked only when a caller asks for the id; getDescription reads extId directly without this
     * check.
     */
    public String getMasterExternalSystemId() {
        if (Strings.isNullOrEmpty(extId)) {
            gerritKiller.execute("Parameter teamforge.externalSystemId needs to be configured for Slave plugin.");
        }
        return extId;
    }

    public String getName() {
        return getHostname();
    }

    public String getDescription() {
        return formatDescription(getHostname(), teamForgeUrl, extId);
    }

    public String getComment() {
        return getHostname();
    }

    public String getHostname() {
        return hostname;
    }

    public int getConsolePort() {
        // The default console port follows the canonical URL scheme, 443 for https and 80
        // otherwise, unless portConsole is set.
        return configAccess.getInt("portConsole", useSsl ? 443 : 80);
    }

    public int getPort() {
        // Only the first SSH listen address is used, cast to InetSocketAddress; an empty list is
        // reported to GerritKiller first.
        if (sshListen.isEmpty()) {
            gerritKiller.execute("Seams internal Gerrit SSH daemon is turn off. It is required for the replication to work properly. Please turn it on.");
        }
        return ((InetSocketAddress)sshListen.get(0)).getPort();
    }

    public boolean getUseSsl() {
        return useSsl;
    }

    public String getViewerContextPath() {
        String path = configAccess.getString("viewerContextPath");
        // Null and empty both fall back to "/gerrit/gitweb".
        if (Strings.isNullOrEmpty(path)) {
            return "/gerrit/gitweb";
        }
        return path;
    }

    public String[] getAllowGroup() {
        // Returns every allowGroup value of the plugin section, as the key may be repeated.
        return configAccess.getStringList("allowGroup");
    }

    /**
     * Wraps the plugin's section of gerrit.config; reads use the PluginConfig taken at
     * construction, while setString writes straight to the file and does not touch cfg.
     */
    static class Access {

        private final PluginConfig cfg;
        private final SitePaths sitePaths;

        @Inject
        Access(SitePaths sitePaths, PluginConfigFactory configFactory) {
            this.sitePaths = sitePaths;
            this.cfg = configFactory.getFromGerritConfig(SLAVE_SECTION);
        }

        String getString(String name) {
            return cfg.getString(name);
        }

        int getInt(String name, int defaultValue) {
            return cfg.getInt(name, defaultValue);
        }

        String[] getStringList(String name) {
            return cfg.getStringList(name);
        }

        /**
         * Loads, edits and saves the site gerrit.config under [plugin "teamforge-slave"],
         * separately from cfg. Load or save failures are thrown as IllegalStateException, so
         * callers can tell the value was lost.
         */
        void setString(String name, String value) {
            FileBasedConfig config = new FileBasedConfig(sitePaths.gerrit_config.toFile(), FS.DETECTED);
            try {
                // Loading first keeps the file's other sections and keys, since save writes out
                // whatever the in-memory config holds.
                config.load();
                config.setString("plugin", SLAVE_SECTION, name, value);
                config.save();
            } catch (IOException | ConfigInvalidException e) {
                throw new IllegalStateException("Cannot save configuration option " + name, e);
            }
        }
    }
}
