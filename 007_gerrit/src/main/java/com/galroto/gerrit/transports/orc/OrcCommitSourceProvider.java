/*
 * Finds or creates the commit source that stands for one Git repository in the Orc service, and
 * returns it as an Optional. get() first lists every source of the repository's project and reuses
 * one that matches the repository name. When none matches, createRepositoryCommitSource() asks the
 * SCM SOAP API for the checkout command, turns it into a repository URI and posts a new active
 * commit source. A failed step is logged and gives absent rather than throwing, so callers must
 * read absent as "no source this time".
 */
package com.galroto.gerrit.transports.orc;

import static com.galroto.gerrit.teamforge.Response.logError;
import static com.galroto.gerrit.teamforge.Response.logInfo;
import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static java.lang.String.format;

import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.galroto.gerrit.transports.orc.OrcSources.CommitSourceInput;
import com.galroto.gerrit.transports.orc.OrcSources.OrcSource;
import com.galroto.gerrit.transports.orc.OrcSources.OrcSourceInput;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrcCommitSourceProvider implements Provider<Optional<OrcSource>> {
    private static final Logger LOG =
            LoggerFactory.getLogger(OrcCommitSourceProvider.class);

    private final OrcRestApi orcApi;
    private final ScmSoap scmApi;
    private final CheckoutCommandToUriTransformer toUriTransformer;
    private final TeamForgeRepoMetaData repoData;
    /**
     * Display name of the repository; used both to match an existing source and as the display
     * name of a newly created one.
     */
    private final String repoName;

    /**
     * Guice assisted constructor: the API clients and the transformer are injected, while repoData
     * and repoName come from Factory.create.
     */
    @Inject
    OrcCommitSourceProvider(OrcRestApi orcApi, ScmSoap scmApi,
            CheckoutCommandToUriTransformer toUriTransformer,
            @Assisted TeamForgeRepoMetaData repoData,
            @Assisted String repoName) {
        this.orcApi = orcApi;
        this.scmApi = scmApi;
        this.toUriTransformer = toUriTransformer;
        this.repoData = repoData;
        this.repoName= repoName;
    }

    @Override
    public Optional<OrcSource> get() {
        Response<OrcSources> response =
                orcApi.getOrcSources(repoData.getProjectPath());
        // A failed or empty listing returns absent at once; creation is tried only after a
        // successful listing shows no match.
        if (response.isPayloadAbsentOrHasError()) {
            logError(LOG, response,
                    format("Getting list of Orchestrate sources for project %s failed",
                            repoData.getProjectPath()));
            return absent();
        }

        OrcSources sourcesResponse = response.payload().get();
        // An empty list cannot hold a match, so creation is tried directly; a null createdSource
        // in the reply becomes absent through fromNullable.
        if (sourcesResponse.sources.isEmpty()) {
            Optional<OrcSources> createdSources =
                    createRepositoryCommitSource();
            if (!createdSources.isPresent()) {
                return absent();
            } else {
                return fromNullable(createdSources.get().createdSource);
            }
        }

        // Otherwise the first source that IsRepositoryCommitSource accepts for this repository
        // name is reused, and only a listing with no match leads to creation below.
        Predicate<OrcSource> isRepoCommitSource =
                new OrcSources.IsRepositoryCommitSource(repoName);
        Optional<OrcSource> source = Iterables.tryFind(sourcesResponse.sources,
                isRepoCommitSource);
        if (source.isPresent()) {
            return source;
        }

        Optional<OrcSources> createdSources =
                createRepositoryCommitSource();
        if (!createdSources.isPresent()) {
            return absent();
        } else {
            return fromNullable(createdSources.get().createdSource);
        }
    }

    /**
     * Returns the whole create-response payload. It returns absent when the checkout command is
     * missing, when it cannot be turned into a URI, or when the create call gives no payload.
     */
    private Optional<OrcSources> createRepositoryCommitSource() {
        Response<String> reponse =
                scmApi.getScmCheckoutCommand(repoData.getRepoId());
        if (!reponse.payload().isPresent()) {
            logInfo(LOG, reponse,
                    "Getting checkout command for repository {} failed",
                    repoName);
            return absent();
        }
        String checkoutCommand = reponse.payload().get();
        // The transformer returns absent for a command it cannot turn into a URI, which stops
        // creation here.
        Optional<String> repoUri = toUriTransformer.apply(checkoutCommand);
        if (!repoUri.isPresent()) {
            LOG.info("Invalid checkout command was provided {}",
                    checkoutCommand);
            return absent();
        }

        // The new source is active, named after the repository, and carries the repository id as
        // its ctf id.
        OrcSourceInput input =
                new CommitSourceInput.CommitSourceBuilder()
                        .withActive(true)
                        .withDisplayName(repoName)
                        .withRepositoryUri(repoUri.get())
                        .withCtfId(repoData.getRepoId())
                        .build();

        String projectPath = repoData.getProjectPath();
        Response<OrcSources> response = orcApi.createOrcSource(projectPath,
                input);
        // A failed create is only logged; the response payload is still returned as is, so the
        // caller sees whatever the response carries.
        if (response.exception().isPresent()) {
            logError(LOG, response, format("Creation of %s source for %s " +
                            "repository failed.", input._type,
                    repoData.getRepoId()));
        }
        return response.payload();
    }

    /**
     * Assisted-inject factory: callers pass the per-repository data and Guice supplies the API
     * clients and transformer.
     */
    interface Factory {
        OrcCommitSourceProvider create(TeamForgeRepoMetaData repoData,
                String repoName);
    }
}
