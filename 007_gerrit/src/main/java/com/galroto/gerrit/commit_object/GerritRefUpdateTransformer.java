/*
 * Turns each commit of one ref update into an optional commit specification. The constructor
 * settles once which username the commits are attributed to, then binds a
 * GerritRevCommitTransformer to the repository and that user. apply parses each commit through a
 * caller-supplied RevWalk and delegates to that transformer. Parse failures, runtime failures and
 * null results all become Optional.absent, so a bad commit never stops a batch.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.transformers.ShortRefToLongRefProvider;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import javax.annotation.Nullable;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GerritRefUpdateTransformer implements Function<RevCommit, Optional<PrivateApi.CommitSpecification>> {
	
	private static final Logger LOG = LoggerFactory.getLogger(GerritRefUpdateTransformer.class);
	private final GerritRevCommitTransformer commitTransformer;
	/**
	 * Supplied by the caller and reused for every apply call. It is never closed here.
	 */
	private final RevWalk walk;
	
	public interface Factory {
		GerritRefUpdateTransformer create(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refUpdateInfo, Repository repo, RevWalk walk);
	}

	@Inject
	GerritRefUpdateTransformer(
			final GerritRevCommitTransformer.Factory factory, 
			@TeamForgeIntegrationUser final String integrationUser,
			final ShortRefToLongRefProvider refsTransformer,
			@Assisted final GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refUpdateInfo, 
			@Assisted final Repository repo, 
			@Assisted final RevWalk walk) {
		this.walk = walk;
		// Events without a username fall back to the integration user.
		String submitter = refUpdateInfo.username != null ? refUpdateInfo.username : integrationUser;
		// The short ref is expanded first so that the magic-branch and patch-set checks in
		// selectPushUser see the full ref name.
		String refName = refsTransformer.getLongRef(refUpdateInfo.refName);
		String username = GerritCommitInfo.selectPushUser(refName, integrationUser, submitter);
		this.commitTransformer = factory.create(repo, username);
	}
	

	@Override
	public @Nullable Optional<PrivateApi.CommitSpecification> apply(final @Nullable RevCommit input) {
		try {			
			RevCommit commit = null;
			try {
				// Parsing through the shared walk makes sure the commit's headers and message are
				// loaded before the transformer reads them.
				commit = walk.parseCommit(input);
			} catch (IOException e) {
				final String error = String.format("Exception was thrown while commit: %s was parsed", input.getName());
				LOG.error(error, e);				
				// An unreadable commit is logged and skipped rather than propagated.
				return Optional.absent();
			}
			// fromNullable is needed because the transformer returns null when it fails to gather
			// data.
			return Optional.fromNullable(this.commitTransformer.apply(commit));
		} catch (RuntimeException e) {
			final String error = String.format("Runtime Exception was thrown while commit: %s was parsed", input.getName());
			LOG.error(error, e);			
			return Optional.absent();
		}
	}

}
