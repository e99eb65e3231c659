/*
 * Looks up the repository meta data for a Gerrit repository name and returns only its repo id. The
 * result is absent when no meta data exists.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.meta.TeamForgeRepoMetaDataProvider;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
/** Maps a Gerrit Code Review repository name to a TeamForge repository id. */
public class TeamForgeRepoIdProvider {

    private final TeamForgeRepoMetaDataProvider repoMetaDataProvider;

    @Inject
    TeamForgeRepoIdProvider(TeamForgeRepoMetaDataProvider repoMetaDataProvider) {
        this.repoMetaDataProvider = repoMetaDataProvider;
    }

    /**
     * Guava's Optional.of rejects null, so meta data that is present is expected to carry a repo
     * id.
     */
    public Optional<String> get(String repoName) {
        Optional<TeamForgeRepoMetaData> metaDataOpt = repoMetaDataProvider.get(repoName);
        if (metaDataOpt.isPresent()) {
            return Optional.of(metaDataOpt.get().getRepoId());
        }
        return Optional.absent();
    }

}
