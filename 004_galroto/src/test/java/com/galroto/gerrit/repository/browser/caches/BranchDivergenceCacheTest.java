/*
 * Verifies that BranchDivergenceCache.Loader counts the commits ahead and behind between two ids,
 * measured from their merge base. The test builds a small history through an in-memory repository
 * manager and hands that manager to Utilities via UtilitiesFactory. It then loads a key naming the
 * repository and both commit ids. A second load compares a commit with itself.
 */
package com.galroto.gerrit.repository.browser.caches;

import static org.junit.Assert.assertEquals;

import com.galroto.gerrit.repository.browser.UtilitiesFactory;
import com.galroto.gerrit.repository.browser.model.BranchDivergence;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.testutil.InMemoryRepositoryManager;
import com.google.gwtorm.client.KeyUtil;
import com.google.gwtorm.server.StandardKeyEncoder;

import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.junit.TestRepository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.BeforeClass;
import org.junit.Test;

public class BranchDivergenceCacheTest {

    /**
     * Installs the key encoder that KeyUtil uses, before any project name key is built.
     */
    @BeforeClass
    public static void keyEncoder() {
        KeyUtil.setEncoderImpl(new StandardKeyEncoder());
    }

    @Test
    public void aheadAndBehindCountFromTheMergeBase() throws Exception {
        InMemoryRepositoryManager repos = new InMemoryRepositoryManager();
        InMemoryRepository repo = repos.createRepository(new Project.NameKey("demo"));
        TestRepository<InMemoryRepository> git = new TestRepository<>(repo);
        RevCommit base = git.commit().create();
        // master is two commits past base and feature is one commit past it, so base is their
        // merge base.
        RevCommit master = git.commit().parent(git.commit().parent(base).create()).create();
        RevCommit feature = git.commit().parent(base).create();

        BranchDivergenceKey key = new BranchDivergenceKey();
        // The key names the repository with a ".git" suffix, although the project was created as
        // "demo", and the load still finds it.
        key.setRepository("demo.git");
        key.setBaseId(master.name());
        key.setCompareToId(feature.name());
        BranchDivergence divergence =
                new BranchDivergenceCache.Loader(UtilitiesFactory.create(repos)).load(key);
        // With master as base and feature as compareTo, feature's single commit counts as ahead
        // and master's two commits past base count as behind.
        assertEquals(1, divergence.getAhead());
        assertEquals(2, divergence.getBehind());

        key.setCompareToId(master.name());
        divergence = new BranchDivergenceCache.Loader(UtilitiesFactory.create(repos)).load(key);
        // Identical ids share every commit, so both counts are zero.
        assertEquals(0, divergence.getAhead());
        assertEquals(0, divergence.getBehind());
    }
}
