/*
 * A Gerrit metadata update that carries the QualityGateMeta being loaded or saved, so
 * QualityGateMetaConfig can reach it. Server opens the project repository, builds the update
 * through the assisted InternalFactory and sets the server identity as author and committer.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;

public class QualityGateMetaConfigUpdate extends MetaDataUpdate {

    /**
     * Assisted factory: the GitReferenceUpdated argument is injected, and the other three come
     * from Server.create.
     */
    interface InternalFactory {

        QualityGateMetaConfigUpdate create(Project.NameKey projectName, Repository db,
                QualityGateMeta qualityGate);

    }

    public static class Server {
        private final InternalFactory factory;
        private final GitRepositoryManager mgr;
        private final Provider<PersonIdent> serverIdentProvider;

        @Inject
        Server(InternalFactory factory, GitRepositoryManager mgr,
                @GerritPersonIdent Provider<PersonIdent> serverIdentProvider) {
            this.mgr = mgr;
            this.factory = factory;
            this.serverIdentProvider = serverIdentProvider;
        }

        /**
         * Throws RepositoryNotFoundException when the project has no repository. The opened
         * repository goes to the update and is not closed here.
         */
        public QualityGateMetaConfigUpdate create(Project.NameKey name,
                QualityGateMeta qualityGateMeta) throws RepositoryNotFoundException,
                IOException {
            Repository db = mgr.openRepository(name);
            PersonIdent personIdent = serverIdentProvider.get();
            QualityGateMetaConfigUpdate update = factory.create(name, db, qualityGateMeta);
            // One identity is fetched per call and used for both author and committer.
            update.getCommitBuilder().setAuthor(personIdent);
            update.getCommitBuilder().setCommitter(personIdent);
            return update;
        }
    }

    /**
     * Shared holder: QualityGateMetaConfig reads the file into it and writes the file out from it.
     */
    private final QualityGateMeta qualityGate;

    @Inject
    public QualityGateMetaConfigUpdate(
            GitReferenceUpdated gitRefUpdated,
            @Assisted Project.NameKey projectName,
            @Assisted Repository db,
            @Assisted QualityGateMeta qualityGate) {
        super(gitRefUpdated, projectName, db);
        this.qualityGate = qualityGate;
    }

    public QualityGateMeta getQualityGate() {
        return qualityGate;
    }

}
