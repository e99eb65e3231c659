/*
 * Edits Gerrit access right mappings XML in a single structured XML text page inside a form
 * editor, tracking dirtiness in its own flag that a document listener sets. Saving first validates
 * the text against a schema bundled in the plug-in. It then checks RepoCategory names for
 * duplicates and for the four standard categories. If the text is valid, a save wizard runs. When
 * the input has no file afterwards the XML is pushed to a Git repository; otherwise it is written
 * to that local file. getDocument depends on addPages having created the XML page.
 */
package com.galroto.gerrit.workflow.editors;

import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.Activator;
import com.galroto.gerrit.workflow.GitUtilities;
import com.galroto.gerrit.workflow.WorkflowXmlHelper;
import com.galroto.gerrit.workflow.wizards.GerritMappingsSaveWizard;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.part.MultiPageEditorSite;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.xml.core.internal.provisional.contenttype.ContentTypeIdForXML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("restriction")
public class AccessRightMappingsEditor extends FormEditor implements ISaveablePart2 {
	
	/**
	 * The only page; addPages overrides its isDirty so that it reports xmlDirty.
	 */
	private StructuredTextEditor xmlPage;
	/**
	 * Set by any document change and cleared only after a successful save; both isDirty methods
	 * return it.
	 */
	private boolean xmlDirty = false;
	private String commitMessage;
	/**
	 * Kept in a field so the Runnable passed to syncExec at the end of doSave can read it.
	 */
	private String savedMessage;
	
