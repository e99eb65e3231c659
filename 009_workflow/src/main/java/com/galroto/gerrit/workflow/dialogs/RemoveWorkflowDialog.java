/*
 * Shows a confirmation dialog for removing a set of review rules from a repository. It displays
 * the repository text and the rule name read-only and collects an editable commit message. The OK
 * button is enabled only when the repository does not require an artifact id on commit, or when
 * the message contains both "[artf" and "]". That check runs once when the button is created and
 * again on every edit. After OK, getCommitMessage returns the edited text.
 */
package com.galroto.gerrit.workflow.dialogs;

import com.galroto.ee.GerritRepositorySite;
import com.galroto.gerrit.workflow.model.GerritWorkflow;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RemoveWorkflowDialog extends Dialog {
		
    private GerritRepositorySite repositorySite;
    private GerritWorkflow workflow;
    private Text commitMessageText;
    private String commitMessage;
    private Button okButton;
    
	/**
	 * Adds SWT.RESIZE to the inherited shell style so the message area can be enlarged; this has
	 * to happen before the shell is created when the dialog opens.
	 */
	public RemoveWorkflowDialog(Shell parentShell, 
			GerritRepositorySite repositorySite, GerritWorkflow workflow) {
		super(parentShell);
		this.repositorySite = repositorySite;
		this.workflow = workflow;
		
	    // make this window resizable
	    int shellStyle = getShellStyle();
	    setShellStyle(shellStyle | SWT.RESIZE);
	}

	protected Control createDialogArea(Composite parent) {
	    this.getShell().setText("Remove Review Rules");
	    Composite composite = new Composite(parent, SWT.NONE);
	    GridLayout layout = new GridLayout();
	    layout.numColumns = 1;
	    composite.setLayout(layout);
	    
	    GridData data = new GridData(GridData.FILL_BOTH);
	    composite.setLayoutData(data);
	    
	    Group repositoryGroup = new Group(composite, SWT.NONE);
	    repositoryGroup.setText("Repository:");
	    GridLayout repositoryLayout = new GridLayout();
	    repositoryLayout.numColumns = 1;
	    repositoryGroup.setLayout(repositoryLayout);
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    repositoryGroup.setLayoutData(data);

		Text repositoryText = new Text(repositoryGroup, SWT.BORDER | SWT.READ_ONLY);
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    data.widthHint = 500;
	    repositoryText.setLayoutData(data);
	    repositoryText.setText(this.repositorySite.getText());
	       
	    Group rulesGroup = new Group(composite, SWT.NONE);
	    rulesGroup.setText("Review rules:");
	    GridLayout rulesLayout = new GridLayout();
	    rulesLayout.numColumns = 1;
	    rulesGroup.setLayout(rulesLayout);
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    rulesGroup.setLayoutData(data);

		Text rulesText = new Text(rulesGroup, SWT.BORDER | SWT.READ_ONLY);
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    data.widthHint = 500;
	    rulesText.setLayoutData(data);
	    rulesText.setText(this.workflow.getName());
	    
	    Group commitMessageGroup = new Group(composite, SWT.NONE);
	    commitMessageGroup.setText("Commit message:");
	    GridLayout commitMessageLayout = new GridLayout();
	    commitMessageLayout.numColumns = 1;
	    commitMessageGroup.setLayout(commitMessageLayout);
	    data = new GridData(GridData.FILL_BOTH);              
	    commitMessageGroup.setLayoutData(data);

	    this.commitMessageText = new Text(commitMessageGroup, SWT.WRAP | SWT.BORDER);
	    data = new GridData(GridData.FILL_BOTH);
	    data.widthHint = 500;
	    data.heightHint = 50;
	    commitMessageText.setLayoutData(data);
	    // The default message is set before the listener below is attached, so no modify event
	    // fires while okButton is still null. createButton later evaluates this same default, so
	    // it must be assigned here.
	    this.commitMessage = "Remove " + this.workflow.getName();
	    this.commitMessageText.setText(this.commitMessage);
	    // when an artifact id is required, the message must contain "[artf...]"
	    this.commitMessageText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// With an id required, "Remove X" has no "[artf", so OK is disabled, while "Remove
				// X [artf42]" enables it. The two searches are independent, so a "]" anywhere in
				// the text counts.
				RemoveWorkflowDialog.this.okButton.setEnabled(!RemoveWorkflowDialog.this.repositorySite.getRepositoryDO().getIdRequiredOnCommit()|| 
										(RemoveWorkflowDialog.this.commitMessageText.getText().indexOf("[artf") != -1 &&
										RemoveWorkflowDialog.this.commitMessageText.getText().indexOf("]") != -1));				
			}
		});
        return composite;
	}
	   
	@Override
	protected void okPressed() {
		// Copies the text before super.okPressed closes the dialog and disposes the Text widget,
		// after which it can no longer be read.
		this.commitMessage = this.commitMessageText.getText();
		super.okPressed();
	}
	
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		// JFace builds the button bar after createDialogArea, so commitMessage already holds the
		// default text when this initial enablement is computed.
		if (id == IDialogConstants.OK_ID) {
			this.okButton = button;
			this.okButton.setEnabled(!this.repositorySite.getRepositoryDO().getIdRequiredOnCommit() ||
					(this.commitMessage != null && this.commitMessage.indexOf("[artf") != -1 &&
							this.commitMessage.indexOf("]") != -1));
		}
		return button;
	}
	/**
	 * Returns the text captured on OK. If the dialog was cancelled, it still holds the default
	 * "Remove <name>" set in createDialogArea, and it is null if the dialog area was never built.
	 */
	public String getCommitMessage() {
		return this.commitMessage;
	}
}
