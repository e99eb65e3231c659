/*
 * Runs under the OSGi test runner, and the bundle is started once before any test so that
 * Activator.getDefault() is set. The template test reads what the activator collected. The wizard
 * test builds a bare Git repository that holds a written policy, hangs it in a hand-made site
 * tree, and drives the repository page through its real SWT widgets. The schema test writes and
 * reads workflow files with validation on. Widgets are reached by type and position in the page's
 * control tree through find and collect, and select fires the selection events that programmatic
 * changes do not send.
 */
package com.galroto.gerrit.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.GerritRepositorySite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.RepositoriesSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.gerrit.GerritSite;
import com.galroto.gerrit.testhost.OsgiHost;
import com.galroto.gerrit.testhost.OsgiRunner;
import com.galroto.gerrit.workflow.model.GerritWorkflow;
import com.galroto.gerrit.workflow.wizards.GerritWorkflowWizard;
import com.galroto.gerrit.workflow.wizards.GerritWorkflowWizardRepositoryPage;
import com.galroto.teamforge.api.scm.RepositoryDO;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osgi.framework.FrameworkUtil;

/**
 * What the Define Gerrit Review Rules wizard offers from the bundle, in the OSGi test host: the
 * templates contributed through the template provider extension point, the rules deployed to a
 * repository, and a workflow file read with validation against the bundle's schema.
 */
@RunWith(OsgiRunner.class)
public class WorkflowBundleTest {

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards, so files from one test
	 * never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Felix SCR, the declarative services runtime, is started before the workflow bundle so that
	 * declarative services are there when the bundle activates; JUnit runs this once for the
	 * class.
	 */
	@BeforeClass
	public static void start() throws Exception {
		OsgiHost.bundle("org.apache.felix.scr").start();
		FrameworkUtil.getBundle(Activator.class).start();
	}

	@Test
	public void templatesComeFromTheExtensionPoint() throws Exception {
		// The indexes follow the order the activator returns; another contributed template changes
		// the count of 2 and can shift which template sits at 0 and 1.
		GerritWorkflow[] templates = Activator.getDefault().getWorkflowTemplates();
		assertEquals(2, templates.length);
		assertEquals("Default Submit Policy", templates[0].getName());
		assertEquals(3, templates[0].getSubmitRules().size());
		assertEquals("1+1 = 2 for Code-Review", templates[1].getName());
	}

