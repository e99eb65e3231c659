/*
 * Applies the save destination chosen on the main page to the shared editor input when the wizard
 * finishes. In repository mode it copies the page's credentials and push URL onto the input and
 * keeps the commit message for the caller. In file mode it asks before replacing an existing file,
 * then stores the file on the input.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.gerrit.workflow.editors.WorkflowEditorInput;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;

public class GerritMappingsSaveWizard extends Wizard {

	private WorkflowEditorInput editorInput;
	private GerritMappingsSaveWizardMainPage mainPage;

	/**
	 * Set only by performFinish in repository mode, so it stays null after a file save.
	 */
	private String commitMessage;

	/**
	 * The main page reads this input through getEditorInput while building its controls, so it
	 * must be non-null before the pages are created.
	 */
	public GerritMappingsSaveWizard(WorkflowEditorInput editorInput) {
		this.editorInput = editorInput;
	}

	@Override
	public void addPages() {
		mainPage = new GerritMappingsSaveWizardMainPage();
		addPage(mainPage);
	}

	@Override
	public boolean performFinish() {
		if (mainPage.isSaveToRepository()) {
			editorInput.setUser(mainPage.getUser());
			editorInput.setPassword(mainPage.getPassword());
			editorInput.setUrl(mainPage.getUrl());
			// Reading the message through the page also stores it in the dialog settings when it
			// is non-empty.
			commitMessage = mainPage.getCommitMessage();
		} else {
			// The null check covers getFile returning null, which happens whenever the file radio
			// is not selected.
			if (mainPage.getFile() != null && mainPage.getFile().exists()) {
				if (!MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "Save Gerrit Access Right Mappings", "File " + mainPage.getFile().getAbsolutePath()
						+ " already exists.  Do you wish to replace it?")) {
					// Returning false keeps the wizard open so the user can choose another path;
					// answering yes falls through and stores the file.
					return false;
				}
			}
			editorInput.setFile(mainPage.getFile());
		}
		return true;
	}

	public WorkflowEditorInput getEditorInput() {
		return editorInput;
	}

	public String getCommitMessage() {
		return commitMessage;
	}

}
