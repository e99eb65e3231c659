/*
 * Workbench action that opens the review rules workflow editor for a selected Gerrit site or
 * Gerrit repository. It resolves the Gerrit site and URL from the selection, then asks the Gerrit
 * REST client for the schema version to confirm the review rules plugin is present. After that it
 * runs GerritWorkflowWizard. On OK the wizard's workflow is written to a temporary file and
 * wrapped in a WorkflowEditorInput with the wizard's repository, file, credentials, URL and
 * change-based flag. The input is filled with groups and roles and opened in the workflow editor.
 */
package com.galroto.gerrit.workflow.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.GerritRepositorySite;
import com.galroto.gerrit.GerritSite;
import com.galroto.gerrit.workflow.Activator;
import com.galroto.gerrit.workflow.Version;
import com.galroto.gerrit.workflow.WorkflowXmlHelper;
import com.galroto.gerrit.workflow.editors.WorkflowEditorInput;
import com.galroto.gerrit.workflow.rest.GerritRestClient;
import com.galroto.gerrit.workflow.wizards.GerritWorkflowGroupSelectionWizardMainPage;
import com.galroto.gerrit.workflow.wizards.GerritWorkflowWizard;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;

public class GerritWorkflowAction extends Action implements
		IObjectActionDelegate, IActionDelegate {

	/**
	 * Package-visible and replaced by selectionChanged; run reads only its first element.
	 */
	StructuredSelection currentSelection = StructuredSelection.EMPTY;

	public void run(IAction action) {
		try {
			String siteUrl = null;
			GerritSite gerritSite = null;
			GerritRepositorySite gerritRepositorySite = null;
			if (currentSelection.getFirstElement() instanceof GerritSite) {
				gerritSite = (GerritSite) currentSelection.getFirstElement();
				siteUrl = gerritSite.getSiteUrl();
			} else if (currentSelection.getFirstElement() instanceof GerritRepositorySite) {
				gerritRepositorySite = (GerritRepositorySite) currentSelection
						.getFirstElement();
				// The repository's own Gerrit URL is preferred; the site's URL is used only when
				// the repository reports none.
				siteUrl = gerritRepositorySite.getGerritUrl();
				// Look up the project's Gerrit site among its siblings
				IGalroToSite projectSite = gerritRepositorySite.getParent().getParent();
				// The first GerritSite child found is used and the loop stops there.
				for (IGalroToSite projectChild : projectSite.getChildren()) {
					if (projectChild instanceof GerritSite) {
						gerritSite = (GerritSite) projectChild;
						if (siteUrl == null) {
							siteUrl = gerritSite.getSiteUrl();
						}
						break;
					}
				}
			}
			// The proxy is chosen per site URL, and the credentials always come from the Gerrit
			// site's SourceForge site, even when a repository was selected.
			GerritRestClient gerritRestClient = GerritRestClient
					.getClient(
							Activator.getPlatformProxy(siteUrl),
							siteUrl,
							gerritSite.getSourceForgeSite().getUser(),
							gerritSite.getSourceForgeSite().getPassword());
			// A null schema version is taken to mean the review rules plugin is absent; otherwise
			// the version is stored on the editor input later.
			Version schemaVersion = gerritRestClient.getSchemaVersion();
			if (schemaVersion == null) {
				MessageDialog
						.openError(Display.getDefault().getActiveShell(),
								"Define Gerrit Review Rules",
								"Review rules plugin is not installed in this Gerrit instance.");
				return;
			}
			GerritWorkflowWizard wizard = new GerritWorkflowWizard(gerritSite, gerritRepositorySite);
			WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault()
					.getActiveShell(), wizard);
			wizard.setWizardDialog(wizardDialog);
			// Cancelling the wizard ends the action with nothing written or opened.
			if (wizardDialog.open() == Dialog.OK) {
				File tempFile = File.createTempFile("workflow", "xml");
				tempFile.deleteOnExit();
				// The editor reads the workflow through this file; the input also receives the
				// workflow object itself and the wizard's file.
				WorkflowXmlHelper.writeToFile(wizard.getWorkflow(), tempFile, true);
				IFileStore fileStore = EFS.getLocalFileSystem().getStore(
						new Path(tempFile.getAbsolutePath()));
				WorkflowEditorInput editorInput = new WorkflowEditorInput(
						fileStore, gerritSite, wizard.getGerritRepositorySite(),
						wizard.getWorkflow(), wizard.getFile(), wizard
								.getUser(), wizard.getPassword(),
						wizard.getUrl());
				editorInput.setChangeBased(wizard.isChangeBased());
				editorInput.setSchemaVersion(schemaVersion);
				// Loads groups and roles into the input after its site, credentials, flags and
				// schema version have been set, just before the editor opens.
				GerritWorkflowGroupSelectionWizardMainPage
						.getGroupsAndRoles(editorInput);
				IWorkbenchPage page = Activator.getDefault().getWorkbench()
						.getActiveWorkbenchWindow().getActivePage();
				page.openEditor(editorInput,
						"com.galroto.gerrit.editors.WorkflowEditor");
			}
		} catch (Exception e) {
			// Failures, including REST errors, go to the desktop plug-in's Activator rather than
			// the workflow Activator imported above.
			com.galroto.desktop.Activator.handleError(e);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Non-structured selections become EMPTY, which matches neither site type in run.
		currentSelection = (selection instanceof StructuredSelection) ? (StructuredSelection) selection
				: StructuredSelection.EMPTY;
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		action.isEnabled();
	}

}
