/*
 * Turns a ref-update push notification into an optional OrcData record describing a git push, or
 * absent when the ref, repository metadata, schema, repository or operation cannot be obtained.
 * Change-merged events are not reported on their own: apply parks them in changeMergedCache under
 * a project_ref_rev key. A later fast-forward of the same ref picks up the parked event if its new
 * revision, or a parent of its merge commit, matches that key, and then reports with that event's
 * commits and head. The size field comes from a JGit RevWalk from the new revision down to the old
 * one, counted by a RepoWalker chosen from the operation.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.TeamForgeJumboPushThreshold;
import com.galroto.gerrit.commit_object.CommitObjectSpecificationCreator;
import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.predicates.IsMetaRef;
import com.galroto.gerrit.providers.GitRepositoryProvider;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.galroto.gerrit.transformers.CommitToSha1Transformer;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transform Gerrit {@link GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent} to the corresponding result
 * entity {@link OrcGitPushData}.
 */
@Singleton
public class PushNotificationToOrcGitPushData implements Function<OrcPushNotificationEvent, Optional<OrcData>> {
    private static final Logger LOG = LoggerFactory.getLogger(PushNotificationToOrcGitPushData.class);

    /**
     * Shared stateless transformer, used by getAssociatedIds to map collected commits to their
     * SHA-1 strings.
     */
    private static final CommitToSha1Transformer TO_SHA1 = new CommitToSha1Transformer();

    private final OrcGitPushSchemaProvider gitPushSchemaProvider;
    private final TeamForgeExtendedRepositoryDataProvider repoDataProvider;
    private final GerritToOrcEventTimeConverter toOrcDateConverter;
    private final GitRepositoryProvider repoProvider;
    private final GitPushOperationProvider operationProvider;
    private final GitPushDescriptionProvider descriptionProvider;
    private final GitPushLinkProvider linkProvider;
    private final IsMetaRef isMetaRef;
    private final Provider<OrcGitPushData.Builder> builderProvider;
    private final RepositorySizeMappingCache sizeCache;
    /**
     * Parks change-merged events, keyed by getUniqueId, until the ref update they belong to
     * arrives. The cache keeps at most 1000 entries, so an entry leaves through invalidate or, least
     * recently used first, when newer ones fill the cache.
     */
    private final Cache<String, OrcPushNotificationEvent> changeMergedCache;
    /**
     * Counts every commit the walk yields and has no side effects; used for ordinary updates with
     * no related change-merged event.
     */
    private final RepoWalker repoWalker;
    /**
     * Counts like repoWalker, but also drops any parked change-merged event keyed to each walked
     * commit; used when apply found a related change-merged event.
     */
    private final RepoWalker clearingCacheWalker;
    /**
     * Used for CREATE, where no old revision bounds the walk; it reuses and records per-revision
     * counts in sizeCache so that branching from a known commit does not rewalk all of history.
     */
    private final RepoWalker newBranchCreationWalker;
    private final String gerritUrl;
    /**
     * When the collected commit count exceeds this value, getAssociatedIds reports only the head
     * instead of every commit.
     */
    private final Integer jumboPushThreshold;

