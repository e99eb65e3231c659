/*
 * A single-page wizard for editing a voting condition. Its page does the work in performFinish and
 * reads getVotingCondition, which returns either the condition passed in or a new one whose voting
 * category defaults to "Code-Review". The mode only sets the window title.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.gerrit.workflow.editors.WorkflowEditorInput;
import com.galroto.gerrit.workflow.model.VotingCondition;

import org.eclipse.jface.wizard.Wizard;

public class GerritWorkflowVotingConditionWizard extends Wizard {
	
	private WorkflowEditorInput editorInput;
	private VotingCondition votingCondition;
	private GerritWorkflowVotingConditionWizardMainPage mainPage;
	
	public final static int MODE_ADD = 0;
	public final static int MODE_CHANGE = 1;
	public final static int MODE_COPY = 2;

	public GerritWorkflowVotingConditionWizard(WorkflowEditorInput editorInput, VotingCondition votingCondition, int mode) {
		this.editorInput = editorInput;
		this.votingCondition = votingCondition;
		// Only MODE_CHANGE gets the change title; add and copy both show "New Voting Condition".
		if(mode == MODE_CHANGE){
			setWindowTitle("Change Voting Condition");
		} else {
			setWindowTitle("New Voting Condition");
		}
	}

	public void addPages() {
		mainPage = new GerritWorkflowVotingConditionWizardMainPage();
		addPage(mainPage);
	}

	public boolean performFinish() {
		// Finishing always succeeds once the page has applied its values.
		mainPage.performFinish();
		return true;
	}

	public VotingCondition getVotingCondition() {
		// When no condition was passed in, one is created on the first call, and later calls
		// return that same instance.
		if (votingCondition == null) {
			votingCondition = new VotingCondition();
			votingCondition.setVotingCategory("Code-Review");
		}
		return votingCondition;
	}

	public WorkflowEditorInput getEditorInput() {
		return editorInput;
	}

}
