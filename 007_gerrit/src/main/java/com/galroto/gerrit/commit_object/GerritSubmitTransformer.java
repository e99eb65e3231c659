/*
 * Turns a merged-change event into an optional commit specification. It skips revisions already
 * present in GerritRepoRefsUpdateCache for the project, opens the project repository and parses
 * the patch-set revision into a commit. That commit then goes to a transformer created for the
 * repository and the submitter's username. Every failure is logged and returns absent, so callers
 * never see an exception.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.teamforge.PrivateApi;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.events.ChangeMergedEvent;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class GerritSubmitTransformer {
    private static final Logger log = LoggerFactory.getLogger(GerritSubmitTransformer.class);

    private final GitRepositoryManager repositoryManager;
    private final GerritRevCommitTransformer.Factory factory;
    /**
     * Held as a Provider, so the cache is obtained anew on each transform call.
     */
    private final Provider<GerritRepoRefsUpdateCache> updatesRepoCache;

    @Inject
    GerritSubmitTransformer(GitRepositoryManager repositoryManager,
                            GerritRevCommitTransformer.Factory factory,
                            Provider<GerritRepoRefsUpdateCache> updatesRepoCache) {
        this.repositoryManager = repositoryManager;
        this.factory = factory;
        this.updatesRepoCache = updatesRepoCache;
    }

    public Optional<PrivateApi.CommitSpecification> transform(ChangeMergedEvent mergeEvent) {
        try {
            // A revision already present in the cache for that project returns absent without
            // touching the repository.
            if (updatesRepoCache.get().contains(mergeEvent.change.get().project, mergeEvent.patchSet.get().revision)) {
                return Optional.absent();
            }

            // Stays null only if openRepository throws, and that path returns before the finally
            // that closes it.
            Repository repo = null;
            Project.NameKey projectName = Project.NameKey.parse(mergeEvent.change.get().project);
            try {
                repo = repositoryManager.openRepository(projectName);
            } catch (IOException e) {
                String error = String.format("Exception was thrown while access to repo %s was performed",
                        mergeEvent.change.get().project);
                log.error(error, e);

                return Optional.absent();
            }

            // The inner try closes the repository on every path after a successful open, including
            // the early return when parsing fails.
            try {
            GerritRevCommitTransformer commitTransformer =
                    factory.create(repo, mergeEvent.submitter.get().username);

            RevCommit submitCommit = null;
            try (RevWalk rw = new RevWalk(repo)) {
                // The patch-set revision string is resolved to an object id in this repository
                // before parsing.
                ObjectId commitId = repo.resolve(mergeEvent.patchSet.get().revision);

                submitCommit = rw.parseCommit(commitId);
            } catch (IOException e) {
                String error = String.format("Exception was thrown while commit %s was parsed in repo %s",
                        mergeEvent.patchSet.get().revision, mergeEvent.change.get().project);
                log.error(error, e);

                return Optional.absent();
            }

            // A null result from the transformer becomes absent.
            return Optional.fromNullable(commitTransformer.apply(submitCommit));
            } finally {
                repo.close();
            }
        } catch (Throwable e) {
            log.error("Excpetion was thrown while review was submitted.", e);
            return Optional.absent();
        }
    }
}
