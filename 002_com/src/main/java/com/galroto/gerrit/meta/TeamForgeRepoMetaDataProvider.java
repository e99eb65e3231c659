/*
 * Looks up the TeamForge metadata kept on a Gerrit project's refs/meta/teamforge ref and returns
 * it as an Optional. get opens the named repository and builds an accessor from the injected
 * factory around a fresh metadata object. It then has TeamForgeRepoMetaDataReader load the ref
 * through that accessor, and closes the repository whether or not reading succeeds. A missing
 * repository, an unreadable config or an empty repo id all end in Optional.absent(), so callers
 * never see a partly read result.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reads the TeamForge specific data stored in a project's ref meta/teamforge */
@Singleton
public class TeamForgeRepoMetaDataProvider{
    private static final Logger LOG = LoggerFactory
        .getLogger(TeamForgeRepoMetaDataProvider.class);

    private final TeamForgeRepoMetaDataAccessor.InternalFactory accessorFactory;

		 private final GitRepositoryManager repoManager;

    @Inject
		 TeamForgeRepoMetaDataProvider(
       final GitRepositoryManager repoManager,
       final TeamForgeRepoMetaDataAccessor.InternalFactory accessorFactory) {
        this.repoManager = repoManager;
        this.accessorFactory = accessorFactory;
    }


    /**
     * Returns absent rather than throwing, and a project whose ref has no repoId counts as having
     * no TeamForge metadata at all.
     */
    public Optional<TeamForgeRepoMetaData> get(final String repoName) {
        final TeamForgeRepoMetaData metaData = new TeamForgeRepoMetaData();

        Repository repo;
        Project.NameKey name = new Project.NameKey(repoName);
        try {
            repo = repoManager.openRepository(name);
            try {
                final TeamForgeRepoMetaDataAccessor
									teamforgeAccessor = accessorFactory.create(name, repo, metaData);
		  	  			  TeamForgeRepoMetaDataReader.read(teamforgeAccessor);
                if (Strings.isNullOrEmpty(metaData.getRepoId())) {
                    return Optional.absent();
                }
                return Optional.of(metaData);
            } finally {
                if (repo != null) {
                    repo.close();
                }
            }
        } catch (ConfigInvalidException | IOException e) {
						 log(repoName, e);
            return Optional.absent();
        }

    }

    /**
     * Writes one line at info level and repeats it with the stack trace only at debug level.
     */
    private void log(String repoName, Exception e) {
        String msg = String.format("Cannot read TeamForge metadata for %s repository.", repoName);
		      LOG.info(msg);
						 LOG.debug(msg, e);
    }

}
