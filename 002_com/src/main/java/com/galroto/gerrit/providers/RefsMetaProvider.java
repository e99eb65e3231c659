/*
 * Reads a project's metadata in two halves, a Gerrit-side Config and a TeamForge-side holder,
 * taking each read through an update handle from an injected provider. get calls getConfig first
 * and then getTeamForge. If the second step throws, get closes the three handles the first step
 * opened and then rethrows. The small Read* singletons wrap static read methods so that each read
 * arrives as an injected instance. RefsMeta and its two nested holders have only final fields and
 * private constructors, so they are built only in this class, and they pass the open handles on to
 * the caller.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.meta.QualityGateMeta;
import com.galroto.gerrit.meta.QualityGateMetaConfig;
import com.galroto.gerrit.meta.QualityGateMetaConfigUpdate;
import com.galroto.gerrit.meta.QualityGateMetaConfigUpdateProvider;
import com.galroto.gerrit.meta.TeamForgeConfig;
import com.galroto.gerrit.meta.TeamForgeConfigUpdateProvider;
import com.galroto.gerrit.meta.TeamForgeGerritMappingMeta;
import com.galroto.gerrit.meta.TeamForgeGerritMappingMetaConfig;
import com.galroto.gerrit.meta.TeamForgeGerritMappingMetaConfigUpdate;
import com.galroto.gerrit.meta.TeamForgeGerritMappingMetaConfigUpdateProvider;
import com.galroto.gerrit.meta.TeamForgeRepoConfig;
import com.galroto.gerrit.meta.TeamForgeRepoConfigUpdate;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;

/**
 * Loads the metadata of one project: project config, repo category mappings, quality gates and
 * TeamForge repo config. Each read result is kept with the update handle it was read through, so a
 * caller can change it and commit through that same handle. Only a failed read closes those
 * handles here; otherwise they go back to the caller inside the result.
 */
@Singleton
public class RefsMetaProvider {
    /**
     * These are the commit messages given to the four update handles. In order, they label the
     * project config handle, the TeamForge repo config handle, the repo category mapping handle
     * and the quality gate handle.
     */
    static final String UPDATE_GROUP_MESSAGE = "Updated group configuration from TeamForge";
    static final String UPDATE_TF_META_MESSAGE = "Updated project meta data from TeamForge";
    static final String UPDATE_MAPPINGS_MESSAGE = "Updated repo category mappings";
    static final String UPDATE_QAULITY_GATES = "Updated quality gates";

    /**
     * There is one reader and one handle provider for each kind of metadata: project config,
     * TeamForge repo config, category mapping and quality gates.
     */
    private final ReadProjectConfig readProjectConfig;
    private final ReadTeamForgeMeta readTeamForgeMeta;
    private final MetaDataUpdateProvider metaDataUpdateProvider;
    private final TeamForgeConfigUpdateProvider tfMetaDataUpdateProvider;
    private final ReadGerritTeamForgeMapping readGerritTeamForgeMapping;
    private final TeamForgeGerritMappingMetaConfigUpdateProvider gerritTeamForgeMappingUpdateProvider;
    private final ReadQualityGateConfig readQualityGateConfig;
    private final QualityGateMetaConfigUpdateProvider qualityGateMetaConfigUpdateProvider;

    /**
     * Wraps the static ProjectConfig.read call in an injectable singleton so the read is bound
     * like any other dependency.
     */
    @Singleton
    static class ReadProjectConfig {
        ProjectConfig read(MetaDataUpdate update) throws IOException, ConfigInvalidException {
            return ProjectConfig.read(update);
        }
    }

    /**
     * Wraps the static TeamForgeConfig.read call in the same way, for use by getTeamForge.
     */
    @Singleton
    static class ReadTeamForgeMeta {
        TeamForgeConfig read(TeamForgeRepoConfigUpdate update) throws IOException, ConfigInvalidException {
            return TeamForgeConfig.read(update);
        }
    }

    /**
     * Wraps the static read of the repo category mapping config, for use by getConfig.
     */
    @Singleton
    static class ReadGerritTeamForgeMapping {
        TeamForgeGerritMappingMetaConfig read(TeamForgeGerritMappingMetaConfigUpdate update) throws IOException, ConfigInvalidException {
            return TeamForgeGerritMappingMetaConfig.read(update);
        }
    }

    /**
     * Wraps the static read of the quality gate config, for use by getConfig.
     */
    @Singleton
    static class ReadQualityGateConfig {
        QualityGateMetaConfig read(QualityGateMetaConfigUpdate update) throws IOException, ConfigInvalidException {
            return QualityGateMetaConfig.read(update);
        }
    }

    /**
     * Result of get. It pairs the Gerrit-side Config with the TeamForge-side holder, and each
     * keeps both the parsed data and the open handle it was read through.
     */
    public static class RefsMeta {
        private final Config config;
        private final TeamForge teamForge;

