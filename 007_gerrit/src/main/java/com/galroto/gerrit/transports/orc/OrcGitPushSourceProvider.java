/*
 * Finds or creates the git-push source that links a Gerrit tool, the git-push schema and a
 * repository's commit source in the Orc service. get() checks that the tool and schema were
 * obtained and fetches the repository's commit source from OrcCommitSourceCache. It then lists the
 * tool's sources in the project and reuses one that IsGitPushSource accepts for the schema store
 * id and commit source id. Otherwise createGitPushSource() posts a new active source linked to
 * that commit source. Each missing prerequisite or failed call is logged and gives absent.
 */
package com.galroto.gerrit.transports.orc;

import static com.galroto.gerrit.teamforge.Response.logError;
import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static java.lang.String.format;

import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.transports.orc.OrcSources.GitPushSourceInput;
import com.galroto.gerrit.transports.orc.OrcSources.OrcSource;
import com.galroto.gerrit.transports.orc.OrcSources.OrcSourceInput;
import com.galroto.gerrit.transports.orc.OrcToolAndSakProjectConfigEnsurer.ProjectKey;
import com.galroto.gerrit.transports.orc.OrcTools.OrcTool;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrcGitPushSourceProvider implements Provider<Optional<OrcSource>> {
    private static final Logger LOG =
            LoggerFactory.getLogger(OrcGitPushSourceProvider.class);

    private final OrcRestApi orcApi;
    private final OrcCommitSourceCache commitSourceCache;
    private final String sourceIconUri;

    /**
     * tool and schema arrive as Optionals from the factory and are checked in get(), so the
     * provider can be built even when obtaining them failed.
     */
    private final Optional<OrcTool> tool;
    private final Optional<OrcSchema> gitPushSchema;
    private final ProjectKey projectKey;

    @Inject
    OrcGitPushSourceProvider(OrcRestApi orcApi,
            OrcCommitSourceCache commitSourceCache,
            @CanonicalWebUrl String gerritWebUrl,
            @Assisted Optional<OrcTool> tool,
            @Assisted Optional<OrcSchema> gitPushSchema,
            @Assisted ProjectKey projectKey) {
        this.orcApi = orcApi;
        this.commitSourceCache = commitSourceCache;
        // Adds a slash only when one is missing: a base URL ending in "/r" or in "/r/" both yield
        // ".../r/static/git-push_source.png".
        this.sourceIconUri = String.format("%sstatic/git-push_source.png",
                gerritWebUrl.endsWith("/") ? gerritWebUrl : gerritWebUrl + "/");
        this.tool = tool;
        this.gitPushSchema = gitPushSchema;
        this.projectKey = projectKey;
    }

    @Override
    public Optional<OrcSource> get() {
        String projectPath = projectKey.repo.getProjectPath();
        // Prerequisites are checked in the order tool, schema, commit source; the first one
        // missing ends the call with absent.
        if (!tool.isPresent()) {
            LOG.debug("Orchestrate Gerrit tool for project {} was not " +
                    "created", projectPath);
            return absent();
        }
        if (!gitPushSchema.isPresent()) {
            LOG.info("Orchestrate '{}' schema was not created",
                    OrcGitPushSchemaEnsurer.SCHEMA_ID);
            return absent();
        }
        // The commit source is needed both to match an existing git-push source and as the
        // associated activity source of a new one.
        Optional<OrcSource> commitSourceOpt =
                commitSourceCache.get(projectKey.repoName);
        if (!commitSourceOpt.isPresent()) {
            LOG.error("Getting commit source for repository {} in " +
                    "project {} failed", projectKey.repoName, projectPath);
            return absent();
        }

        // Lists only the sources of this tool in the project, not every project source.
        Response<OrcSources> response = orcApi.getOrcSourcesForTool(
                projectPath, tool.get().id);
        if (response.isPayloadAbsentOrHasError()) {
            logError(LOG, response,
                    format("Getting list of Orchestrate Gerrit tool %s " +
                                    "sources for project %s failed",
                            tool.get().name, projectPath));
            return absent();
        }

        OrcSources sourcesResponse = response.payload().get();
        // An empty list has nothing to match, so a source is created straight away; a null
        // createdSource in the reply becomes absent.
        if (sourcesResponse.sources.isEmpty()) {
            Optional<OrcSources> createdSources =
                    createGitPushSource(tool.get(), gitPushSchema.get(),
                            commitSourceOpt.get());
            if (!createdSources.isPresent()) {
                return absent();
            } else {
                return fromNullable(createdSources.get().createdSource);
            }
        }

        // The match uses the schema's custom schema store id and the commit source id, both handed
        // to IsGitPushSource.
        Predicate<OrcSource> isGitPushSource =
                new OrcSources.IsGitPushSource(gitPushSchema.get()
                        .customSchemaStoreId, commitSourceOpt.get().id);
        Optional<OrcSource> source = Iterables.tryFind(sourcesResponse.sources,
                isGitPushSource);
        if (source.isPresent()) {
            return source;
        }
        Optional<OrcSources> createdSources =
                createGitPushSource(tool.get(), gitPushSchema.get(),
                        commitSourceOpt.get());
        if (!createdSources.isPresent()) {
            return absent();
        } else {
            return fromNullable(createdSources.get().createdSource);
        }
    }

    /**
     * Builds the create request and returns its payload unchanged; a failed create is logged but
     * its payload is still returned.
     */
    private Optional<OrcSources> createGitPushSource(OrcTool tool,
            OrcSchema schema, OrcSource commitSource) {
        OrcSourceInput input =
            new GitPushSourceInput.GitPushSourceBuilder()
                .withToolId(tool.id)
                .withActive(true)
                .withCustomSchemaStoreId(schema.customSchemaStoreId)
                .withAssociatedActivitySourceId(commitSource.id)
                .withDisplayName(projectKey.repoName)
                .withBackgroundColorValue("#6D391B")
                .withIconUri(sourceIconUri)
                .build();

        String projectPath = projectKey.repo.getProjectPath();
        Response<OrcSources> response = orcApi.createOrcSource(projectPath,
                input);
        if (response.exception().isPresent()) {
            logError(LOG, response, format("Creation of %s source for %s " +
                            "project failed.", input._type, projectPath));
        }
        return response.payload();
    }

    /**
     * Assisted-inject factory: callers pass the tool, schema and project key, while Guice supplies
     * the API, the cache and the web URL.
     */
    interface Factory {
        OrcGitPushSourceProvider create(Optional<OrcTool> tool,
                Optional<OrcSchema> gitPushSchema,
                ProjectKey projectKey);
    }
}
