/*
 * Serves how far two branch heads have diverged, from a persistent Guava loading cache keyed by
 * repository name and the two head SHAs. PersistenceModule declares the cache with its size limit
 * and Loader, and GERRIT_VISIBILITY_MODULE registers the same name and types with Gerrit. The
 * constructor then fetches that cache from the initializer. On a miss, getBranchDivergence passes
 * the key to Loader, which finds the merge base with JGit and counts each side's commits since it.
 */
package com.galroto.gerrit.repository.browser.caches;

import com.galroto.gerrit.caches.GerritVisiblePersistentCacheModule;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.galroto.gerrit.caches.RepositoryBrowserCachesInitializer;
import com.galroto.gerrit.repository.browser.Utilities;
import com.galroto.gerrit.repository.browser.model.Branch;
import com.galroto.gerrit.repository.browser.model.BranchDivergence;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.revwalk.filter.RevFilter;

@Singleton
public class BranchDivergenceCache {

	private static final String CACHE_NAME = "branch_divergence";
	private static final String BRANCH_DIVERGENCE_CACHE_SIZE = "branchDivergenceCacheSize";
	/**
	 * Default cache size - 10 * 1024
	 */ 
	private static final long DEFAULT_BRANCH_DIVERGENCE_CACHE_SIZE = 10 * 1024;
	
	public static class PersistenceModule extends PluginCacheInitializer.PluginCacheModule {
		private final long noOfEntries;

		@Inject
		PersistenceModule(@GerritServerConfig Config config) {
			// Read from the repository-browser section under branchDivergenceCacheSize, falling
			// back to 10 * 1024 = 10240 when the server config does not set it.
			this.noOfEntries = config.getLong("repository-browser",
				BRANCH_DIVERGENCE_CACHE_SIZE,
				DEFAULT_BRANCH_DIVERGENCE_CACHE_SIZE);
		}

		@Override
		protected void configure() {
			persist(CACHE_NAME, BranchDivergenceKey.class,
				BranchDivergence.class)
					.maximumWeight(noOfEntries)
					.loader(Loader.class);
		}
	}

	/**
	 * To Make Branch Divergence cache visible to Gerrit Cache Plugin
	 *
	 */
	final static GerritVisiblePersistentCacheModule GERRIT_VISIBILITY_MODULE =
		new GerritVisiblePersistentCacheModule() {
			@Override
			protected void configure() {
				cache(CACHE_NAME, BranchDivergenceKey.class,
						BranchDivergence.class);
			}
		};

	private final LoadingCache<BranchDivergenceKey, BranchDivergence> cache;
	private final BranchDivergenceKey.BranchDivergenceKeyProvider branchDivergencekeyProvider;
	
	@Inject
	BranchDivergenceCache(RepositoryBrowserCachesInitializer cacheInitializer,
		BranchDivergenceKey.BranchDivergenceKeyProvider branchDivergenceKeyProvider) {
		// The cast and lookup depend on the name and key and value types matching those declared
		// in PersistenceModule, where a loader is bound.
		this.cache = (LoadingCache<BranchDivergenceKey, BranchDivergence>) cacheInitializer.getCache(CACHE_NAME,
			BranchDivergenceKey.class, BranchDivergence.class);
		this.branchDivergencekeyProvider = branchDivergenceKeyProvider;
	}

	/**
	 * Get the BranchDivergence for Commits given in baseBranch 
	 * and compareToBranch for a repository from Cache
	 */
	public BranchDivergence getBranchDivergence(String repository,
		Branch baseBranch, Branch compareToBranch) {
		BranchDivergenceKey key = branchDivergencekeyProvider
			.getDivergenceKey(repository, baseBranch, compareToBranch);
		// A key with new SHAs misses and runs Loader.load, and any exception it throws surfaces
		// unchecked.
		return cache.getUnchecked(key);
	}

	static class Loader extends CacheLoader<BranchDivergenceKey, BranchDivergence> {
		private final Utilities utilities;

		@Inject
		Loader(Utilities utilities) {
			this.utilities = utilities;
		}
		
		@Override
		public BranchDivergence load(BranchDivergenceKey key) throws Exception {
			try (Repository repo = utilities.getRepository(key.getRepository())) {
				try (RevWalk walk = new RevWalk(repo)) {
					BranchDivergence branchDivergence = new BranchDivergence();
					
					ObjectId baseObjectId = repo.resolve(key.getBaseId());
					RevCommit baseCommit = walk.parseCommit(baseObjectId);
					ObjectId compareToObjectId = repo.resolve(key.getCompareToId());
					RevCommit compareToCommit = walk.parseCommit(compareToObjectId);
					
					// With the merge-base filter and both commits marked as starts, next() yields
					// their common ancestor.
					walk.setRevFilter(RevFilter.MERGE_BASE);
					walk.markStart(baseCommit);
					walk.markStart(compareToCommit);
					RevCommit mergeBase = walk.next();

					// A started walk must be reset before its filter can change, and leaving
					// MERGE_BASE in place would also restrict the counting walks below.
					walk.reset();
					walk.setRevFilter(RevFilter.ALL);
					
					// Each count is the commits reachable from a head but not from the merge base.
					// If the base gained 3 commits and the other branch 2 since they split, behind
					// is 3 and ahead is 2.
					branchDivergence.setBehind(RevWalkUtils
						.count(walk, baseCommit, mergeBase));
					branchDivergence.setAhead(RevWalkUtils
						.count(walk, compareToCommit, mergeBase));
					
					return branchDivergence;
				}
			}
		}
	}
}