	public final static String XMLNS_XSD_VALUE = "http://www.w3.org/2001/XMLSchema";
	public final static String SCHEMA_FILE = "/schema/TeamForgeGerritMappings-8.0.0.xsd"; 
	public static final String ID = "com.galroto.gerrit.workflow.editors.AccessRightMappingsEditor";
	
	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		super.init(site, input);
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		setTitleImage(Activator.getDefault().getImage("gerrit.png"));
	}
	
	@Override
	protected IEditorSite createSite(IEditorPart page) {
		IEditorSite site = null;
		// The XML page gets a site whose id is the XML content type id plus ".source", in place of
		// the default multi-page site; any other page keeps the inherited site.
		if (page == xmlPage) {
			site = new MultiPageEditorSite(this, page) {
				public String getId() {
					return ContentTypeIdForXML.ContentTypeID_XML + ".source";
				}
			};
		} else {
			site = super.createSite(page);
		}
		return site;
	}
	
	@Override
	protected void createPages () {
		super.createPages();
		
		if (this.getPageCount() == 1 && this.getContainer() instanceof CTabFolder) {
			// Hide the tab to simulate a single page without tabs.
			((CTabFolder)this.getContainer()).setTabHeight(0);
		}
	}
	
	public int promptToSaveOnClose() {
		String [] buttons = {"&No", "&Cancel", "&Yes"};
		MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(), "Save Gerrit Access Right Mappings", null, 
				"Gerrit access right mappings have been modified.  Save changes?", MessageDialog.QUESTION, buttons, 2);
		// Button indices follow the array order, and index 2 (Yes) is the default. Any other
		// return value, such as from closing the dialog without a button, maps to DEFAULT.
		switch (dialog.open()) {
		case 0: 
			return ISaveablePart2.NO;
		case 1: 
			return ISaveablePart2.CANCEL;
		case 2: 
			return ISaveablePart2.YES;
		default: 
			return ISaveablePart2.DEFAULT;
		}
	}

	
	protected void addPages() {
		try {
			xmlPage = new StructuredTextEditor() {
				public boolean isDirty() {
					return xmlDirty;
				}
			};
			addPage(xmlPage, getEditorInput());
			xmlPage.setEditorPart(this);
			// getDocument works only after addPage has given xmlPage its input, so the listener is
			// attached afterwards. Any edit, including one that restores the saved text, marks the
			// editor dirty.
			getDocument().addDocumentListener(new IDocumentListener() {
				public void documentAboutToBeChanged(DocumentEvent event) {}
				public void documentChanged(DocumentEvent event) {
					xmlDirty = true;
					setDirty();
				}
			});
		} catch (Exception e) {
			// Errors here are reported through the shared handler rather than thrown to the
			// workbench.
			com.galroto.desktop.Activator.handleError(e);
		}
	}
	
	public void doSave(IProgressMonitor monitor) {
		monitor.subTask("");
		
		try {
			// Validation failures show an error, cancel the monitor and return.
			// Exceptions while loading the schema go to handleSaveError, which does cancel it.
			Exception validationException = validateDocument();
			if (validationException != null) {
				MessageDialog.openError(Display.getDefault().getActiveShell(), "Save Gerrit Access Right Mappings", 
						"Access right mappings have validation errors:\n\n" + validationException.getMessage());
				monitor.setCanceled(true);
				return;
			}
		} catch (Exception e) {
			handleSaveError(monitor, e);
			return;
		}
		
		((WorkflowEditorInput)this.getEditorInput()).setFile(null); 
		GerritMappingsSaveWizard wizard = new GerritMappingsSaveWizard((WorkflowEditorInput)this.getEditorInput());    	
		WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
		if (wizardDialog.open() != Window.OK) {
			monitor.setCanceled(true);
		} else {
			monitor.subTask("Saving Gerrit access right mappings...");
			
			// get the commit message from wizard
			this.commitMessage = wizard.getCommitMessage();
			
			File file = ((WorkflowEditorInput)this.getEditorInput()).getFile();
			
			// no local file chosen: push the mappings to the Git repository
			if (file == null) {
				try {
					// A false result cancels the monitor without showing a message here, and the
					// editor stays dirty.
					if (!GitUtilities.writeMappingsFile(((WorkflowEditorInput)this.getEditorInput()).getUrl(), 
							this.commitMessage, this.getDocument().get(), ((WorkflowEditorInput)this.getEditorInput()).getUser(), 
							((WorkflowEditorInput)this.getEditorInput()).getPassword())) {
						monitor.setCanceled(true);
						return;
					}
					this.savedMessage = "Gerrit access right mappings pushed to " + ((WorkflowEditorInput)this.getEditorInput()).getUrl(); 
				} catch (Exception e) {
					handleSaveError(monitor, e);
					return;
				}				
			} else {
				try {
					saveToFile(file);
					this.savedMessage = "Gerrit access right mappings saved to " + file.getAbsolutePath();
				} catch (Exception e) {
					handleSaveError(monitor, e);
					return;
				}
			}
			
			// Reset only after a successful push or file write, so every failed path above returns
			// with the editor still dirty.
			this.xmlDirty = false;
			this.setDirty();
			// Refreshes the tab title from the input, which was handed to the wizard.
			this.setPartName(this.getEditorInput().getName());
			this.xmlPage.doSave(monitor);
						
			monitor.subTask("");
			
            // syncExec runs the information dialog on the UI thread and waits until it is closed.
            Display.getDefault().syncExec(new Runnable() { 
                @Override
                public void run() {
                	MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Save Gerrit Access Right Mappings", savedMessage);
                }			
            });				
		}
	}
	
	/**
	 * Content problems are returned, not thrown: either the schema validation error or a new
	 * Exception for duplicate or missing categories. A null result means the text is valid. Thrown
	 * exceptions come from locating or loading the bundled schema, and doSave reports them through
	 * handleSaveError.
	 */
	public Exception validateDocument() throws SAXException, IOException, 
	URISyntaxException, ParserConfigurationException {
		
		Exception exception = null;		
		String mappingsString = getDocument().get();		
		StreamSource streamSource = new StreamSource(new StringReader(mappingsString));
		SchemaFactory factory = 
				SchemaFactory.newInstance(XMLNS_XSD_VALUE);
		// Resolves the XSD entry from the plug-in bundle to a local file URL so SchemaFactory can
		// read it as a File.
		File schemaFile = new File(FileLocator.toFileURL(Platform.getBundle("com.galroto.gerrit.workflow").getEntry(SCHEMA_FILE)).toURI());
		Schema schema = factory.newSchema(new StreamSource(schemaFile));
		Validator validator = schema.newValidator();
		try {
			validator.validate(streamSource);
		} catch (Exception e) {
			exception = e;
		}
		
		// Category checks run only on schema-valid text, so a schema error takes precedence over
		// any category message.
		if (exception == null) {
			// check for duplicate categories and missing standard categories (default, optional_review, custom, mandatory_review)
			boolean defaultFound = false;
			boolean optional_reviewFound = false;
			boolean customFound = false;
			boolean mandatory_reviewFound = false;
			boolean duplicates = false;
			// If parsing fails here, the exception is swallowed and all flags stay false, so the
			// result is the missing-categories message.
			try {
				Document document = createDocument(getDocument().get());
				NodeList categoryElements = document.getElementsByTagName("RepoCategory");
				if (categoryElements != null) {
					List<String> categories = new ArrayList<String>();					
					for (int i = 0; i < categoryElements.getLength(); i++) {
						Element categoryElement = (Element)categoryElements.item(i);
						String name = categoryElement.getAttribute("name");
						if (name != null) {
							// Example: the names default, custom, custom, optional_review,
							// mandatory_review set duplicates on the second custom. Duplicates are
							// reported ahead of the missing-category check below.
							if (categories.contains(name)) {
								duplicates = true;
							}
							categories.add(name);
							
							if (name.equals("default")) {
								defaultFound = true;
							} else if (name.equals("optional_review")) {
								optional_reviewFound = true;
							}
							if (name.equals("custom")) {
								customFound = true;
							}
							if (name.equals("mandatory_review")) {
								mandatory_reviewFound = true;
							}
						}						
					}
				}					
			} catch (Exception e) {
			}
			if (duplicates) {
				exception = new Exception("Duplicate categories found.");
			} else if (!defaultFound || !optional_reviewFound || !customFound || !mandatory_reviewFound) {
				exception = new Exception("One or more of the standard categories (default, optional_review, custom, mandatory_review) is missing.");
			}
		}
		return exception;		
	}

	/**
	 * Parses a string into a DOM with external general and parameter entities, XInclude and
	 * entity-reference expansion turned off. Malformed input surfaces as SAXException.
	 */
	public static Document createDocument(String xmlString) 
			throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builderFactory.setXIncludeAware(false);
		builderFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		InputSource inStream = new InputSource();
		inStream.setCharacterStream(new StringReader(xmlString));		
		Document doc = builder.parse(inStream);
		return doc;
	}
	
	@Override
	public boolean isDirty() {
		return xmlDirty;
	}

	@Override
	public void doSaveAs() {
		// save as is not supported
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	private void saveToFile(File file) throws Exception {	
		WorkflowXmlHelper.writeToFile(getDocument().get(), file);
		// Stores the absolute path in this plug-in's dialog settings under the
		// GerritMappingsSaveWizardMainPage.previousFile key.
		com.galroto.gerrit.workflow.Activator.getDefault().getDialogSettings().put(
				"GerritMappingsSaveWizardMainPage.previousFile", 
					file.getAbsolutePath());
	}
	
	/**
	 * Logs the exception through the shared handler, shows its message, and cancels a non-null
	 * monitor so the save counts as not done.
	 */
	private void handleSaveError(IProgressMonitor monitor, Exception e) {
		com.galroto.desktop.Activator.handleError(e);
		MessageDialog.openError(Display.getDefault().getActiveShell(), "Save Gerrit Access Right Mappings", 
				"An unexpected error occurred while trying to save Gerrit access right mappings.\n\n" +
						e.getMessage() +
						"\n\nSee error log for more details.");
		if (monitor != null) {
			monitor.setCanceled(true);
		}
	}
	
	/**
	 * Fires PROP_DIRTY so the workbench reads isDirty again; call it after every change to
	 * xmlDirty.
	 */
	public void setDirty() {
		this.firePropertyChange(IEditorPart.PROP_DIRTY);
	}
	
	
	/**
	 * Fetches the document from the XML page's provider for the current input. xmlPage must
	 * already exist, which means addPages has run.
	 */
	private IDocument getDocument() {
		IDocumentProvider provider = xmlPage.getDocumentProvider();
		return provider.getDocument(getEditorInput());		
	}
}