        /**
         * Keeps each Gerrit-side read result next to its handle. The mapping and quality gate meta
         * objects are the same instances that were given to their providers when those handles
         * were opened.
         */
        public static class Config {
            private final ProjectConfig projectConfig;
            private final MetaDataUpdate metaDataUpdate;
            private final TeamForgeGerritMappingMeta teamForgeGerritMappingMeta;
            private final TeamForgeGerritMappingMetaConfig teamForgeGerritMappingMetaConfig;
            private final TeamForgeGerritMappingMetaConfigUpdate teamForgeGerritMappingMetaConfigUpdate;
            private final QualityGateMeta qualityGateMeta;
            private final QualityGateMetaConfig qualityGateMetaConfig;
            private final QualityGateMetaConfigUpdate qualityGateMetaConfigUpdate;

            /**
             * The constructor is private, so only the enclosing provider builds a Config, and it
             * does so only from getConfig.
             */
            private Config(ProjectConfig projectConfig, MetaDataUpdate metaDataUpdate, TeamForgeGerritMappingMeta teamForgeGerritMappingMeta, TeamForgeGerritMappingMetaConfig teamForgeGerritMappingMetaConfig, TeamForgeGerritMappingMetaConfigUpdate teamForgeGerritMappingMetaConfigUpdate, QualityGateMeta qualityGateMeta, QualityGateMetaConfig qualityGateMetaConfig, QualityGateMetaConfigUpdate qualityGateMetaConfigUpdate) {
                this.projectConfig = projectConfig;
                this.metaDataUpdate = metaDataUpdate;
                this.teamForgeGerritMappingMeta = teamForgeGerritMappingMeta;
                this.teamForgeGerritMappingMetaConfig = teamForgeGerritMappingMetaConfig;
                this.teamForgeGerritMappingMetaConfigUpdate = teamForgeGerritMappingMetaConfigUpdate;
                this.qualityGateMeta = qualityGateMeta;
                this.qualityGateMetaConfig = qualityGateMetaConfig;
                this.qualityGateMetaConfigUpdate = qualityGateMetaConfigUpdate;
            }

            public ProjectConfig projectConfig() {
                return projectConfig;
            }

            public MetaDataUpdate metaDataUpdate() {
                return metaDataUpdate;
            }

            public TeamForgeGerritMappingMeta teamForgeGerritMappingMeta() {
                return teamForgeGerritMappingMeta;
            }

            public TeamForgeGerritMappingMetaConfig teamForgeGerritMappingMetaConfig() {
                return teamForgeGerritMappingMetaConfig;
            }

            public TeamForgeGerritMappingMetaConfigUpdate teamForgeGerritMappingMetaConfigUpdate() {
                return teamForgeGerritMappingMetaConfigUpdate;
            }

            public QualityGateMeta qualityGateMeta() {
                return qualityGateMeta;
            }

            public QualityGateMetaConfig qualityGateMetaConfig() {
                return qualityGateMetaConfig;
            }

            public QualityGateMetaConfigUpdate qualityGateMetaConfigUpdate() {
                return qualityGateMetaConfigUpdate;
            }
        }

        /**
         * Holds the TeamForge config parsed by getTeamForge, the repo config object its handle was
         * opened with, and that handle.
         */
        public static class TeamForge {
            private final TeamForgeConfig teamForgeConfig;
            private final TeamForgeRepoConfig teamForgeRepoConfig;
            private final TeamForgeRepoConfigUpdate teamForgeRepoConfigUpdate;

            /**
             * The parameters named metaData and metaDataUpdate become the repo config and its
             * handle.
             */
            private TeamForge(TeamForgeConfig teamForgeConfig, TeamForgeRepoConfig teamForgeMetaData, TeamForgeRepoConfigUpdate teamForgeMetaDataUpdate) {
                this.teamForgeConfig = teamForgeConfig;
                this.teamForgeRepoConfig = teamForgeMetaData;
                this.teamForgeRepoConfigUpdate = teamForgeMetaDataUpdate;
            }

            public TeamForgeConfig config() {
                return teamForgeConfig;
            }

            public TeamForgeRepoConfig repoConfig() {
                return teamForgeRepoConfig;
            }

            public TeamForgeRepoConfigUpdate repoConfigUpdate() {
                return teamForgeRepoConfigUpdate;
            }
        }

