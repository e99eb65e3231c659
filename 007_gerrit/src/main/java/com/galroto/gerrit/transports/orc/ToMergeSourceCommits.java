/*
 * Lists the commits a merge brings in: those reachable from the source commit but not from the
 * common ancestor, newest commit time first. Both names are resolved into the same walk through
 * ToCommonAncestor.resolveInCurrentContext. The walk's output is filtered by a
 * MarkPullRequestParentsUninteresting predicate built on that walk. Each remaining commit becomes
 * a CommitDescriptor holding its full id, seven-character abbreviation and subject line. A read
 * failure is logged and gives absent.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ToMergeSourceCommits {

    static class CommitDescriptor {
        public final String revision;
        public final String abbreviation;
        public final String header;

        CommitDescriptor(String revision, String abbreviation, String header) {
            this.revision = revision;
            this.abbreviation = abbreviation;
            this.header = header;
        }
    }

    interface Factory {
        ToMergeSourceCommits create(Repository repository);
    }

    private static final Logger LOG = LoggerFactory.getLogger(ToMergeSourceCommits.class);
    /**
     * Maps a commit to its descriptor; a null input gives null, which apply filters out
     * afterwards.
     */
    private static final Function<RevCommit, CommitDescriptor> TO_DESCRIPTOR =
            new Function<RevCommit, CommitDescriptor>() {

        @Override
        public CommitDescriptor apply(RevCommit input) {
            if (input == null) {
                return null;
            }

            // The abbreviation is the first seven hex digits of the id, for example "1a2b3c4" for
            // 1a2b3c4d..., and it is not checked for uniqueness in the repository.
            return new CommitDescriptor(
                    input.getName(),
                    input.abbreviate(7).name(),
                    input.getShortMessage()
            );
        }
    };

    private final MarkPullRequestParentsUninteresting.Factory pullReqestParentsMarkerFactory;
    private final Repository repository;

    @Inject
    ToMergeSourceCommits(MarkPullRequestParentsUninteresting.Factory pullReqestParentsMarkerFactory,
                         @Assisted Repository repository) {
        this.pullReqestParentsMarkerFactory = pullReqestParentsMarkerFactory;
        this.repository = repository;
    }

    public Optional<List<CommitDescriptor>> apply(String source, String commonAncestor) {
        try (RevWalk walk = new RevWalk(repository)) {
            // Commit-time descending order lists the newest commits first.
            walk.sort(RevSort.COMMIT_TIME_DESC);
            walk.markStart(ToCommonAncestor.resolveInCurrentContext(repository, walk, source));
            // Marking the common ancestor uninteresting hides it and every commit reachable from
            // it.
            walk.markUninteresting(ToCommonAncestor.resolveInCurrentContext(repository, walk, commonAncestor));

            // Built on this same walk and then used as a filter over it, so it sees each commit as
            // the walk produces it.
            MarkPullRequestParentsUninteresting pullRequestParentsMarker =
                    pullReqestParentsMarkerFactory.create(walk);

            // toList consumes the walk while it is still open, because the walk is closed when the
            // try block exits.
            return Optional.of(FluentIterable.from(walk)
                    .filter(pullRequestParentsMarker)
                    .transform(TO_DESCRIPTOR)
                    .filter(Predicates.notNull())
                    .toList());

        } catch (IOException e) {
            LOG.info("Getting merge source commits failed with error", e);
        }

        // Reached only after an IOException; a successful walk returns inside the try block, even
        // when the list is empty.
        return Optional.absent();
    }
}
