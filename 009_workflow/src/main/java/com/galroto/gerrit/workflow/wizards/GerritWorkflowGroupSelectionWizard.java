package com.galroto.gerrit.workflow.wizards;

import com.galroto.gerrit.workflow.editors.WorkflowEditorInput;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.List;

/**
 * Wizard for selecting a group.
 */
public class GerritWorkflowGroupSelectionWizard extends Wizard {

	// The editor's input file
	private WorkflowEditorInput editorInput;
	
	// The group type
	private int type;
	
	// The selected list widget
	private List currentList;
	
	// The groups
	private String[] groups;

    // Wizard pages
    private GerritWorkflowGroupSelectionWizardMainPage mainPage;
	
    // Constants
	public static final int CHANGE_OWNER_GROUP = 0;
	/**
	 * These are the allowed values of the type argument. The wizard only stores the type and hands
	 * it back through getType.
	 */
	public static final int CURRENT_USER_GROUP = 1;
	public static final int COMMITTER_GROUP = 2;
	public static final int AUTHOR_GROUP = 3;
	public static final int VOTER_GROUP = 4;

	/**
	 * Constructor.
	 * 
	 * @param editorInput The editor input.
	 * @param type The group type.
	 * @param currentList The selected list widget.
	 */
	public GerritWorkflowGroupSelectionWizard(WorkflowEditorInput editorInput, int type, List currentList) {
		this.editorInput = editorInput;
		this.type = type;
    	// The list widget is only held for callers; the code shown here never changes it.
    	this.currentList = currentList;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		mainPage = new GerritWorkflowGroupSelectionWizardMainPage();
		addPage(mainPage);
    }

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		// The groups are read only on finish, so getGroups returns null until then and stays null
		// after a cancel.
		groups = mainPage.getGroupsAndRoles();
		return true;
	}
	
	/**
	 * Get the groups and roles.
	 * 
	 * @return the groups and roles.
	 */
	public String[] getGroups() {
		return groups;
	}
	
	/**
	 * Get the selection type.
	 * 
	 * @return the selection type.
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Get the editor input.
	 * 
	 * @return the editor input.
	 */
	public WorkflowEditorInput getEditorInput() {
		return editorInput;
	}
	
	/**
	 * Get the currentList.
	 * 
	 * @return the currentList.
	 */
	public List getCurrentList() {
		return currentList;
	}
}
