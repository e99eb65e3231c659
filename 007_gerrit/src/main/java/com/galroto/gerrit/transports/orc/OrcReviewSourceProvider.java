/*
 * Finds or creates the orc "review" source for one repository's project under a given orc tool.
 * get lists the tool's sources and returns the first one that the project-id predicate accepts. If
 * the list is empty or nothing matches, it asks the API to create a new source. An absent tool, a
 * failed listing or a failed creation all give Optional.absent(), so callers see absence rather
 * than an exception.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrcReviewSourceProvider implements Provider<Optional<OrcSources.OrcSource>> {

    private static final Logger LOG = LoggerFactory.getLogger(OrcReviewSourceProvider.class);

    private final OrcRestApi orcApi;
    private final Optional<OrcTools.OrcTool> tool;
    private final TeamForgeRepoMetaData repoData;
    private final OrcSources.IsReviewSourceOfProject isProjectReviewSource;

    /**
     * Assisted-inject factory: the caller passes the tool, which may be absent, and the repository
     * metadata; Guice supplies OrcRestApi.
     */
    interface Factory {
        OrcReviewSourceProvider create(Optional<OrcTools.OrcTool> tool, TeamForgeRepoMetaData repoData);
    }

    @Inject
    OrcReviewSourceProvider(
            OrcRestApi orcApi,
            @Assisted Optional<OrcTools.OrcTool> tool,
            @Assisted TeamForgeRepoMetaData repoData) {
        this.orcApi = orcApi;
        this.tool = tool;
        this.repoData = repoData;
        // The predicate is built once from the project id and used to match sources in get.
        this.isProjectReviewSource = new OrcSources.IsReviewSourceOfProject(repoData.getProjectId());
    }

    @Override
    public Optional<OrcSources.OrcSource> get() {
        String projectPath = repoData.getProjectPath();
        if (!tool.isPresent()) {
            LOG.debug("Orchestrate Gerrit tool for project {} was not created", projectPath);
            return Optional.absent();
        }
        Response<OrcSources> response = orcApi.getOrcSourcesForTool(projectPath, tool.get().id);
        // Covers both a missing payload and an error response; either one ends the lookup with
        // absent after logging.
        if (response.isPayloadAbsentOrHasError()) {
            Response.logError(LOG, response, String.format(
                    "Getting list of Orchestrate Gerrit tool %s sources for project %s failed", tool.get().name,
                    projectPath));
            return Optional.absent();
        }
        OrcSources sourcesResponse = response.payload().get();
        // An empty list goes straight to creation, without running the predicate.
        if (sourcesResponse.sources.isEmpty()) {
            Optional<OrcSources> createdSources = createReviewSource(tool.get());
            if (!createdSources.isPresent()) {
                return Optional.absent();
            }
            // The created source may be null in the payload; fromNullable turns that into absent.
            return Optional.fromNullable(createdSources.get().createdSource);
        }
        // tryFind returns the first source the predicate accepts, in list order.
        Optional<OrcSources.OrcSource> source = Iterables.tryFind(sourcesResponse.sources, isProjectReviewSource);
        if (source.isPresent()) {
            return source;
        }
        // Sources exist but none belongs to this project, so a new one is created for it.
        Optional<OrcSources> createdSources = createReviewSource(tool.get());
        if (!createdSources.isPresent()) {
            return Optional.absent();
        }
        return Optional.fromNullable(createdSources.get().createdSource);
    }

    /**
     * Builds an active source input named "Review" for the tool, with the commit association
     * prefix set to the project id. It posts this under the project path and returns whatever
     * payload came back, which may be absent.
     */
    Optional<OrcSources> createReviewSource(OrcTools.OrcTool tool) {
        String projectPath = repoData.getProjectPath();
        OrcSources.OrcSourceInput input = new OrcSources.ReviewSourceInput.ReviewSourceBuilder()
                .withToolId(tool.id)
                .withActive(true)
                .withCommitAssociationPrefix(repoData.getProjectId())
                .withDisplayName("Review")
                .build();
        Response<OrcSources> response = orcApi.createOrcSource(projectPath, input);
        // An error is logged only when the response carries an exception; an absent payload
        // without one returns absent with no log entry.
        if (response.exception().isPresent()) {
            Response.logError(LOG, response, String.format("Creation of %s source for %s project failed.", input._type,
                    projectPath));
        }
        return response.payload();
    }
}