    @Inject
    PushNotificationToOrcGitPushData(
            OrcGitPushSchemaProvider gitPushSchemaProvider,
            TeamForgeExtendedRepositoryDataProvider repoData,
            GerritToOrcEventTimeConverter toOrcDateConverter,
            GitRepositoryProvider repoProvider,
            GitPushOperationProvider operationProvider,
            GitPushDescriptionProvider descriptionProvider,
            GitPushLinkProvider linkProvider,
            IsMetaRef isMetaRef,
            Provider<OrcGitPushData.Builder> builderProvider,
            RepositorySizeMappingCache sizeCache,
            @CanonicalWebUrl String canonicalWebUrl,
            @TeamForgeJumboPushThreshold Integer jumboPushThreshold
    ) {
        this.gitPushSchemaProvider = gitPushSchemaProvider;
        this.repoDataProvider = repoData;
        this.toOrcDateConverter = toOrcDateConverter;
        this.repoProvider = repoProvider;
        this.operationProvider = operationProvider;
        this.descriptionProvider = descriptionProvider;
        this.linkProvider = linkProvider;
        this.isMetaRef = isMetaRef;
        this.builderProvider = builderProvider;
        this.sizeCache = sizeCache;
        this.changeMergedCache = CacheBuilder.newBuilder()
                .maximumSize(1000)
                .build();
        this.repoWalker = new RepoWalker() {
            @Override
            public long walk(RevWalk revWalk, GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event) throws IOException {
                LOG.trace("repoWalker for {}, ref {}", event.project, event.refName);

                long size = 0;
                // next() returns null once every commit reachable from the start and not marked
                // uninteresting has been produced, so each such commit is counted once.
                while (revWalk.next() != null) {
                    size++;
                }

                return size;
            }
        };
        this.clearingCacheWalker = new RepoWalker() {
            @Override
            public long walk(RevWalk revWalk, GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event) throws IOException {
                LOG.trace("clearingCacheWalker for {}, ref {}, newRev {}", event.project, event.refName, event.newRev);

                long size = 0;
                RevCommit commit;
                // Invalidating per walked commit means a parked event for a commit already counted
                // in this push cannot be matched again by a later update.
                while ((commit = revWalk.next()) != null) {
                    String uniqueId = getUniqueId(event, commit.getName());
                    changeMergedCache.invalidate(uniqueId);
                    size++;
                }

                return size;
            }
        };
        this.newBranchCreationWalker = new RepoWalker() {
            @Override
            public long walk(RevWalk revWalk, GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event) throws IOException {
                LOG.trace("newBranchCreationWalker for {}, ref {}, newRev {}", event.project, event.refName, event.newRev);

                long size = 0;
                RevCommit commit;
                while ((commit = revWalk.next()) != null) {
                    // Example on linear history C -> B -> A, where A was cached as 10 when a
                    // branch was created there: C and B miss the cache (size 2), A hits, and the
                    // total is 2 + 10 = 12.
                    Long sizeForCommit = sizeCache.getSizeForProject(event.project, commit.getName());

                    if (sizeForCommit != null) {
                        LOG.trace("newBranchCreationWalker for {}, ref {} saved {} revWalks", event.project, event.refName, sizeForCommit);

                        size += sizeForCommit;
                        // The cached count already covers that commit and everything below it, so
                        // the loop stops instead of walking further.
                        break;
                    }
                    size++;
                }

                // Stored under the new revision even when nothing was cached, so a later branch
                // created from this revision can stop here.
                sizeCache.putSizeForProject(event.project, event.newRev, size);
                return size;
            }
        };
        this.gerritUrl = canonicalWebUrl;
        this.jumboPushThreshold = jumboPushThreshold;
    }

    @Override
    public Optional<OrcData> apply(OrcPushNotificationEvent pushEvent) {

        CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate = pushEvent.commitsToUpdate;
        // Only an INVALID_REF status on a meta ref is dropped; an INVALID_REF on any other ref
        // continues through the normal path.
        if (CommitObjectSpecificationCreator.CommitsRetrievalStatus.INVALID_REF.equals(commitsToUpdate.status) && isMetaRef.apply(pushEvent.event.refName)) {
            LOG.info("Ref {} not considered for 'git-push' notification in project {}",
                    pushEvent.event.refName, pushEvent.event.project);
            return Optional.absent();
        }

        GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refEvent = pushEvent.event;

        Optional<TeamForgeRepoMetaData> repoData = repoDataProvider.get(refEvent.project);
        if (!repoData.isPresent()) {
            LOG.warn("Getting repo {} meta data failed", refEvent.project);
            return Optional.absent();
        }

        Optional<OrcSchema> schemaOpt = gitPushSchemaProvider.get();
        if (!schemaOpt.isPresent()) {
            LOG.info("Getting 'git-push' schema data failed");
            return Optional.absent();
        }

        Optional<Repository> repoOpt = repoProvider.getRepository(refEvent.project);
        if (!repoOpt.isPresent()) {
            LOG.info("Getting Git repo {} for ref {} update operation not possible",
                    refEvent.project, refEvent.refName);
            return Optional.absent();
        }

        String uniqueId = getUniqueId(refEvent, refEvent.newRev);

        // Change-merged events are parked rather than reported. The matching ref update reports
        // them later through getRelatedChangeMergeEvent.
        if (refEvent.isChangeMergedEvent) {
            changeMergedCache.put(uniqueId, pushEvent);
            // This early return is taken before the try-with-resources below, so the repository
            // has to be closed explicitly here.
            repoOpt.get().close();
            LOG.debug("Review {} under submission. Event was skipped", uniqueId);
            return Optional.absent();
        }

        // From here on the repository is closed on every exit, including the absent-operation
        // return.
        try (Repository repository = repoOpt.get()) {

            Optional<OrcGitPushData.Operation> operationOpt = operationProvider.get(repository, pushEvent);
            if (!operationOpt.isPresent()) {
                return Optional.absent();
            }

            OrcGitPushData.Operation operation = operationOpt.get();

            // CREATE has no old revision to stop the walk, so it gets the caching walker; every
            // other action counts plainly.
            RepoWalker walker = operation.action.equals(OrcGitPushData.Action.CREATE) ? newBranchCreationWalker : repoWalker;

            Optional<OrcPushNotificationEvent> relatedChangeMergedEvent = getRelatedChangeMergeEvent(repository, refEvent, uniqueId, operation);

            // A matched change-merged event takes over the commit list for distinct size and
            // associated ids. Its newRev becomes the head, and the clearing walker removes the
            // other parked entries this push covers.
            if (relatedChangeMergedEvent.isPresent()) {
                commitsToUpdate = relatedChangeMergedEvent.get().commitsToUpdate;
                operation = new OrcGitPushData.Operation(operation.action,
                        operation.before, Optional.of(relatedChangeMergedEvent.get().event.newRev));
                walker = clearingCacheWalker;
            }

            OrcSchema schema = schemaOpt.get();

            OrcGitPushData.Builder builder = builderProvider.get()
                    .withSchema(schema)
                    .withStatus(new OrcGitPushData.Status(operation.action.getStatus(), "success"))
                    .withEventTime(toOrcDateConverter.apply(refEvent.eventCreatedOn))
                    .withRemoteId(getRemoteId(repository, refEvent, operation))
                    .withCreatedBy(refEvent)
                    .withServer(gerritUrl)
                    .withRepository(repoData, refEvent)
                    .withLinkTo(linkProvider.get(refEvent, repoData, operation))
                    .withOperation(operation)
                    .withSize(walkOverParents(refEvent, repository, operation, pushEvent.commitsToUpdate, walker))
                    .withDistinctSize(getDistinctSize(operation, commitsToUpdate))
                    .withDescription(descriptionProvider.get(repoData, operation.action, refEvent))
                    .withAssociatedRemoteId(getAssociatedIds(operation, commitsToUpdate));

            return Optional.of(builder.build());
        }
    }

