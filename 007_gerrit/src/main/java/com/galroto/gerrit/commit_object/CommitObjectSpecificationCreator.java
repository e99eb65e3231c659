/*
 * Turns one queued ref-update event into commit specifications and hands them to the commit-object
 * handler. call() opens the event's repository and asks getCommitsToUpdate for the new commits: a
 * walk from newRev, excluding oldRev's history, that stops at the first commit already in the
 * updates cache. A status other than OK goes to the push dispatcher and processing ends there.
 * Otherwise at most jumboPushThreshold commits are transformed, a larger push is collapsed into
 * one specification, and the result is dispatched and then passed to createCommit. Interruption is
 * checked between stages and rethrown, while any other throwable is logged and swallowed.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.Optionals;
import com.galroto.gerrit.StopwatchUtil;
import com.galroto.gerrit.annotations.OrcNotificationsSupported;
import com.galroto.gerrit.annotations.TeamForgeJumboPushThreshold;
import com.galroto.gerrit.config.PushNotificationDispatcher;
import com.galroto.gerrit.predicates.IsMetaRef;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.transformers.CommitToSha1Transformer;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommitObjectSpecificationCreator implements Callable<Void> {
    private static final Logger LOG =
	LoggerFactory.getLogger(CommitObjectSpecificationCreator.class);

    /**
     * Placeholders are the commit count, the oldest and the topmost commit ids cut to 8 characters
     * by %.8s, and the topmost commit's message; %n gives the platform line separator.
     */
    private static final String JUMBO_PUSH_COMMENT =
	"Jumbo push with %s commits%n%.8s..%.8s%n%nTopmost commit's message:%n%s";    

    private static final Function<RevCommit, String> COMMIT_TO_SHA1_TRANSFORMER = new CommitToSha1Transformer();

    /**
     * Only OK leads to transformation and commit creation; every other status ends call() after
     * dispatching.
     */
    public enum CommitsRetrievalStatus {
        INVALID_REF, RETRIEVAL_ERROR, NO_NEW_COMMITS, OK;
    }

    /**
     * For INVALID_REF, RETRIEVAL_ERROR and NO_NEW_COMMITS the list is always empty; for OK it
     * holds the walked commits in walk order, starting from the newRev side.
     */
    public static class CommitsToUpdate {
        public final CommitsRetrievalStatus status;
        public final List<RevCommit> commits;

        private CommitsToUpdate(CommitsRetrievalStatus status, List<RevCommit> commits) {
            this.status = status;
            this.commits = commits;
        }
    }
    
    /**
     * Assisted-inject factory: only the callback is supplied per task, all other constructor
     * arguments come from the injector.
     */
    public interface Factory {
	CommitObjectSpecificationCreator
	create(GerritRevUpdatesCacheHandler.Callback callback);
    }

    private final GitRepositoryManager repositoryManager;
    private final Provider<GerritRepoRefsUpdateCache> updatesRepoCache;
    private final Provider<GerritRepoValidateCache> validationsRepoCache;
    private final GerritRefUpdateTransformer.Factory transformersFactory;
    private final TeamForgeCommitObjectHandler creationHandler;
    private final IsMetaRef isMetaRef;
    private final PushNotificationDispatcher pushDispatcher;
    /**
     * Serves twice: it caps how many commits are transformed, and a push with more commits than
     * this is collapsed into a single jumbo specification.
     */
    private final Integer jumboPushThreshold;
    private final GerritRevUpdatesCacheHandler.Callback callback;

    @Inject
    CommitObjectSpecificationCreator(GitRepositoryManager managerParam,
				     Provider<GerritRepoRefsUpdateCache> updatesRepoCacheParam,
				     Provider<GerritRepoValidateCache>
				     repoValidationsCacheParam,
				     GerritRefUpdateTransformer.Factory
				     transformersFactoryParam,
				     TeamForgeCommitObjectHandler creationHandlerParam,
				     IsMetaRef isMetaRef,
				     @OrcNotificationsSupported PushNotificationDispatcher pushDispatcher,
				     @TeamForgeJumboPushThreshold Integer jumboPushThreshold,
				     @Assisted GerritRevUpdatesCacheHandler.Callback callback) {
        repositoryManager = managerParam;
        updatesRepoCache = updatesRepoCacheParam;
	validationsRepoCache = repoValidationsCacheParam;
	transformersFactory = transformersFactoryParam;
	creationHandler = creationHandlerParam;
	this.isMetaRef = isMetaRef;
        this.pushDispatcher = pushDispatcher;
        this.jumboPushThreshold = jumboPushThreshold;
	this.callback = callback;
    }

    /**
     * A null repository is allowed by try-with-resources and is simply not closed, so the early
     * return below is safe for that statement.
     */
    @Override
    public Void call() throws Exception {
	LOG.info(
                "Processing commit object creation event for the following repository: {}", callback.event.project);
	StopwatchUtil util = StopwatchUtil.start(LOG);

	try (Repository repo = getRepoFromEvent(callback.event)) {

	    if (repo == null) {
                LOG.info("Couldn't obtain repository {} data. Commit was removed from processing queue.",
                        callback.event.project);
                return null;
            }

            // isInterrupted() does not clear the flag, so a cancelled task stops here before any
            // walk is started.
            checkInterrupted();

            CommitsToUpdate commitsToUpdate = getCommitsToUpdate(callback.event, repo);
            // A rejected or empty event is still dispatched so listeners see the outcome, but no
            // commit object is created.
            if (!CommitsRetrievalStatus.OK.equals(commitsToUpdate.status)) {
                LOG.debug(
                        "No commits to update in repo {} with reason {}.", callback.event.project, commitsToUpdate.status.name());
                pushDispatcher.dispatch(callback.event, commitsToUpdate);
                return null;
            }

            ArrayList<PrivateApi.CommitSpecification> tfCommits =
                transformEventsToCommitSpecifications(repo, commitsToUpdate.commits);

            checkInterrupted();

            // Example: with threshold 100 and 150 walked commits, tfCommits holds at most 100
            // specs and is replaced by a single jumbo spec built from the first one.
            if (commitsToUpdate.commits.size() > jumboPushThreshold) {
                //Jumbo push
                tfCommits = modifyToJumboPushCommit(commitsToUpdate.commits, tfCommits, callback.event);
            }

            final TeamForgeCommitObjectHandler.UpdateCommitSpecification tfCommitSpec =
	        new TeamForgeCommitObjectHandler.UpdateCommitSpecification(tfCommits, callback.event.project, false);

            checkInterrupted();

            //Dispatch notification
            pushDispatcher.dispatch(callback.event, commitsToUpdate);
            creationHandler.createCommit(tfCommitSpec);
            return null;
	} catch (InterruptedException e) {
            // propagate interruption signal
            throw e;
	} catch (Throwable e) {
            LOG.error(String.format(
                          "Exception was thrown while TF CO creation attempt was performed: %s in repository: %s. Commit was removed from processing queue.", formatCommit(callback), callback.event.project), e);
	} finally {
            // Runs on every exit path, including the early returns and rethrown interruption.
            logOperationTime("Commit Object creation", callback.event,
                             util);
        }
        return null;
    }

    /**
     * Builds one transformer bound to this event, the repository and a private RevWalk that is
     * closed when the method returns; only the values present in the returned Optionals are
     * collected.
     */
    private ArrayList<PrivateApi.CommitSpecification>
    transformEventsToCommitSpecifications(Repository repo,
                                          List<RevCommit> commits) {
        ArrayList<PrivateApi.CommitSpecification> tfCommits = Lists.newArrayList();
        try (RevWalk rw = new RevWalk(repo)) {
	    final GerritRefUpdateTransformer transformer =
		transformersFactory.create(callback.event, repo, rw);
	    // Returned iterable is lazily transformed which means we
	    // can still perform filtering before actual transformation
	    Iterable<Optional<PrivateApi.CommitSpecification>>
		commitSpecs = Iterables.transform(commits, transformer);

	    // never transform more commits than the jumbo push threshold
	    commitSpecs = Iterables.limit(commitSpecs, jumboPushThreshold);

	    // we finally apply the actual transformation
	    tfCommits = Lists.newArrayList(Optionals.getValues(commitSpecs));
            // The logged count is the number of walked commits, which can exceed the number of
            // specifications after the limit.
            LOG.debug("List of commit objects was obtained with {} commits", commits.size());
        }
        return tfCommits;
    }

    /**
     * Reuses the first spec, the newest commit in walk order, as a template and clears its diff
     * and delta files. Every other walked commit is then dropped from the validate cache and added
     * to the updates cache, so later walks and validations treat it as already processed.
     */
    private ArrayList<PrivateApi.CommitSpecification>
    modifyToJumboPushCommit(List<RevCommit> commits,
                            List<PrivateApi.CommitSpecification> tfCommits,
                            GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event) {
        PrivateApi.CommitSpecification topmostCommit = tfCommits.get(0);
        PrivateApi.CommitSpecification.Builder builder =
            new PrivateApi.CommitSpecification.Builder(topmostCommit);
        builder.setOperation(GerritCommitInfo.getJumboPushOperationString(commits.size()));
        builder.setDiff(null);
        builder.setDeltaFiles(Lists.newLinkedList());
        builder.setComment(formatJumboPushComment(topmostCommit, commits));
        // Iterables.transform is lazy, so each cache call re-applies the SHA-1 transformer to the
        // skipped view rather than sharing one materialized list.
        Iterable<String> commitIds = Iterables.transform(Iterables.skip(commits, 1), COMMIT_TO_SHA1_TRANSFORMER);
        validationsRepoCache.get().invalidateAll(event.project, commitIds);
        updatesRepoCache.get().addAll(event.project, commitIds);
        return Lists.newArrayList(builder.build());
    }

    /**
     * Example: walked commits [C, B, A] give "Jumbo push with 3 commits", then the first 8
     * characters of A and of C joined by "..", then C's message. The older id is the last walked
     * commit, not event.oldRev.
     */
    private String formatJumboPushComment(PrivateApi.CommitSpecification topmostCommit, List<RevCommit> commits) {
        String noOfCommits = String.valueOf(commits.size());
        String oldRevSha1 = commits.get(commits.size() - 1).getName();
        return String.format(JUMBO_PUSH_COMMENT,
                             noOfCommits,
                             oldRevSha1,
                             topmostCommit.commitId,
                             topmostCommit.comment);
    }

    /**
     * Returning null instead of throwing lets call() log and drop the event without going through
     * its generic error path.
     */
    private Repository getRepoFromEvent(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event) {
	try {
            return repositoryManager.openRepository(Project.NameKey.parse(event.project));
	} catch (IOException e) {
            String error = String.format(
                "Exception was thrown while access to repo %s was performed. No TF Commit Object will be created.", event.project);
            LOG.error(error, e);
            return null;
	}
    }

    /**
     * Each exit path logs its own timing before returning, including the early invalid-ref exit
     * and the IOException exit.
     */
    private CommitsToUpdate getCommitsToUpdate(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event, Repository repo) {
	final StopwatchUtil util = StopwatchUtil.start(LOG);
        final List<RevCommit> result = Lists.newArrayList();
        final String operation = "Getting commits to update";

	if (!validRefs(event)) {
	    logOperationTime(operation, event, util);
	    return new CommitsToUpdate(CommitsRetrievalStatus.INVALID_REF, result);
	}

	try (RevWalk rw = prepareWalk(repo)) {
            rw.markStart(rw.parseCommit(repo.resolve(event.newRev)));

            // An all-zero oldRev marks a newly created ref; nothing is marked uninteresting, and
            // the walk covers history until it reaches a cached commit.
            if(!ObjectId.zeroId().getName().equals(event.oldRev)) {
                rw.markUninteresting(rw.parseCommit(
					 repo.resolve(event.oldRev)));
	    }
	    RevCommit c;
	    // The walk stops at the first cached commit rather than skipping it, so commits returned
	    // after it are never collected, even if they are uncached.
	    while ((c = rw.next()) != null &&
		// The loop stops when there are no more commits or
		// when a commit is encountered that was already evaluated
		   !updatesRepoCache.get().contains(event.project,
						    c.getName())) {
		result.add(c);
	    }
        } catch (IOException e) {
            String error = String.format(
           "Exception was thrown when walk over repo was performed for %s repo and starting with commit %s. Empty list is returned.",
	   event.project, event.newRev);
            LOG.error(error, e);
	    logOperationTime(operation, event, util);
            return new CommitsToUpdate(CommitsRetrievalStatus.RETRIEVAL_ERROR, Collections.<RevCommit>emptyList());
	}

        logOperationTime(operation, event, util);
        // An empty result after a successful walk means every reachable new commit was already
        // processed.
        return new CommitsToUpdate(result.isEmpty() ? CommitsRetrievalStatus.NO_NEW_COMMITS : CommitsRetrievalStatus.OK, result);
    }

    private void logOperationTime(String operation,
                                  GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event,
                                  StopwatchUtil util) {
        util.stop(String.format("%s for %s commit for %s ref in %s repo took {}",
                                operation, event.newRev, event.refName,
                                event.project));
    }

    /**
     * NONE sorting lets commits stream without a full pre-sort, and dropping bodies saves memory
     * because only commit names are read from this walk.
     */
    private RevWalk prepareWalk(Repository repo) {
        RevWalk revWalk = new RevWalk(repo);
	revWalk.reset();
	revWalk.sort(RevSort.NONE);
	revWalk.setRetainBody(false);
        return revWalk;
    }

    /**
     * Accepts the event only if newRev is not all zeros (a deletion), the ref is not a meta ref,
     * the event is a change-merged event or newRev was pre-validated, and newRev is not already in
     * the updates cache.
     */
    private boolean validRefs(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event) {
	if(!ObjectId.zeroId().getName().equals(event.newRev) &&
	   !isMetaRef.apply(event.refName) &&
                   // only change merged events or revisions present
	   // in the validate cache are considered
	   (event.isChangeMergedEvent ||
	    validationsRepoCache.get().contains(event.project, event.newRev)) &&
            // we do not need to update tf if given commit is already in
            // commit object update cache
            !updatesRepoCache.get().contains(event.project, event.newRev)) {
            return true;
        }
        LOG.debug("TF CO not considered for the following event with newRev: {} and refName: {}", event.newRev, event.refName);
        return false;
    }

    private void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    // Note: This is only used in logging
    static String formatCommit(GerritRevUpdatesCacheHandler.Callback callback) {
	// Null revisions become empty strings; for example a null newRev with oldRev "x" yields "-x".
	return Strings.nullToEmpty(callback.event.newRev) +
	    "-" +
	    Strings.nullToEmpty(callback.event.oldRev);
    }
}
