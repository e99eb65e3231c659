/*
 * Runs a one-page wizard through which the user picks users. The caller passes the editor input, a
 * type that is one of the constants below and an SWT List of the current users, and the page reads
 * them back through the getters. performFinish copies the page's users into this wizard, so
 * getUsers returns null until the wizard has finished.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.gerrit.workflow.editors.WorkflowEditorInput;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.List;

public class GerritWorkflowUserSelectionWizard extends Wizard {

	private WorkflowEditorInput editorInput;
	private int type;
	/**
	 * An SWT List widget, not a java.util.List, as the import shows.
	 */
	private List currentUserList;
	private String[] users;
	private GerritWorkflowUserSelectionWizardMainPage mainPage;
	
	public static final int CHANGE_OWNER = 0;
	public static final int CURRENT_USER = 1;
	public static final int COMMITTER = 2;
	public static final int AUTHOR = 3;
	public static final int VOTER = 4;
	
	public GerritWorkflowUserSelectionWizard(WorkflowEditorInput editorInput, int type, List currentUserList) {
		this.editorInput = editorInput;
		this.type = type;
		this.currentUserList = currentUserList;
	}
	
	public void addPages() {
		mainPage = new GerritWorkflowUserSelectionWizardMainPage();
		addPage(mainPage);
	}

	public boolean performFinish() {
		// Copied at finish so the selection stays available from getUsers after the dialog closes.
		users = mainPage.getUsers();
		return true;
	}
	
	public String[] getUsers() {
		return users;
	}
	
	public WorkflowEditorInput getEditorInput() {
		return editorInput;
	}
	
	public int getType() {
		return type;
	}

	public List getCurrentUserList() {
		return currentUserList;
	}
	
}
