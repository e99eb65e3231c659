/*
 * Multi-page form editor for one Gerrit review-rule workflow. A description page, a submit-rules
 * page and an XML source page all show the same GerritWorkflow, which is shared with the editor
 * input. Page switches keep the views in step: leaving the source page parses its text into the
 * model, and entering it regenerates the text from the model. A parse error keeps the user on the
 * source page. Saving writes a local file or pushes through GitUtilities with a commit message
 * from a save wizard, and the saved, canceled and xmlDirty flags carry results between these
 * calls.
 */
package com.galroto.gerrit.workflow.editors;

import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.Activator;
import com.galroto.ee.GerritRepositorySite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.gerrit.GerritSite;
import com.galroto.gerrit.workflow.GitUtilities;
import com.galroto.gerrit.workflow.WorkflowXmlHelper;
import com.galroto.gerrit.workflow.dialogs.RemoveWorkflowDialog;
import com.galroto.gerrit.workflow.model.GerritWorkflow;
import com.galroto.gerrit.workflow.wizards.GerritWorkflowRuleTestWizard;
import com.galroto.gerrit.workflow.wizards.GerritWorkflowSaveWizard;
import com.galroto.teamforge.api.scm.RepositoryDO;

import java.io.File;
import java.rmi.RemoteException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.part.MultiPageEditorSite;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.xml.core.internal.provisional.contenttype.ContentTypeIdForXML;
import org.w3c.dom.Document;

public class WorkflowEditor extends FormEditor implements ISaveablePart2 {

	
	/**
	 * Current model. updateModelFromSource replaces it and also stores the new instance in the
	 * editor input, so the pages and the input keep pointing at the same object.
	 */
	private GerritWorkflow workflow;
	private WorkflowDescriptionEditorPage descriptionPage;
	private WorkflowSubmitRulesEditorPage submitRulesPage;
	
	private StructuredTextEditor xmlPage;
	/**
	 * Index of the source page, compared with the active or target page index to tell which view
	 * is showing.
	 */
	private int xmlIndex;
	/**
	 * True while the XML text holds edits not yet synced with the model; the source page reports
	 * this as its own dirty state.
	 */
	private boolean xmlDirty = false;
	/**
	 * Set after a successful save; isSaved reports it only for inputs with neither a file nor a
	 * repository workflow.
	 */
	private boolean saved;
	/**
	 * Outcome of the last saveWorkflow run; doSave reads it after calling doSaveAs to decide
	 * whether to cancel the monitor.
	 */
	private boolean canceled;
	/**
	 * Whether the source page was showing before the current switch, so pageChange knows to parse
	 * its text when leaving it.
	 */
	private boolean xmlPageActive = false;
	/**
	 * Commit message from the last completed save wizard. Until it is set, doSave routes a
	 * repository workflow through the wizard instead of pushing directly.
	 */
	private String commitMessage;
	private String originalFilePath;
	/**
	 * Last parse failure of the source text. While it is non-null, pageChange refuses to leave the
	 * source page; any edit to the document clears it so parsing can be retried.
	 */
	private Exception xmlException;
	/**
	 * Holds a failure from the Runnable in removeFromGerrit, because the anonymous class cannot
	 * throw it out to the caller.
	 */
	private Exception exception;
	/**
	 * Confirmation text shown at the end of saveWorkflow, set by the file branch or the push
	 * branch.
	 */
	private String savedMessage;
	
	public static final String ID = "com.galroto.gerrit.editors.WorkflowEditor"; //$NON-NLS-1$
	
 @Override
 public void init(IEditorSite site, IEditorInput input)
	   throws PartInitException {
	 super.init(site, input);
	 setSite(site);
	 setInput(input);
	 setPartName(input.getName());
	 WorkflowEditorInput editorInput = (WorkflowEditorInput) getEditorInput();
	 workflow = editorInput.getWorkflow();
	setTitleImage(Activator.getDefault().getImage("gerrit.png")); //$NON-NLS-1$
	 saved = false;
	 // Remembers where the input was loaded from, so saveWorkflow asks before overwriting only
	 // when the target is a different existing file.
	 if (editorInput.getFile() != null) {
		 originalFilePath = editorInput.getFile().getAbsolutePath();
	 }
 }
 