        private RefsMeta(Config config, TeamForge teamForge) {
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
    RefsMetaProvider(
            ReadProjectConfig readProjectConfig,
            ReadTeamForgeMeta readTeamForgeMeta,
            ReadGerritTeamForgeMapping readGerritTeamForgeMapping,
            ReadQualityGateConfig readQualityGateConfig,
            MetaDataUpdateProvider metaDataUpdateProvider,
            TeamForgeConfigUpdateProvider tfMetaDataUpdateProvider,
            TeamForgeGerritMappingMetaConfigUpdateProvider gerritTeamForgeMappingUpdateProvider,
            QualityGateMetaConfigUpdateProvider qualityGateMetaConfigUpdateProvider
    ) {
        this.readProjectConfig = readProjectConfig;
        this.readTeamForgeMeta = readTeamForgeMeta;
        this.readGerritTeamForgeMapping = readGerritTeamForgeMapping;
        this.readQualityGateConfig = readQualityGateConfig;
        this.metaDataUpdateProvider = metaDataUpdateProvider;
        this.tfMetaDataUpdateProvider = tfMetaDataUpdateProvider;
        this.gerritTeamForgeMappingUpdateProvider = gerritTeamForgeMappingUpdateProvider;
        this.qualityGateMetaConfigUpdateProvider = qualityGateMetaConfigUpdateProvider;
    }

    /**
     * Config is read first because its three handles are already open when the TeamForge half is
     * read. If that half throws an IOException, a ConfigInvalidException or a runtime exception,
     * those three handles are closed and the same exception is rethrown.
     */
    public RefsMeta get(String projectName) throws RepositoryNotFoundException, IOException, ConfigInvalidException {
        final Project.NameKey nameKey = new Project.NameKey(projectName);
        final RefsMeta.Config config = getConfig(nameKey);
        try {
            return new RefsMeta(config, getTeamForge(nameKey));
        } catch (IOException | ConfigInvalidException | RuntimeException e) {
            // All three handles are non-null at this point, since getConfig returns only after
            // opening every one of them.
            config.metaDataUpdate().close();
            config.teamForgeGerritMappingMetaConfigUpdate().close();
            config.qualityGateMetaConfigUpdate().close();
            throw e;
        }
    }

    /**
     * Opens the project config handle, then the mapping handle, then the quality gate handle, and
     * reads through each one right after it opens. On failure, the handles opened so far are
     * closed and the exception is rethrown. On success, all three stay open inside the returned
     * Config.
     */
    public RefsMeta.Config getConfig(Project.NameKey nameKey)
            throws RepositoryNotFoundException, IOException, ConfigInvalidException
    {
        // This handle is opened before the try block, so if the provider itself throws, nothing is
        // yet open to close.
        MetaDataUpdate metaDataUpdate = metaDataUpdateProvider.get(nameKey, UPDATE_GROUP_MESSAGE);
        // These start as null so the catch block can tell which later handles were opened.
        // Example: if the mapping read throws, the mapping handle is non-null and is closed, while
        // the quality gate handle is still null and is skipped.
        TeamForgeGerritMappingMetaConfigUpdate gerritTeamForgeMappingMetaDataUpdate = null;
        QualityGateMetaConfigUpdate qualityGateMetaConfigUpdate = null;
        try {
            ProjectConfig projectConfig = readProjectConfig.read(metaDataUpdate);

            // A fresh mapping meta object is handed to the provider and also kept in the result,
            // so the Config refers to the object its handle was opened with.
            final TeamForgeGerritMappingMeta gerritTeamForgeMapping = new TeamForgeGerritMappingMeta();
            gerritTeamForgeMappingMetaDataUpdate = gerritTeamForgeMappingUpdateProvider.get(nameKey, gerritTeamForgeMapping, UPDATE_MAPPINGS_MESSAGE);
            final TeamForgeGerritMappingMetaConfig gerritTeamForgeMappingMetaData = readGerritTeamForgeMapping.read(gerritTeamForgeMappingMetaDataUpdate);

            // The quality gate meta object follows the same pattern as the mapping object above.
            final QualityGateMeta qualityGateMeta = new QualityGateMeta();
            qualityGateMetaConfigUpdate = qualityGateMetaConfigUpdateProvider.get(nameKey, qualityGateMeta, UPDATE_QAULITY_GATES);
            final QualityGateMetaConfig qualityGateMetaConfig = readQualityGateConfig.read(qualityGateMetaConfigUpdate);

            return new RefsMeta.Config(projectConfig, metaDataUpdate, gerritTeamForgeMapping, gerritTeamForgeMappingMetaData, gerritTeamForgeMappingMetaDataUpdate, qualityGateMeta, qualityGateMetaConfig, qualityGateMetaConfigUpdate);
        } catch (IOException | ConfigInvalidException | RuntimeException e) {
            metaDataUpdate.close();
            if (gerritTeamForgeMappingMetaDataUpdate != null) {
                gerritTeamForgeMappingMetaDataUpdate.close();
            }
            if (qualityGateMetaConfigUpdate != null) {
                qualityGateMetaConfigUpdate.close();
            }
            throw e;
        }
    }

    /**
     * Opens the TeamForge repo config handle with a fresh repo config object and parses the
     * TeamForge config through it. The object, the parsed config and the handle are returned
     * together. No handle is closed here.
     */
    public RefsMeta.TeamForge getTeamForge(Project.NameKey nameKey)
            throws RepositoryNotFoundException, IOException, ConfigInvalidException
    {
        TeamForgeRepoConfig metaData = new TeamForgeRepoConfig();
        TeamForgeRepoConfigUpdate metaDataUpdate = tfMetaDataUpdateProvider.get(nameKey, metaData, UPDATE_TF_META_MESSAGE);
        TeamForgeConfig meta = readTeamForgeMeta.read(metaDataUpdate);
        return new RefsMeta.TeamForge(meta, metaData, metaDataUpdate);
    }
}
