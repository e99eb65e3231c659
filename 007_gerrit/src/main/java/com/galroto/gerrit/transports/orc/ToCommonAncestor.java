/*
 * Finds the merge base of a commit's parents in a given repository. Each parent is looked up again
 * by name in a fresh RevWalk that uses the MERGE_BASE filter. The first commit the walk yields is
 * returned. Fewer than two parents, no common commit, or a read failure each give absent.
 * resolveInCurrentContext is also used by ToMergeSourceCommits.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function that returns the common ancestor (merge base) commit of the given parent commits,
 * if there are at least two of them.
 */
class ToCommonAncestor implements Function<RevCommit[], Optional<RevCommit>> {

    private static final Logger LOG = LoggerFactory.getLogger(ToCommonAncestor.class);

    interface Factory {
        ToCommonAncestor create(Repository repository);
    }

    private final Repository repository;

    @Inject
    ToCommonAncestor(@Assisted Repository repository) {
        this.repository = repository;
    }

    @Override
    public Optional<RevCommit> apply(RevCommit[] parents) {
        if (parents == null || parents.length < 2) {
            return Optional.absent();
        }

        try (RevWalk walk = new RevWalk(repository)) {
            // Commit bodies are not needed to compute a merge base, so they are not kept.
            walk.setRetainBody(false);
            walk.setRevFilter(RevFilter.MERGE_BASE);

            for (RevCommit parent : parents) {
                // The parents may belong to another RevWalk, so each one is parsed again in this
                // walk before it is marked as a start.
                RevCommit commit = resolveInCurrentContext(repository, walk, parent.getName());
                walk.markStart(commit);
            }

            // With three or more parents, the commit is common to all of them, and only the first
            // result is taken.
            return Optional.fromNullable(walk.next());

        } catch (IOException e) {
            LOG.info("Getting common ancestor failed", e);
            return Optional.absent();
        }
    }

    static RevCommit resolveInCurrentContext(Repository repository, RevWalk walk, String sha1)
            throws IOException {
        // Resolving by name ties the returned commit to the given walk, which is what markStart
        // and markUninteresting on that walk require.
        ObjectId id = repository.resolve(sha1);
        return walk.parseCommit(id);
    }
}
