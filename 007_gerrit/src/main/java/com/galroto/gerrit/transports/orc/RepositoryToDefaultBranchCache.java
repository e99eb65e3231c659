/*
 * Maps a repository name to the full name of its default branch, held as an Optional in a
 * Gerrit-visible loading cache. On a miss, the loader opens the repository and takes the target of
 * a symbolic HEAD. Otherwise it takes the first branch under refs/heads whose commit equals
 * HEAD's. An absent result is evicted right after it is returned, so it is retried on the next
 * lookup. HEAD update events overwrite the entry directly with the new head name.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.caches.GerritVisibleLoadingCacheHelper;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.gerrit.extensions.events.HeadUpdatedListener;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.cache.CacheModule;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * Singleton LoadingCache that contains information about default branches in repositories.
 */
@Singleton
public class RepositoryToDefaultBranchCache implements HeadUpdatedListener {

    private static final String CACHE_NAME = "repository_to_default_branch";

    public final static CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(
            CACHE_NAME,
            String.class,
            new TypeLiteral<Optional<String>>() {},
            Loader.class
    );

    private final LoadingCache<String, Optional<String>> cache;

    @Inject
    RepositoryToDefaultBranchCache(@Named(CACHE_NAME) LoadingCache<String, Optional<String>> cache) {
        this.cache = cache;
    }

    /**
     * getUnchecked wraps an exception thrown by the loader, such as a failed repository open, in
     * an unchecked exception, so callers get that exception rather than an absent value.
     */
    public Optional<String> get(String repository) {
        Optional<String> defaultBranch = cache.getUnchecked(repository);

        // An absent default branch is not kept in the cache,
        // so the next lookup loads it from the repository again.
        if (!defaultBranch.isPresent()) {
            cache.invalidate(repository);
        }

        return defaultBranch;
    }

    @Override
    public void onHeadUpdated(Event event) {
        // The entry becomes the event's new head name exactly as given, without the symbolic-ref
        // resolution that load applies.
        cache.invalidate(event.getProjectName());
        cache.put(event.getProjectName(), Optional.of(event.getNewHeadName()));
    }

    private static class Loader extends CacheLoader<String, Optional<String>> {

        private final GitRepositoryManager repositoryManager;

        @Inject
        Loader(GitRepositoryManager repositoryManager) {
            this.repositoryManager = repositoryManager;
        }

        @Override
        public Optional<String> load(String key) throws Exception {
            // try-with-resources closes the repository on every path, and failures from
            // openRepository propagate out of load.
            try (Repository repository = repositoryManager.openRepository(new Project.NameKey(key))) {
                // Branch refs are read first but are used only when HEAD is not symbolic.
                Collection<Ref> refs = getAllRefs(repository);
                // resolve returns null when HEAD points at no commit, for example in an empty
                // repository, and then the result is absent.
                ObjectId object = repository.resolve(Constants.HEAD);
                if (object != null) {
                    Ref head = repository.getRefDatabase().getRef(Constants.HEAD);
                    // A symbolic HEAD such as HEAD -> refs/heads/main gives "refs/heads/main",
                    // following any chain of symbolic refs.
                    if (head != null && head.isSymbolic()) {
                        return Optional.of(getTargetRef(head).getName());
                    }
                    // For a detached HEAD, the first branch whose tip equals HEAD's commit wins;
                    // with two branches at that commit, the choice depends on the iteration order
                    // of the ref map.
                    Optional<Ref> ref = Iterables.tryFind(refs, new RefObjectIdPredicate(object));
                    if (ref.isPresent()) {
                        return Optional.of(getTargetRef(ref.get()).getName());
                    }
                }
            }

            return Optional.absent();
        }

        private Collection<Ref> getAllRefs(Repository repository) throws IOException {
            return repository.getRefDatabase().getRefs(Constants.R_HEADS).values();
        }

        /**
         * Follows the symbolic chain down to the first ref that is not symbolic.
         */
        private Ref getTargetRef(Ref ref) {
            if (ref.isSymbolic()) {
                return getTargetRef(ref.getTarget());
            } else {
                return ref;
            }
        }
    }

    private static class RefObjectIdPredicate implements Predicate<Ref> {

        private final ObjectId objectId;

        private RefObjectIdPredicate(ObjectId objectId) {
            this.objectId = objectId;
        }

        @Override
        public boolean apply(Ref input) {
            // Refs without an object id never match.
            return input.getObjectId() != null && input.getObjectId().equals(objectId);
        }
    }
}
