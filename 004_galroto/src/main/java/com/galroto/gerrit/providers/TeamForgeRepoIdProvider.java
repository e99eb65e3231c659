/*
 * Maps a repository name to its TeamForge repository id by reading the repo id out of the metadata
 * that the metadata provider returns for that name.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.meta.TeamForgeRepoMetaDataProvider;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TeamForgeRepoIdProvider {
    private final TeamForgeRepoMetaDataProvider repoMetaDataProvider;

    @Inject
    TeamForgeRepoIdProvider(
            TeamForgeRepoMetaDataProvider repoMetaDataProvider) {
        this.repoMetaDataProvider = repoMetaDataProvider;
    }

    public Optional<String> get(String repoName) {
        Optional<TeamForgeRepoMetaData> metaDataOpt =
                repoMetaDataProvider.get(repoName);
        // Absent metadata gives an absent id; present metadata yields only its repo id, and its
        // other fields are dropped.
        if (metaDataOpt.isPresent()) {
            return Optional.of(metaDataOpt.get().getRepoId());
        }
        return Optional.absent();
    }
}