	@Override
	protected IEditorSite createSite(IEditorPart page) {
		Object o;
		// The source page gets a site whose id is the XML content type id with ".source" appended;
		// every other page gets the default multi-page site.
		if (page == xmlPage) {
			o = new MultiPageEditorSite(this, page) {
				@Override
				public String getId() {
					return ContentTypeIdForXML.ContentTypeID_XML + ".source"; //$NON-NLS-1$
				}
			};
		} else {
			o = super.createSite(page);
		}
		return (IEditorSite) o;
	}
	
	
	@Override
	public int promptToSaveOnClose() {
		// The button order fixes the indexes mapped below: 0 is No, 1 is Cancel and 2 is Yes, and
		// the default button index 2 makes Yes the default.
		String[] buttons = {"&No", "&Cancel", "&Yes"};
		MessageDialog dialog = new MessageDialog(
				Display.getDefault().getActiveShell(),
				"Save Gerrit Review Rules", //$NON-NLS-1$
				null, 
				"'" + workflow.getName() + " " + //$NON-NLS-1$ //$NON-NLS-2$
				"has been modified.  Save changes?", //$NON-NLS-1$
				MessageDialog.QUESTION,
				buttons,
				2);
		int buttonId = dialog.open();
		switch (buttonId) {
		case 0:
			return ISaveablePart2.NO;
		case 1:
			return ISaveablePart2.CANCEL;
		case 2:
			return ISaveablePart2.YES;
		// Any other return value, such as closing the dialog without pressing a button, maps to
		// DEFAULT.
		default:
			return ISaveablePart2.DEFAULT;
		}
	}
	
	@Override
	protected void addPages() {
		try {
			descriptionPage = new WorkflowDescriptionEditorPage(
					this, "description", "Description"); //$NON-NLS-1$ //$NON-NLS-2$
			int index = addPage(descriptionPage);
			setPageText(index, "Description"); //$NON-NLS-1$
			submitRulesPage = new WorkflowSubmitRulesEditorPage(
					this, "submitRules", "Submit Rules"); //$NON-NLS-1$ //$NON-NLS-2$
			int submitRulesIndex = addPage(submitRulesPage);
			setPageText(submitRulesIndex, "Submit Rules"); //$NON-NLS-1$
			// The dirty state comes from xmlDirty rather than the text editor's own tracking, so
			// regenerating the text from the model does not leave the page marked dirty.
			xmlPage = new StructuredTextEditor() {
				@Override
				public boolean isDirty() {
					return xmlDirty;
				}
			};
			xmlPage.setEditorPart(this);
			// The page is added with the editor's own input, so getDocument can fetch its document
			// through this page's provider using that input.
			xmlIndex = addPage(xmlPage, getEditorInput());
			setPageText(xmlIndex, "Source"); //$NON-NLS-1$
			
			// Change-based inputs open on the submit-rules page instead of the description page.
			if (((WorkflowEditorInput) getEditorInput()).isChangeBased()) {
				setActivePage(submitRulesIndex);
			}
			
			// Every text change, including those made by updateSourceFromModel, marks the XML
			// dirty and clears any pending parse error. This must follow addPage because
			// getDocument reads through xmlPage.
			getDocument().addDocumentListener(new IDocumentListener() {
				public void documentAboutToBeChanged(DocumentEvent event) { }
				public void documentChanged(DocumentEvent event) {
					xmlDirty = true;
					xmlException = null;
					setDirty();
				}
			});
			
		} catch (PartInitException e) {
			com.galroto.desktop.Activator.handleError(e);
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Brings the inactive view in line before writing. From a form page the XML is
		// regenerated; from the source page the text is parsed, and a parse error aborts the save
		// with the monitor canceled.
		if (getActivePage() != xmlIndex) {
			updateSourceFromModel();
		}
		else {
			Exception exception = updateModelFromSource();
			if (exception != null) {
				handleSaveError(monitor, exception);
				return;
			}
		}
		descriptionPage.doSave();
		
		File file = ((WorkflowEditorInput) getEditorInput()).getFile();
		String repositoryFileName = ((WorkflowEditorInput) getEditorInput()).
				getWorkflow().getRepositoryFileName();
		
		// A workflow with no file, and either no repository file name or no commit message yet,
		// has no target. The save-as wizard handles it, and its canceled flag tells whether the
		// user backed out.
		if (file == null && (repositoryFileName == null ||
				commitMessage == null)) {
			doSaveAs();
			if (canceled) {
				monitor.setCanceled(true);
			}
			return;
		}
		
		// Declining to save over warnings cancels the save.
		if (!validateRules()) {
			monitor.setCanceled(true);
			return;
		}
		// Reached with no file only when both a repository file name and a commit message are
		// known; a false result from the push cancels the save.
		if (file == null) {
			try {
				if (repositoryFileName != null) {
					if (!GitUtilities.writeConfigFile(((WorkflowEditorInput) getEditorInput()).getUrl(), 
							commitMessage, ((WorkflowEditorInput) getEditorInput()).getWorkflow(),
							((WorkflowEditorInput) getEditorInput()).getUser(), 
							((WorkflowEditorInput) getEditorInput()).getPassword())) {
						monitor.setCanceled(true);
						return;
					}
				}
			} catch (Exception e) {
				handleSaveError(monitor, e);
				return;
			}
		}
		else {
			try {
				saveToFile(file);
			} catch (Exception e) {
				handleSaveError(monitor, e);
				return;
			}
		}
		// Success path: clear the dirty state of every page, announce the change, then let the
		// source page run its own save last.
		saved = true;
		setPartName(getEditorInput().getName());
		descriptionPage.setClean();
		submitRulesPage.setDirty(false);
		setDirty();
		xmlPage.doSave(monitor);
	}

	private boolean validateRules() {
		// A non-null warnings string triggers a yes/no prompt. The method returns true when there
		// are no warnings or the user chooses to save anyway.
		String warnings = workflow.getWarnings();
		if (warnings != null) {
			return MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
					"Save Review Rules", warnings + //$NON-NLS-1$
					"\n\nDo you want to save rules anyway?"); //$NON-NLS-1$
		}
		return true;
	}
	