    /**
     * Example: project p, ref refs/heads/main and rev abc give p_refs/heads/main_abc. Both parking
     * and lookup must build keys this way for them to match.
     */
    private String getUniqueId(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refEvent, String rev) {
        return String.format("%s_%s_%s", refEvent.project, refEvent.refName, rev);
    }

    private Optional<OrcPushNotificationEvent> getRelatedChangeMergeEvent(Repository repository,
                                                                          GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refEvent,
                                                                          String uniqueId, OrcGitPushData.Operation operation) {
        // Only a fast-forward can complete a parked change-merged event; any other action never
        // consults the cache.
        if (OrcGitPushData.Action.FAST_FORWARD != operation.action) {
            LOG.debug("{} is Non-FF operation {}", uniqueId, operation.action);
            return Optional.absent();
        }

        // Direct hit: the update landed exactly on the parked revision. The entry is removed so it
        // is matched only once.
        Optional<OrcPushNotificationEvent> event = Optional.fromNullable(changeMergedCache.getIfPresent(uniqueId));
        if (event.isPresent()) {
            changeMergedCache.invalidate(uniqueId);
            LOG.debug("{} is in short term cache", uniqueId);
            return event;
        }

        // Otherwise the new commit is examined. A single-parent commit returns absent at once,
        // while a merge commit has each parent checked against the cache.
        try (RevWalk revWalk = prepareRevWalk(repository)) {
            RevCommit commit = revWalk.parseCommit(repository.resolve(refEvent.newRev));
            RevCommit[] parents = commit.getParents();
            if (parents.length == 1) {
                return Optional.absent();
            }


            // Parents are checked in the commit's parent order, and the first parked one wins and
            // is removed. A commit with no parents falls through to absent.
            for (RevCommit parent : parents) {
                String parentUniqueId = getUniqueId(refEvent, parent.name());
                event = Optional.fromNullable(changeMergedCache.getIfPresent(parentUniqueId));
                if (event.isPresent()) {
                    changeMergedCache.invalidate(parentUniqueId);
                    LOG.debug("{} is post review commit", parentUniqueId);
                    return event;
                }
            }
        } catch (RevisionSyntaxException | IOException e) {
            LOG.error("Exception was thrown while walk over repo {} was performed", refEvent.project, e);
        }
        return Optional.absent();
    }

    private RevWalk prepareRevWalk(Repository repository) {
        // NONE skips sorting and no bodies are retained; the walkers only count commits and read
        // their names, so messages are never needed.
        RevWalk revWalk = new RevWalk(repository);
        revWalk.sort(RevSort.NONE);
        revWalk.setRetainBody(false);
        return revWalk;
    }

