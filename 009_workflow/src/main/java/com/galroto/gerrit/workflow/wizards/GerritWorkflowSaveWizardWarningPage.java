/*
 * Shows a wizard page warning that code review is not mandatory for the selected repository, with
 * one checkbox offering to update the repository category. createControl builds a one-column
 * layout: an icon and a wrapped warning text side by side, then the checkbox below. The page
 * starts incomplete and becomes complete once it is shown, so JFace's default finish check cannot
 * pass until the user has reached it. The checkbox is created only in createControl, so
 * isUpdateRepositoryCategory must not be called before the page control exists.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.gerrit.workflow.Activator;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class GerritWorkflowSaveWizardWarningPage extends WizardPage {

	/**
	 * Null until createControl runs; isUpdateRepositoryCategory reads it directly.
	 */
	private Button mandatoryButton;
	
	public GerritWorkflowSaveWizardWarningPage() {
		super("warningPage", "Save Review Rules", Activator.getDefault().getImageDescriptor("gerrit_workflow_wizban.png"));
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite warningGroup = new Composite(composite, SWT.NONE);
		GridLayout warningLayout = new GridLayout();
		warningLayout.numColumns = 2;
		warningGroup.setLayout(warningLayout);
		warningGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label warningImage = new Label(warningGroup, SWT.NONE);
		warningImage.setImage(Activator.getDefault().getImage("warning.gif"));
		
		Label warningLabel = new Label(warningGroup, SWT.WRAP);
		GridData data = new GridData();
		// The hint gives the SWT.WRAP label a width at which to break its long text into lines.
		data.widthHint = 500;
		warningLabel.setLayoutData(data);
		warningLabel.setText("Code review is not currently mandatory for the selected repository.  Unless the repository category is set to make review mandatory, your deployed review rules can be bypassed.");
		
		mandatoryButton = new Button(composite, SWT.CHECK);
		mandatoryButton.setText("Update repository category to make code review mandatory");
		
		// Under JFace's default Wizard.canFinish, which needs every page complete, this keeps
		// Finish disabled until setVisible marks the page complete.
		setPageComplete(false);
		setMessage("Do you wish to update the repository category to make code review mandatory?");
		setControl(composite);
	}
	
	/**
	 * Marks the page complete the first time it becomes visible and never sets it back to false,
	 * so after one view it stays complete.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) setPageComplete(true);	// mandatoryButton can only be checked or unchecked, no need to check for validation
	}
	
	/**
	 * True when the user ticked the checkbox to make review mandatory.
	 */
	public boolean isUpdateRepositoryCategory() {
		return mandatoryButton.getSelection();
	}

}
