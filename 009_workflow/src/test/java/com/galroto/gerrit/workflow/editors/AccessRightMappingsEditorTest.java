/*
 * validate checks a mappings text through AccessRightMappingsEditor.validateDocument without
 * opening any editor. It puts a StructuredTextEditor into the private xmlPage field by reflection,
 * and that editor's document provider is a proxy that hands back a Document holding the text. The
 * example is read once from the file named by the mappings.example system property. Each case
 * edits that text by plain replacement, so if the replaced text is missing, the document stays
 * valid and the test fails on a null exception.
 */
package com.galroto.gerrit.workflow.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.testhost.OsgiHost;
import com.galroto.gerrit.testhost.OsgiRunner;
import com.galroto.gerrit.workflow.WorkflowXmlHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.eclipse.jface.text.Document;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.FrameworkUtil;

/**
 * The mappings editor's check before a save, in the OSGi test host (the schema is read from the
 * bundle): the shipped schema, then the category rules (no duplicate, the four standard ones).
 */
@RunWith(OsgiRunner.class)
public class AccessRightMappingsEditorTest {

	private static String mappings;

	@BeforeClass
	public static void read() throws Exception {
		// the workspace and WST's model manager need the content type service, a declarative service
		OsgiHost.bundle("org.apache.felix.scr").start();
		FrameworkUtil.getBundle(AccessRightMappingsEditor.class).start();
		// The mappings.example property has to be set for the test run; new File(null) throws
		// NullPointerException.
		mappings = WorkflowXmlHelper.readFile(new File(System.getProperty("mappings.example")));
	}

	private static Exception validate(String xml) throws Exception {
		final Document document = new Document(xml);
		final IDocumentProvider provider = (IDocumentProvider) Proxy.newProxyInstance(
				AccessRightMappingsEditorTest.class.getClassLoader(), new Class<?>[] { IDocumentProvider.class },
				(proxy, method, args) -> method.getName().equals("getDocument") ? document : null);
		AccessRightMappingsEditor editor = new AccessRightMappingsEditor();
		// The field is reached by name, so renaming it breaks this at run time with
		// NoSuchFieldException, not at compile time.
		Field xmlPage = AccessRightMappingsEditor.class.getDeclaredField("xmlPage");
		xmlPage.setAccessible(true);
		xmlPage.set(editor, new StructuredTextEditor() {
			@Override
			public IDocumentProvider getDocumentProvider() {
				return provider;
			}
		});
		// Problems come back as the returned Exception; null means the text passed.
		return editor.validateDocument();
	}

	@Test
	public void schemaAndCategoryRules() throws Exception {
		assertNull(validate(mappings));
		// Renaming custom leaves one of the standard categories out.
		Exception missing = validate(mappings.replace("name=\"custom\"", "name=\"customized\""));
		assertTrue(missing.getMessage(), missing.getMessage().contains("standard categories"));
		// Renaming custom to default makes two categories named default.
		Exception duplicate = validate(mappings.replace("name=\"custom\"", "name=\"default\""));
		assertEquals("Duplicate categories found.", duplicate.getMessage());
		// ScmOwner is not in the schema, so the schema check fails and names the element.
		Exception schema = validate(mappings.replace("<ScmAdmin>", "<ScmOwner>").replace("</ScmAdmin>", "</ScmOwner>"));
		assertTrue(schema.getMessage(), schema.getMessage().contains("ScmOwner"));
	}
}