	@Test
	public void repositoryPageIsCompleteOnlyWithTheRulesOfItsInputs() throws Exception {
		File rules = folder.newFolder("rules.git");
		// The bare repository is the one the policy is written to; the working repository only
		// pushes a commit into it as refs/meta/config, so that branch exists before
		// writeConfigFile runs.
		Git.init().setBare(true).setDirectory(rules).call().close();
		try (Git git = Git.init().setDirectory(folder.newFolder("work")).call()) {
			git.commit().setMessage("Project config").call();
			git.push().setRemote(rules.getAbsolutePath()).setRefSpecs(new RefSpec("HEAD:refs/meta/config")).call();
		}
		GerritWorkflow policy = GerritWorkflow.getDefaultWorkflow();
		policy.setRepositoryFileName("policy.xml");
		// writeConfigFile reports success by its boolean, so a failed write stops the test here
		// rather than showing up later as an incomplete page.
		assertTrue(GitUtilities.writeConfigFile(rules.getAbsolutePath(), "Policy", policy, "u", "p"));
		// rules over SSH; over HTTPS the rules cannot be read
		final GerritRepositorySite[] repositories = { new GerritRepositorySite("http://127.0.0.1:1",
				new RepositoryDO(null) {
					@Override
					public String getId() {
						return "reps2001";
					}
				}, rules.getAbsolutePath(), new File(folder.getRoot(), "missing.git").getAbsolutePath(),
				"admin@example.com", "rules") };
		// The tree is site, then project, then a source-code node whose only child is the one
		// repository, with the Gerrit node under the project; the overridden getChildSites return
		// fixed children instead of fetching them.
		ProjectSite project = new ProjectSite("proj2001", "Demo", "projects.demo") {
			@Override
			protected IGalroToSite[] getChildSites() {
				RepositoriesSite sourceCode = new RepositoriesSite() {
					@Override
					protected IGalroToSite[] getChildSites() {
						return repositories;
					}
				};
				// Each node gets its parent set, so walking up from the repository reaches the
				// project and the site above it.
				sourceCode.setParent(this);
				return new IGalroToSite[] { sourceCode };
			}
		};
		project.setParent(new SourceForgeSite("site", "http://127.0.0.1:1", "admin", "secret", 30, null));
		GerritSite gerritSite = new GerritSite();
		gerritSite.setParent(project);
		Shell shell = new Shell(Display.getDefault());
		GerritWorkflowWizard wizard = new GerritWorkflowWizard(gerritSite, null);
		WizardDialog dialog = new WizardDialog(shell, wizard);
		// create builds the wizard's page controls without opening the dialog, so getControl below
		// is not null.
		dialog.create();
		try {
			GerritWorkflowWizardRepositoryPage page = wizard.getRepositoryPage();
			// The dialog never opens, so the page is shown by hand, and whatever the page does on
			// becoming visible happens at this call.
			page.setVisible(true);
			Control control = page.getControl();
			// the sole repository is chosen; SSH, then HTTPS
			select(find(control, Button.class, 0), find(control, Button.class, 1));
			assertTrue(page.isPageComplete());
			assertEquals("Default Submit Policy", page.getSelectedWorkflow().getName());
			// The HTTPS path is missing.git, which the test never creates.
			select(find(control, Button.class, 1), find(control, Button.class, 0));
			assertFalse(page.isPageComplete());

			// Going back to SSH completes the page again, so completeness is worked out anew on
			// each change of protocol, not kept from the first read.
			select(find(control, Button.class, 0), find(control, Button.class, 1));
			assertTrue(page.isPageComplete());
			// the rules were read as admin
			find(control, Text.class, 2).setText("other");
			// Editing the third text field after the read leaves the page incomplete and without a
			// workflow, so a workflow read with other inputs is not kept.
			assertFalse(page.isPageComplete());
			assertNull(page.getSelectedWorkflow());
		} finally {
			// The dialog and shell are closed even when an assertion fails, so no widgets stay
			// open for the next test.
			dialog.close();
			shell.dispose();
		}
	}

	/** Picks one of the two protocol radio buttons. */
	private static void select(Button picked, Button other) {
		// An SWT radio button set from code clears no sibling, so the other button is cleared
		// first, or both would read as selected.
		other.setSelection(false);
		picked.setSelection(true);
		// setSelection sends no Selection event, so the event is fired by hand and the page's
		// listeners react as they would to a click.
		picked.notifyListeners(SWT.Selection, new Event());
	}

	/** The control of the type that comes at the index among those below control, in order. */
	private static <T extends Control> T find(Control control, Class<T> type, int index) {
		java.util.List<T> found = new ArrayList<T>();
		collect(control, type, found);
		// Throws IndexOutOfBoundsException when fewer controls of the type exist; the index also
		// counts the root control when it matches.
		return found.get(index);
	}

	/**
	 * Depth first, each parent before its children and children in getChildren order: a composite
	 * holding button A and then a composite with button B yields A at 0 and B at 1.
	 */
	private static <T extends Control> void collect(Control control, Class<T> type, java.util.List<T> found) {
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, type, found);
			}
		}
	}

	@Test
	public void fileIsValidatedAgainstTheBundledSchema() throws Exception {
		File valid = folder.newFile("valid.xml");
		// The default workflow is written and read back with validation on, so the bundle's schema
		// accepts what the writer produces.
		WorkflowXmlHelper.writeToFile(GerritWorkflow.getDefaultWorkflow(), valid, true);
		assertEquals("Default Submit Policy", WorkflowXmlHelper.getWorkflow(valid, true).getName());

		File invalid = folder.newFile("invalid.xml");
		// Renaming the attribute in the file text makes a rule without displayName while the rest
		// of the file stays as written.
		WorkflowXmlHelper.writeToFile(WorkflowXmlHelper.readFile(valid).replace(" displayName=", " title="), invalid);
		try {
			WorkflowXmlHelper.getWorkflow(invalid, true);
			fail("a rule without its display name passed the schema");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("displayName"));
		}
	}
}
