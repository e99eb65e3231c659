/*
 * Extends Gerrit's MetaDataUpdate so that a TeamForgeMetaData object travels with the update into
 * TeamForgeMeta. Server opens the project's repository and builds the update through
 * InternalFactory. InternalFactory is a Guice assisted-inject factory whose implementation
 * TeamForgeMetaModule generates. Server then stamps the server identity as both author and
 * committer.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;

public class TeamForgeMetaDataUpdate extends MetaDataUpdate {

    interface InternalFactory {
        TeamForgeMetaDataUpdate create(
                Project.NameKey projectName, Repository db, TeamForgeMetaData tfMetaData);
    }

    public static class Server {
        private final PersonIdent serverIdent;
        private final InternalFactory factory;
        private final GitRepositoryManager mgr;

        @Inject
        Server(
                final InternalFactory factory,
                final GitRepositoryManager mgr,
                @GerritPersonIdent final PersonIdent serverIdent) {
            this.mgr = mgr;
            this.factory = factory;
            this.serverIdent = serverIdent;
        }

        public TeamForgeMetaDataUpdate create(
                final Project.NameKey name, final TeamForgeMetaData metadata)
                throws RepositoryNotFoundException, IOException {
            // Throws RepositoryNotFoundException when no repository exists for the name.
            final Repository db = mgr.openRepository(name);
            final TeamForgeMetaDataUpdate update = factory.create(name, db, metadata);
            // Both identities start as the server's; callers such as
            // TeamForgeMetaDataUpdateProvider may replace them afterwards.
            update.getCommitBuilder().setAuthor(serverIdent);
            update.getCommitBuilder().setCommitter(serverIdent);
            return update;
        }
    }

    private final TeamForgeMetaData tfMetaData;

    @Inject
    public TeamForgeMetaDataUpdate(
            final GitReferenceUpdated gitRefUpdated,
            @Assisted final Project.NameKey projectName,
            @Assisted final Repository db,
            @Assisted final TeamForgeMetaData tfMetaData) {
        super(gitRefUpdated, projectName, db);
        this.tfMetaData = tfMetaData;
    }

    /**
     * Package-private; TeamForgeMeta's constructor reads it to share the same metadata object.
     */
    TeamForgeMetaData getTfMetaData() {
        return tfMetaData;
    }
}
