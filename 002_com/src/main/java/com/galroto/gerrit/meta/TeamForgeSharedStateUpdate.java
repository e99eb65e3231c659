/*
 * Builds MetaDataUpdate objects aimed at the All-Projects repository that carry a
 * TeamForgeSharedState, so TeamForgeSharedStateConfig can read or save that state on
 * refs/meta/teamforge. Server gathers the injected repository manager, All-Projects name,
 * ref-update notifier and server identity. Its create method opens the repository and stamps the
 * commit identity. The update owns the opened repository, so whoever calls create must close it.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Optional;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.config.AllProjectsName;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.PersonIdent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamForgeSharedStateUpdate extends MetaDataUpdate {
    public static class Server {
        private final AllProjectsNameProvider allProjectName;
        private final GitRepositoryManager repoManager;
        private final Provider<PersonIdent> serverIdentProvider;
        private final Provider<GitReferenceUpdated> gitRefUpdated;

        @Inject
        Server(GitRepositoryManager repoManager,
                final AllProjectsNameProvider allProjectName,
                final Provider<GitReferenceUpdated> gitRefUpdated,
                @GerritPersonIdent final Provider<PersonIdent> serverIdentProvider) {
            this.allProjectName = allProjectName;
            this.repoManager = repoManager;
            this.gitRefUpdated = gitRefUpdated;
            this.serverIdentProvider = serverIdentProvider;
        }

        /**
         * Sets author and committer to the server's identity, so any commit saved through this
         * update is attributed to the server. If opening All-Projects fails, including when it
         * does not exist, the IOException is logged and absent is returned instead.
         */
        public Optional<TeamForgeSharedStateUpdate> create(final TeamForgeSharedState metadata) {
            try {
                final PersonIdent personIdent = serverIdentProvider.get();

                final TeamForgeSharedStateUpdate
                        update = new TeamForgeSharedStateUpdate(allProjectName.get(), repoManager, gitRefUpdated.get(), metadata);

                update.getCommitBuilder().setAuthor(personIdent);
                update.getCommitBuilder().setCommitter(personIdent);
                return Optional.of(update);

            } catch (IOException e) {
                LOG.info("Cannot read shared TeamForge state from refs/meta/teamforge of All-Projects", e);
                return Optional.absent();
            }
        }
    }

    private static final Logger LOG = LoggerFactory
            .getLogger(TeamForgeSharedStateUpdate.class);

    private final TeamForgeSharedState tfSharedState;

    private TeamForgeSharedStateUpdate(final AllProjectsName allProjectName,
            final GitRepositoryManager repoManager,
            final GitReferenceUpdated gitRefUpdated,
            @Assisted final TeamForgeSharedState tfSharedState)
            throws RepositoryNotFoundException, IOException {
        // The repository is opened inline as the argument to super, so a failure aborts
        // construction before any update exists that would need closing.
        super(gitRefUpdated, allProjectName, repoManager.openRepository(allProjectName));
        this.tfSharedState = tfSharedState;
    }

    /**
     * Returns the same state object passed to the constructor, which TeamForgeSharedStateConfig
     * reads into and saves from.
     */
    public TeamForgeSharedState getSharedState() {
        return tfSharedState;
    }
}
