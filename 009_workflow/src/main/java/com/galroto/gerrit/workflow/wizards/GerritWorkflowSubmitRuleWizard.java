/*
 * Runs a two-page wizard that fills in a SubmitRule of a GerritWorkflow: the main page for name,
 * actions and voting conditions, then the filter page. The pages reach shared state through this
 * wizard's getters (the rule, the editor input and the mode) and write their widget values into
 * that same rule when performFinish calls them in order. In change mode the constructor clones the
 * workflow before any page edits it, and performCancel copies the clone's submit rules back into
 * the live workflow.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.desktop.Activator;
import com.galroto.gerrit.workflow.editors.WorkflowEditorInput;
import com.galroto.gerrit.workflow.model.GerritWorkflow;
import com.galroto.gerrit.workflow.model.SubmitRule;

import org.eclipse.jface.wizard.Wizard;

public class GerritWorkflowSubmitRuleWizard extends Wizard {

	private WorkflowEditorInput editorInput;
	private GerritWorkflow workflow;
	private SubmitRule submitRule;
	private GerritWorkflowSubmitRuleWizardMainPage mainPage;
	private GerritWorkflowSubmitRuleWizardFilterPage filterPage;
	private GerritWorkflow originalWorkflow;	// this is used to reset the workflow if user aborts operations while "Change"ing
	/**
	 * Holds one of the MODE_* constants; only MODE_CHANGE changes behaviour in this class (title,
	 * snapshot and cancel restore).
	 */
	private int mode;
	
	public static final int MODE_ADD = 0;	// New Submit Rule
	public static final int MODE_CHANGE = 1;	// Change Submit Rule
	/**
	 * MODE_COPY and MODE_CHANGE_BASED get the "New Submit Rule" title and no snapshot, the same as
	 * MODE_ADD.
	 */
	public static final int MODE_COPY = 2;
	public static final int MODE_CHANGE_BASED = 3;
	
	public GerritWorkflowSubmitRuleWizard(WorkflowEditorInput editorInput, GerritWorkflow workflow, SubmitRule submitRule, int mode) {
		this.editorInput = editorInput;
		this.workflow = workflow;
		this.submitRule = submitRule;
		this.mode = mode;
		if (mode == MODE_CHANGE) {
			setWindowTitle("Change Submit Rule");
			try {
				// If cloning fails the error is reported and originalWorkflow becomes the live
				// workflow itself, so performCancel then sets its submit rules to their current
				// value.
				originalWorkflow = (GerritWorkflow)workflow.clone();
			} catch (CloneNotSupportedException e) {
				Activator.handleError(e);
				originalWorkflow = workflow;
			}
		} else {
			setWindowTitle("New Submit Rule");
		}
	}
	
	public void addPages() {
		// Actions and Voting Conditions
		mainPage = new GerritWorkflowSubmitRuleWizardMainPage();
		addPage(mainPage);

		// Filters
		filterPage = new GerritWorkflowSubmitRuleWizardFilterPage();
		addPage(filterPage);

	}

	public boolean performFinish() {
		// The main page writes first, then the filter page; both write into the one SubmitRule
		// from getSubmitRule, and returning true lets the dialog close.
		mainPage.performFinish();
		filterPage.performFinish();
		return true;
	}

	public boolean performCancel() {
		if (mode == MODE_CHANGE) {
			// Replaces the live workflow's submit rules with those held by the snapshot from the
			// constructor; other modes leave the workflow as the pages left it.
			workflow.setSubmitRules(originalWorkflow.getSubmitRules());	// restore workflow's submit Rules
		}
		return super.performCancel();
	}
	
	public SubmitRule getSubmitRule() {
		// Creates a rule when none was passed in and keeps it, so both pages and later callers
		// share the same instance.
		if (submitRule == null) {
			submitRule = new SubmitRule();
		}
		return submitRule;
	}

	public int getMode() {
		return mode;
	}
	
	public WorkflowEditorInput getEditorInput() {
		return editorInput;
	}
}
