/*
 * Decides, for a received commit, whether TeamForge validation can be skipped and, for the push's
 * tip commit, which commits the push introduces. For the tip, getCommitsCount walks from the new
 * id, excludes every branch head and the target ref, and collects commits found in neither the
 * validate nor the updates cache. It collapses the set to the received commit alone when it
 * exceeds the jumbo threshold. For commits other than the tip, only the two caches are consulted.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.annotations.TeamForgeJumboPushThreshold;
import com.google.common.collect.Sets;
import com.google.gerrit.server.events.CommitReceivedEvent;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.validators.CommitValidationException;
import com.google.gerrit.server.util.MagicBranch;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class GerritCommitDescriptor {

    private static final Logger log = LoggerFactory.getLogger(GerritCommitDescriptor.class);
    private static final String REVWALK_EXCEPTION = "Walking over repository {} failed with exception {}";

    private final GitRepositoryManager repositoryManager;
    private final Integer jumboPushThreshold;
    private final Provider<GerritRepoValidateCache> validationsRepoCache;
    private final Provider<GerritRepoRefsUpdateCache> updatesRepoCache;

    @Inject
    GerritCommitDescriptor(GitRepositoryManager repositoryManager,
                           @TeamForgeJumboPushThreshold Integer jumboPushThreshold,
                           Provider<GerritRepoValidateCache> repoValidationsCache,
                           Provider<GerritRepoRefsUpdateCache> updatesRepoCache) {
        this.repositoryManager = repositoryManager;
        this.jumboPushThreshold = jumboPushThreshold;
        this.validationsRepoCache = repoValidationsCache;
        this.updatesRepoCache = updatesRepoCache;
    }

    public GerritCommitInfo getCommitInfo(CommitReceivedEvent commitEvent) throws CommitValidationException {
        GerritCommitInfo.Builder builder = new GerritCommitInfo.Builder();
        // The received commit equals the command's new id only for the tip of the push, so the
        // full walk runs once per push.
        if (commitEvent.command.getNewId().getName().equals(commitEvent.commit.getName())) {
            //We are at first commit
            LinkedHashSet<RevCommit> commits = getCommitsCount(commitEvent, builder);
            builder.setCommits(commits);
            // The first collected commit is always replaced by the received commit, so this skips
            // validation exactly when nothing new was collected.
            builder.setSkipValidation(!commits.contains(commitEvent.commit));
        } else {
            //Not first commit
            builder.setSkipValidation(
                !validationsRepoCache.get().contains(commitEvent.project.getNameKey().get(),
                                                     commitEvent.commit.getName())
                || updatesRepoCache.get().contains(commitEvent.project.getNameKey().get(), commitEvent.commit.getName()));
        }
        return builder.build();
    }

    /**
     * Opening or walking failures are turned into a CommitValidationException, so the received
     * commit fails validation instead of being skipped.
     */
    private LinkedHashSet<RevCommit> getCommitsCount(CommitReceivedEvent commitEvent, GerritCommitInfo.Builder builder) throws CommitValidationException {
        final LinkedHashSet<RevCommit> commits = Sets.newLinkedHashSet();

        Repository repo;
        try {
            repo = repositoryManager.openRepository(commitEvent.project.getNameKey());
        } catch (RepositoryNotFoundException e) {
            log.error("This should never happen as commit is already pre-validated for repo: {} with exception: {}",
                      commitEvent.project.getNameKey(), e);
            throw createException(e);
        } catch (IOException e) {
            log.error("Reading repository {} failed with exception {}",
                      commitEvent.project.getNameKey(), e);
            throw createException(e);
        }
        // Both the repository opened above and the walk are closed here, including when the walk
        // throws.
        try (Repository r = repo; RevWalk revWalk = new RevWalk(r)) {
            revWalk.reset();
            revWalk.sort(RevSort.NONE);
            revWalk.setRetainBody(false);

            revWalk.markStart(revWalk.parseCommit(commitEvent.command.getNewId()));
            markVisited(r, revWalk, commitEvent.command.getRefName());
            RevCommit c;
            while ((c = revWalk.next()) != null) {
                // A cached commit before any collection ends the walk with an empty set; after
                // collection has started, cached commits are just skipped and the walk continues.
                if (validationsRepoCache.get().contains(commitEvent.project.getNameKey().get(), c.getName()) ||
                    updatesRepoCache.get().contains(commitEvent.project.getNameKey().get(), c.getName())) {
                    //Commit is already in cache
                    //If nothing was collected yet we stop, otherwise go on
                    if (commits.isEmpty()){
                        break;
                    }
                } else {
                    if(commits.isEmpty()){
                        //The first collected commit is always the received commit itself
                        c = commitEvent.commit;
                    }
                    commits.add(c);
                    // Example: with threshold 100, the 101st new commit makes the size 101 > 100,
                    // so the set shrinks to the received commit and the walk ends.
                    if(commits.size() > jumboPushThreshold){
                        //clear commits from gerrit event
                        commits.clear();
                        //We need to ensure that only one commit will be here
                        commits.add(commitEvent.commit);
                        //Jumbo push is set only for pushes to non-magic branches
                        builder.setJumboPush(!MagicBranch.isMagicBranch(commitEvent.command.getRefName()));
                        break;
                    }
                }
            }
        } catch (IOException e) {
            log.error(REVWALK_EXCEPTION, commitEvent.project.getNameKey(), e);
            throw createException(e);
        }
        return commits;
    }

    /**
     * Marks every refs/heads/ ref and the pushed ref as uninteresting, so the walk yields only
     * commits not reachable from existing branches. Refs without an id are skipped, and a ref that
     * cannot be parsed as a commit is logged and ignored.
     */
    private void markVisited(Repository repo, RevWalk revWalk, String refName) {
        for (final Ref r : repo.getAllRefs().values()) {
            if (r.getObjectId() == null)
                continue;
            if (r.getName().startsWith("refs/heads/")
                || (refName != null && refName.equals(r.getName()))) {
                try {
                    revWalk.markUninteresting(revWalk.parseCommit(r.getObjectId()));
                } catch (IOException e) {
                    log.warn(String.format("Invalid ref %s", r.getName()), e);
                }
            }
        }
    }

    /**
     * Every internal failure is reported to Gerrit with the same message, and the cause is kept
     * for logs.
     */
    private CommitValidationException createException(Exception e) {
        return new CommitValidationException("TeamForge pre-validation internal error", e);
    }
}