	@Override
	protected void pageChange(int newPageIndex) {
		// Leaving the source page with unsynced edits parses them once. A failure that is still
		// pending is not retried until the text changes and the listener clears it.
		if (xmlPageActive && xmlDirty && xmlException == null) {
			xmlException = updateModelFromSource();
		}
		// Entering the source page rebuilds its text from the model, provided no parse error is
		// pending.
		if (newPageIndex == xmlIndex && xmlException == null) {
			updateSourceFromModel();
		}
		// The switch goes ahead only without a parse error, and xmlPageActive then records whether
		// the new page is the source page.
		if (xmlException == null) {
			xmlPageActive = newPageIndex == xmlIndex;
			super.pageChange(newPageIndex);
			IFormPage page = getActivePageInstance();
			if (page != null) {
				page.setFocus();
			}
		}
		else if (newPageIndex != xmlIndex) {
			setActivePage(xmlIndex);
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					"Review Rules XML Parsing Error", xmlException.getMessage()); //$NON-NLS-1$
		}
	}
	
	private Exception updateModelFromSource() {
		// On success the new model goes into both the editor and its input, and both form pages
		// reload from it. On failure the old model stays, and the exception is logged and returned
		// for the caller to report.
		try {
			workflow = WorkflowXmlHelper.getWorkflow(getDocument().get(), true);
			((WorkflowEditorInput) getEditorInput()).setWorkflow(workflow);
			descriptionPage.refreshWorkflow();
			submitRulesPage.refreshWorkflow();
			xmlDirty = false;
			return null;
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			return e;
		}
	}

	private void updateSourceFromModel() {
		try {
			Document document = WorkflowXmlHelper.createWorkflowDocument(workflow);
			// Setting the text fires the document listener, which sets xmlDirty to true; resetting
			// it right after stops regenerated text from counting as user edits.
			getDocument().set(WorkflowXmlHelper.xmlToString(document, true));
			xmlDirty = false;
			setDirty();
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
		}
	}

	private IDocument getDocument() {
		IDocumentProvider provider = xmlPage.getDocumentProvider();
		return provider.getDocument(getEditorInput());
	}
	
	private void saveToFile(File file) throws Exception {
		WorkflowXmlHelper.writeToFile(workflow, file, true);
		// Records the written path in the plugin's dialog settings under the main wizard page's
		// previous-file key.
		com.galroto.gerrit.workflow.Activator.getDefault().getDialogSettings().put(
                "GerritWorkflowWizardMainPage.previousFile", //$NON-NLS-1$
                file.getAbsolutePath());
	}
	
	
	@Override
	public void doSaveAs() {
		saveWorkflow(false);
	}
		
	/**
	 * Runs the rule test wizard against the input's Gerrit site, using the in-memory model as it
	 * stands.
	 */
	public void testGerritChange() {
		GerritSite gerritSite = ((WorkflowEditorInput) getEditorInput()).getGerritSite();
		GerritWorkflowRuleTestWizard wizard = new GerritWorkflowRuleTestWizard(gerritSite, workflow);
		WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
		wizardDialog.open();
	}
	
	public void removeFromGerrit() {
		// Cleared first so that a failure from an earlier call is not reported again.
		exception = null;
		final GerritRepositorySite repositorySite = ((WorkflowEditorInput) getEditorInput()).
				getGerritRepositorySite();
		final RemoveWorkflowDialog dialog = new RemoveWorkflowDialog(
				Display.getDefault().getActiveShell(), 
				repositorySite,
				workflow);
		if (dialog.open() == Dialog.OK) {
			// The removal runs synchronously under a busy cursor, and any exception is parked in
			// the field for the check below.
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() { public void run() {
					try {
							GitUtilities.removeConfigFile(((WorkflowEditorInput) 
									getEditorInput()).getUrl(), dialog.getCommitMessage(),
									workflow, ((WorkflowEditorInput) getEditorInput()).getUser(), 
									((WorkflowEditorInput) getEditorInput()).getPassword());
					} catch (Exception e) {
						exception = e;
					}
				}	
			});
			
			if (exception != null) {
				com.galroto.desktop.Activator.handleError(exception);
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						"Remove Review Rules", exception.getMessage());
			}
			else {
				// After a successful removal the editor closes without a save prompt.
				getEditorSite().getPage().closeEditor(this, false);
			}
		}
	}
	
	public void saveWorkflow(boolean deployMode) {
		// Only unsynced source text needs parsing; from a form page the model is already current.
		if (getActivePage() == xmlIndex && xmlDirty) {
			Exception exception = updateModelFromSource();
			if (exception != null) {
				handleSaveError(null, exception);
				canceled = true;
				return;
			}
		}
		descriptionPage.doSave();
		if (!validateRules()) {
			canceled = true;
			return;
		}
		canceled = false;
		// The wizard receives the editor input itself, and the file and repository file name are
		// read back from that input after it closes.
		GerritWorkflowSaveWizard wizard = new GerritWorkflowSaveWizard((WorkflowEditorInput) getEditorInput(), 
				deployMode);
		WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
		int result = wizardDialog.open();
		if (result == Dialog.OK) {
			commitMessage = wizard.getCommitMessage();
			
			File file = ((WorkflowEditorInput) getEditorInput()).getFile();
			String repositoryFileName = ((WorkflowEditorInput) getEditorInput()).
					getWorkflow().getRepositoryFileName();
			
			// Skips the overwrite question when the chosen file is the one the editor was opened
			// from.
			if (file != null && file.exists() && !file.getAbsolutePath().equals(originalFilePath)) {
				if (!MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
						"Save Review Rules", //$NON-NLS-1$
						"File " + file.getAbsolutePath() +  //$NON-NLS-1$
						" already exists.  Do you wish to replace it?")) { //$NON-NLS-1$
					canceled = true;
					return;
				}
			}
				
			// When both a file and a repository file name are present, the file wins and no push
			// happens.
			if (file != null) {
				try {
					saveToFile(file);
					savedMessage = 
							"Review rules saved to " + file.getAbsolutePath(); //$NON-NLS-1$
				} catch (Exception e) {
					handleSaveError(null, e);
					canceled = true;
					return;
				}
			}
			
			else if (repositoryFileName != null) {
				try {
					if (!GitUtilities.writeConfigFile(((WorkflowEditorInput) getEditorInput()).getUrl(), 
							commitMessage, ((WorkflowEditorInput) getEditorInput()).getWorkflow(),
							((WorkflowEditorInput) getEditorInput()).getUser(), 
							((WorkflowEditorInput) getEditorInput()).getPassword())) {
						canceled = true;
						return;
					}
					savedMessage = 
							"Review rules pushed to " + ((WorkflowEditorInput) getEditorInput()).getUrl(); //$NON-NLS-1$
					// Once the review rules have been pushed to 
					// the repository, update the repository category if necessary
					if (wizard.isUpdateRepositoryCategory()) {
						RepositoryDO repositoryDO = wizard.getRepositoryDO();
						repositoryDO.setParamValue("RepoCategory", "mandatory_review"); //$NON-NLS-1$ //$NON-NLS-2$
						// A failed category update is logged and shown, but the push has already
						// happened and the save still counts as successful.
						try {
							SoapClient.getSoapClient(((WorkflowEditorInput) 
									getEditorInput()).getGerritSite().getSourceForgeSite()).
									getConnection().getScmClient().setRepositoryData(repositoryDO);
						} catch (RemoteException e) {
							MessageDialog.openError(Display.getDefault().getActiveShell(),
									"Update Repository Category", e.getMessage()); //$NON-NLS-1$
							com.galroto.desktop.Activator.handleError(e);
						}
					}
				} catch (Exception e) {
					handleSaveError(null, e);
					canceled = true;
					return;
				}
			}
			saved = true;
			descriptionPage.setClean();
			submitRulesPage.setDirty(false);
			setDirty();
			// When the wizard asks for it the editor closes here, but the remaining steps below
			// still run on this instance.
			if (wizard.isCloseEditor()) {
				getEditorSite().getPage().closeEditor(this, false);
			}
			
			setPartName(getEditorInput().getName());
			descriptionPage.refreshRemoveButton();
			submitRulesPage.refreshRemoveButton();
			Display.getDefault().syncExec(new Runnable() { public void run() {
				MessageDialog.openInformation(Display.getDefault().getActiveShell(),
							"Save Review Rules", //$NON-NLS-1$
				savedMessage);
				} });
		}
		else {
			// A cancelled wizard sets canceled, which doSave turns into a canceled monitor.
			canceled = true;
		}
	}
	
	/**
	 * Logs the error, shows it, and cancels the monitor when one is given; saveWorkflow passes
	 * null and sets its own canceled flag instead.
	 */
	private void handleSaveError(IProgressMonitor monitor, Exception e) {
		com.galroto.desktop.Activator.handleError(e);
		MessageDialog.openError(
				Display.getDefault().getActiveShell(),
				"Save Gerrit Review Rules", //$NON-NLS-1$
				"An unexpected error occurred while trying to save "  + //$NON-NLS-1$
				"Gerrit review rules.\n\n" + //$NON-NLS-1$
				e.getMessage() + "\n\n" + //$NON-NLS-1$
				"See error log for more details."); //$NON-NLS-1$
		if (monitor != null) {
			monitor.setCanceled(true);
		}
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}
	
	/**
	 * Only announces a dirty-state change; FormEditor works out the actual value from the pages,
	 * including the source page's xmlDirty.
	 */
	public void setDirty() {
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}
	
	public boolean isSaved() {
		// file or repository based rules always count as saved
		if (((WorkflowEditorInput) getEditorInput()).getFile() == null && 
				!((WorkflowEditorInput) getEditorInput()).getWorkflow().isRepositoryWorkflow()) {
			// For an input with neither a file nor a repository workflow, this becomes true only
			// after a successful save in this editor.
			return saved;
		}
		return true;
	}
}
