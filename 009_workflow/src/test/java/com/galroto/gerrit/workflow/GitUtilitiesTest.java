/*
 * Each test starts from a fresh bare repository built in createProject, drives GitUtilities with
 * that repository's local path and reads the results straight back from refs/meta/config through
 * JGit. readConfigFile and lastMessage open the repository anew on every call, so they see the
 * latest pushed commit. The first test deploys two workflows, checks how each is stored and
 * listed, then removes one; the second writes and reads the mappings file.
 */
package com.galroto.gerrit.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.workflow.model.GerritWorkflow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Deploying review rules to and removing them from refs/meta/config, listing the deployed ones,
 * and fetching and pushing the access-right mappings, against a bare repository whose
 * refs/meta/config holds a project.config, as a Gerrit project's does.
 */
public class GitUtilitiesTest {

	/**
	 * Deleted after each test, so every test gets its own remote and work tree.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File remote;

	@Before
	public void createProject() throws Exception {
		remote = folder.newFolder("project.git");
		Git.init().setBare(true).setDirectory(remote).call().close();
		File work = folder.newFolder("work");
		try (Git git = Git.init().setDirectory(work).call()) {
			// A project.config must already exist so the tests can check that writing rules leaves
			// it untouched.
			WorkflowXmlHelper.writeToFile("[access]\n", new File(work, "project.config"));
			git.add().addFilepattern(".").call();
			git.commit().setMessage("Project config").call();
			// Pushing HEAD to refs/meta/config creates that ref in the bare remote; every later
			// read and write goes through this branch.
			git.push().setRemote(remote.getAbsolutePath())
					.setRefSpecs(new RefSpec("HEAD:refs/meta/config")).call();
		}
	}

	private String readConfigFile(String name) throws Exception {
		try (Git git = Git.open(remote); RevWalk walk = new RevWalk(git.getRepository())) {
			Repository repository = git.getRepository();
			RevCommit commit = walk.parseCommit(repository.resolve("refs/meta/config"));
			// Null when the path is not in the commit's tree, which callers use to show that a
			// file was removed or never written.
			TreeWalk treeWalk = TreeWalk.forPath(repository, name, commit.getTree());
			if (treeWalk == null) {
				return null;
			}
			ObjectId blob = treeWalk.getObjectId(0);
			return new String(repository.open(blob).getBytes(), StandardCharsets.UTF_8);
		}
	}

	private String lastMessage() throws Exception {
		try (Git git = Git.open(remote); RevWalk walk = new RevWalk(git.getRepository())) {
			return walk.parseCommit(git.getRepository().resolve("refs/meta/config")).getFullMessage();
		}
	}

	@Test
	public void deployListAndRemoveReviewRules() throws Exception {
		GerritWorkflow workflow = WorkflowXmlHelper.getWorkflow(WorkflowXmlHelperTest.FULL, false);
		// Naming the workflow GitUtilities.RULES stores it as the rules file, which the assertion
		// on its start shows is written as Prolog rather than XML.
		workflow.setRepositoryFileName(GitUtilities.RULES);
		workflow.setOriginalRepositoryFileName(GitUtilities.RULES);
		assertTrue(GitUtilities.writeConfigFile(remote.getAbsolutePath(), "[artf1001] Review rules", workflow, "u", "p"));
		// A second workflow under another name is kept as XML beside the rules file.
		GerritWorkflow second = GerritWorkflow.getDefaultWorkflow();
		second.setRepositoryFileName("policy.xml");
		second.setOriginalRepositoryFileName("policy.xml");
		assertTrue(GitUtilities.writeConfigFile(remote.getAbsolutePath(), "Policy", second, "u", "p"));

		String rulesPl = readConfigFile(GitUtilities.RULES);
		assertTrue(rulesPl, rulesPl.startsWith("submit_rule(Z):-cn:workflow('"));
		// The earlier project.config survives both commits unchanged.
		assertEquals("[access]\n", readConfigFile("project.config"));
		assertTrue(readConfigFile("policy.xml").contains("name=\"Default Submit Policy\""));

		List<GerritWorkflow> deployed = GitUtilities.getConfigWorkflows(remote.getAbsolutePath(), "u", "p");
		// The rules file is listed first, named All and marked as a rules.pl workflow, and it
		// reads back to the same XML as the workflow that was deployed.
		assertEquals(2, deployed.size());
		assertEquals("All", deployed.get(0).getName());
		assertTrue(deployed.get(0).isRulesPlWorkflow());
		assertEquals(WorkflowXmlHelperTest.write(workflow), WorkflowXmlHelperTest.write(deployed.get(0)));
		assertEquals("policy.xml", deployed.get(1).getRepositoryFileName());

		// The given commit message is used verbatim for the removing commit, and only policy.xml
		// is listed afterwards.
		assertTrue(GitUtilities.removeConfigFile(remote.getAbsolutePath(), "Remove rules", deployed.get(0), "u", "p"));
		assertNull(readConfigFile(GitUtilities.RULES));
		assertEquals("Remove rules", lastMessage());
		assertEquals(1, GitUtilities.getConfigWorkflows(remote.getAbsolutePath(), "u", "p").size());
	}

	@Test
	public void mappingsArePushedAndFetched() throws Exception {
		// Null before any mappings file exists, not an error.
		assertNull(GitUtilities.getGerritMappingsFileXml(remote.getAbsolutePath(), "u", "p"));
		String xml = "<TeamForgeGerritMapping version=\"8.0\"/>";
		// The XML is stored and fetched unchanged as text.
		assertTrue(GitUtilities.writeMappingsFile(remote.getAbsolutePath(), "Mappings", xml, "u", "p"));
		assertEquals(xml, readConfigFile(GitUtilities.TEAMFORGE_GERRIT_MAPPINGS));
		assertEquals(xml, GitUtilities.getGerritMappingsFileXml(remote.getAbsolutePath(), "u", "p"));
		// the mappings file is no review rules file
		assertEquals(0, GitUtilities.getConfigWorkflows(remote.getAbsolutePath(), "u", "p").size());
	}
}