    /**
     * For optimization purpose return the number of commits already collected in the given
     * {@link CommitObjectSpecificationCreator.CommitsToUpdate}.
     *
     * @param operation - operation that is performed. If given operation is one of
     *                  {@link OrcGitPushData.Action#DELETE} or {@link OrcGitPushData.Action#REWIND},
     *                  than omit the size analyse, cause distinct analyse is not applicable for that operation
     * @return number of collected commits as a string, or null when the size is ignored
     */
    private String getDistinctSize(OrcGitPushData.Operation operation,
                                   CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate) {
        // DELETE, REWIND and RETRIEVAL_ERROR yield null, so the builder receives no distinct size.
        if (ignoreSize(operation, commitsToUpdate)) {
            return null;
        }

        // Counts the already collected commits without touching the repository; after a match
        // these are the change-merged event's commits.
        return String.valueOf(commitsToUpdate.commits.size());
    }

    /**
     * Get size using `RevWalk` on repository data against pushed event data.
     * RevWalk does a close walk over all parents.
     */
    private String walkOverParents(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refEvent,
                                   Repository repository, OrcGitPushData.Operation operation,
                                   CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate,
                                   RepoWalker walker) {

        if (ignoreSize(operation, commitsToUpdate)) {
            return null;
        }

        // The walk starts at the event's newRev. With a before revision, commits reachable from it
        // are excluded, so for B..C only the commits new to the ref are counted. Without one, the
        // whole history below newRev is walked.
        try (RevWalk revWalk = prepareRevWalk(repository)) {
            RevCommit start = revWalk.parseCommit(repository.resolve(refEvent.newRev));
            revWalk.markStart(start);

            if (operation.before.isPresent()) {
                revWalk.markUninteresting(revWalk.parseCommit(repository.resolve(operation.before.get())));
            }

            long size = walker.walk(revWalk, refEvent);

            return String.valueOf(size);
        } catch (RevisionSyntaxException | IOException e) {
            // On a resolve or read failure the size is null rather than a partial count.
            LOG.error("Exception was thrown while walk over repo {} was performed", refEvent.project, e);
        }
        return null;
    }

    private boolean ignoreSize(OrcGitPushData.Operation operation,
                               CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate) {
        // The same rule gates both size and distinct size, so the two fields are either both null
        // or both computed.
        return (OrcGitPushData.Action.DELETE.equals(operation.action)
                || OrcGitPushData.Action.REWIND.equals(operation.action)
                || CommitObjectSpecificationCreator.CommitsRetrievalStatus.RETRIEVAL_ERROR.equals(commitsToUpdate.status));
    }

    private List<String> getAssociatedIds(OrcGitPushData.Operation operation, CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate) {
        // Example: with a threshold of 100 and 150 collected commits, the list holds only the
        // head, or is empty if there is no head.
        if (commitsToUpdate.commits.size() > jumboPushThreshold) {
            return getCommitAsList(operation.head);
        }

        // A DELETE has no head, so the old revision is associated instead.
        Optional<String> commit = operation.action.equals(OrcGitPushData.Action.DELETE) ? operation.before : operation.head;
        // toSet drops duplicates while keeping first-seen order, so the extra commit lands last
        // unless it was already among the collected ones.
        return FluentIterable.from(commitsToUpdate.commits)
                .transform(TO_SHA1)
                .append(getCommitAsList(commit))
                .toSet()
                .asList();
    }

    private List<String> getCommitAsList(Optional<String> commit) {
        return commit.isPresent() ? Lists.newArrayList(commit.get()) : Collections.<String>emptyList();
    }

    private String getRemoteId(Repository repository, GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refEvent,
                               OrcGitPushData.Operation operation) {
        // Example for an update: contracted ref name, then _old6, then _new6, then _project.
        // CREATE leaves out the old part and DELETE the new part.
        StringBuilder remoteId = new StringBuilder(GitPushDescriptionProvider.contractRefName(refEvent.refName));

        if (!OrcGitPushData.Action.CREATE.equals(operation.action)) {
            String oldRev = contractRev(repository, refEvent.oldRev);
            remoteId.append('_').append(oldRev);
        }

        if (!OrcGitPushData.Action.DELETE.equals(operation.action)) {
            // Every action other than DELETE must carry a head here, since get() is called on it
            // unconditionally.
            String newRev = contractRev(repository, operation.head.get());
            remoteId.append('_').append(newRev);
        }

        return remoteId.append('_')
                .append(refEvent.project)
                .toString();
    }

    private String contractRev(Repository repository, String rev) {
        try {
            ObjectId objectId = repository.resolve(rev);
            // Abbreviates to six hex digits. If resolving throws IOException, the full revision
            // string is used instead.
            return objectId.abbreviate(6).name();
        } catch (IOException e) {
            return rev;
        }
    }

    /**
     * Receives a RevWalk with its start and uninteresting marks already set, and returns how many
     * commits it counts.
     */
    private interface RepoWalker {
        long walk(RevWalk revWalk, GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event) throws IOException;
    }

}
