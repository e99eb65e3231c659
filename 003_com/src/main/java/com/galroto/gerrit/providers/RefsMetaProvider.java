/*
 * Opens a project's Gerrit configuration and its TeamForge metadata together, and pairs each with
 * the open update handle needed to write it back. get first builds the Config half through
 * getConfig, then the TeamForge half through getTeamForge, and bundles both into a RefsMeta. The
 * caller then owns the open update handles. Reads go through the small injectable reader classes
 * rather than the static read methods, so they can be swapped at injection time.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.meta.TeamForgeMeta;
import com.galroto.gerrit.meta.TeamForgeMetaData;
import com.galroto.gerrit.meta.TeamForgeMetaDataUpdate;
import com.galroto.gerrit.meta.TeamForgeMetaDataUpdateProvider;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;

@Singleton
public class RefsMetaProvider {
    /**
     * Commit message for the MetaDataUpdate that getConfig opens.
     */
    static final String UPDATE_GROUP_MESSAGE = "Updated group configuration from TeamForge";
    /**
     * Commit message for the TeamForge metadata update that getTeamForge opens.
     */
    static final String UPDATE_TF_META_MESSAGE = "Updated project meta data from TeamForge";
    private final ReadProjectConfig readProjectConfig;
    private final ReadTeamForgeMeta readTeamFrogeMeta;
    private final MetaDataUpdateProvider metaDataUpdateProvider;
    private final TeamForgeMetaDataUpdateProvider tfMetaDataUpdateProvider;

    /**
     * Wraps the static ProjectConfig.read in an injectable instance method.
     */
    @Singleton
    static class ReadProjectConfig {

        ProjectConfig read(MetaDataUpdate metaUpdate) throws IOException,
                ConfigInvalidException {
            return ProjectConfig.read(metaUpdate);
        }
    }

    /**
     * Wraps the static TeamForgeMeta.read in an injectable instance method.
     */
    @Singleton
    static class ReadTeamForgeMeta {

        TeamForgeMeta read(TeamForgeMetaDataUpdate metaUpdate) throws IOException,
                ConfigInvalidException {
            return TeamForgeMeta.read(metaUpdate);
        }

    }

    /**
     * Holds the result of get. Its constructors are private, so instances come only from
     * RefsMetaProvider.
     */
    public static class RefsMeta {
        private final Config config;
        private final TeamForge teamForge;

        /**
         * Holds the parsed project config together with the MetaDataUpdate it was read through.
         * That handle is still needed later to save changes and to close it.
         */
        public static class Config {
            private final ProjectConfig projectConfig;
            private final MetaDataUpdate metaDataUpdate;

            private Config(ProjectConfig config, MetaDataUpdate metaDataUpdate) {
                this.projectConfig = config;
                this.metaDataUpdate = metaDataUpdate;
            }

            public ProjectConfig projectConfig() {
                return this.projectConfig;
            }

            public MetaDataUpdate metaDataUpdate() {
                return this.metaDataUpdate;
            }
        }

        /**
         * Holds the TeamForge metadata, the data object bound into its update handle, and that
         * handle itself.
         */
        public static class TeamForge {
            private final TeamForgeMeta teamForgeMeta;
            private final TeamForgeMetaData teamForgeMetaData;
            private final TeamForgeMetaDataUpdate teamForgeMetaDataUpdate;

            private TeamForge(TeamForgeMeta teamForgeMeta,
                              TeamForgeMetaData teamForgeMetaData,
                              TeamForgeMetaDataUpdate teamForgeMetaDataUpdate) {
                this.teamForgeMeta = teamForgeMeta;
                this.teamForgeMetaData = teamForgeMetaData;
                this.teamForgeMetaDataUpdate = teamForgeMetaDataUpdate;
            }

            public TeamForgeMeta meta() {
                return teamForgeMeta;
            }

            public TeamForgeMetaData metaData() {
                return teamForgeMetaData;
            }

            public TeamForgeMetaDataUpdate metaDataUpdate() {
                return teamForgeMetaDataUpdate;
            }
        }

        private RefsMeta(Config config,
                         TeamForge teamForge) {
            this.config = config;
            this.teamForge = teamForge;
        }

        public Config config() {
            return config;
        }

        public TeamForge teamforge() {
            return teamForge;
        }
    }

    @Inject
    RefsMetaProvider(ReadProjectConfig readProjectConfig,
                     ReadTeamForgeMeta readTeamFrogeMeta,
                     MetaDataUpdateProvider metaDataUpdateProvider,
                     TeamForgeMetaDataUpdateProvider tfMetaDataUpdateProvider) {
        this.readProjectConfig = readProjectConfig;
        this.readTeamFrogeMeta = readTeamFrogeMeta;
        this.metaDataUpdateProvider = metaDataUpdateProvider;
        this.tfMetaDataUpdateProvider = tfMetaDataUpdateProvider;
    }

    /**
     * Config is opened before TeamForge metadata. If the TeamForge step throws, for example with
     * ConfigInvalidException for project "foo", the catch closes the config handle opened just
     * before and rethrows the same exception. A failed get therefore leaves no handle from
     * getConfig open.
     */
    public RefsMeta get(String projectName) throws RepositoryNotFoundException, IOException, ConfigInvalidException {
        final Project.NameKey nameKey = new Project.NameKey(projectName);
        final RefsMeta.Config config = getConfig(nameKey);
        try {
            return new RefsMeta(config, getTeamForge(nameKey));
        } catch (IOException | ConfigInvalidException | RuntimeException e) {
            config.metaDataUpdate().close();
            throw e;
        }
    }

    /**
     * Opens an update under UPDATE_GROUP_MESSAGE and reads the config through it. If the read
     * fails, the handle is closed before the exception is rethrown. On success the returned Config
     * owns the handle, and the caller must close it.
     */
    public RefsMeta.Config getConfig(Project.NameKey nameKey) throws RepositoryNotFoundException, IOException, ConfigInvalidException {
        MetaDataUpdate metaDataUpdate = metaDataUpdateProvider.get(nameKey, UPDATE_GROUP_MESSAGE);
        ProjectConfig projectConfig;
        try {
            projectConfig = readProjectConfig.read(metaDataUpdate);
        } catch (IOException | ConfigInvalidException | RuntimeException e) {
            metaDataUpdate.close();
            throw e;
        }

        return new RefsMeta.Config(projectConfig, metaDataUpdate);
    }

    public RefsMeta.TeamForge getTeamForge(Project.NameKey nameKey) throws RepositoryNotFoundException, IOException, ConfigInvalidException {
        // This fresh data object is passed into the update provider, so the returned TeamForge
        // holds the same instance that the update handle writes.
        final TeamForgeMetaData data = new TeamForgeMetaData();
        final TeamForgeMetaDataUpdate metaDataUpdate = tfMetaDataUpdateProvider.get(nameKey, data, UPDATE_TF_META_MESSAGE);
        // The meta is read through the same handle that was just opened.
        final TeamForgeMeta meta = readTeamFrogeMeta.read(metaDataUpdate);

        return new RefsMeta.TeamForge(meta, data, metaDataUpdate);
    }
}
