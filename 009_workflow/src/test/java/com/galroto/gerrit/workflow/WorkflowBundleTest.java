package com.galroto.gerrit.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galroto.gerrit.testhost.OsgiHost;
import com.galroto.gerrit.testhost.OsgiRunner;
import com.galroto.gerrit.workflow.model.GerritWorkflow;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osgi.framework.FrameworkUtil;

/**
 * What the Define Gerrit Review Rules wizard offers from the bundle, in the OSGi test host: the
 * templates contributed through the template provider extension point, and a workflow file read with
 * validation against the bundle's schema.
 */
@RunWith(OsgiRunner.class)
public class WorkflowBundleTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		OsgiHost.bundle("org.apache.felix.scr").start();
		FrameworkUtil.getBundle(Activator.class).start();
	}

	@Test
	public void templatesComeFromTheExtensionPoint() throws Exception {
		GerritWorkflow[] templates = Activator.getDefault().getWorkflowTemplates();
		assertEquals(2, templates.length);
		assertEquals("Default Submit Policy", templates[0].getName());
		assertEquals(3, templates[0].getSubmitRules().size());
		assertEquals("1+1 = 2 for Code-Review", templates[1].getName());
	}

	@Test
	public void fileIsValidatedAgainstTheBundledSchema() throws Exception {
		File valid = folder.newFile("valid.xml");
		WorkflowXmlHelper.writeToFile(GerritWorkflow.getDefaultWorkflow(), valid, true);
		assertEquals("Default Submit Policy", WorkflowXmlHelper.getWorkflow(valid, true).getName());

		File invalid = folder.newFile("invalid.xml");
		WorkflowXmlHelper.writeToFile(WorkflowXmlHelper.readFile(valid).replace(" displayName=", " title="), invalid);
		try {
			WorkflowXmlHelper.getWorkflow(invalid, true);
			fail("a rule without its display name passed the schema");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("displayName"));
		}
	}
}
