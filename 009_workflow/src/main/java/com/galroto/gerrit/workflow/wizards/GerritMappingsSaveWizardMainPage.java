/*
 * Builds the only page of the save wizard, which offers saving to a local file or pushing to a
 * repository over SSH or HTTPS with credentials and a commit message. createControl reads the
 * owning wizard's editor input, so the page works only inside GerritMappingsSaveWizard. One modify
 * listener and one selection listener keep the cached url, user and password in step with the
 * widgets. The same listeners toggle which controls are enabled and recompute page completion
 * through canFinish. Dialog settings supply the last file path, and they record the last push
 * protocol and a commit message for each project.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.gerrit.workflow.Activator;
import com.galroto.gerrit.workflow.editors.WorkflowEditorInput;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class GerritMappingsSaveWizardMainPage extends WizardPage {

	private Button fileButton;
	private Text fileText;
	private Button fileBrowseButton;
	private Button repositoryButton;
	private Group pushGroup;
	private Button sshButton;
	private Button httpsButton;
	private Group credentialsGroup;
	private Label userLabel;
	private Label passwordLabel;
	private Text userText;
	private Text passwordText;
	private Text sshUrlText;
	private Text httpsUrlText;
	private Group commitMessageGroup;
	private Text commitMessageText;

	/**
	 * Cached copies that the wizard reads at finish; url always holds the text of whichever URL
	 * field's protocol is currently selected.
	 */
	private String user;
	private String password;
	private String url;

	/**
	 * Plugin-wide settings that outlive a single wizard run, read here to prefill fields and
	 * written when the protocol or commit message changes.
	 */
	private IDialogSettings settings;

	private static final String PREVIOUS_VIA = "GerritMappingsSaveWizardMainPage.previous_via";
	private static final String SSH = "ssh";
	private static final String HTTPS = "https";

	/**
	 * The stored key is this prefix plus "." plus the project id, so each project keeps its own
	 * last message.
	 */
	public static final String PREVIOUS_COMMIT_MESSAGE = "mappings_save_commit_message";
	public final static String PREVIOUS_FILE = "GerritMappingsSaveWizardMainPage.previousFile";

	public GerritMappingsSaveWizardMainPage() {
		super("mainPage", "Save Access Right Mappings", Activator.getDefault().getImageDescriptor("gerrit_workflow_wizban.png"));
		settings = Activator.getDefault().getDialogSettings();
	}

	public void createControl(Composite parent) {

		// The cast requires that the page is hosted by GerritMappingsSaveWizard; the input decides
		// superuser mode and supplies the clone URLs.
		WorkflowEditorInput editorInput = ((GerritMappingsSaveWizard) getWizard()).getEditorInput();

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Three columns hold the file radio, the path text and the browse button; wider rows span
		// all three.
		layout.numColumns = 3;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);

		fileButton = new Button(composite, SWT.RADIO);
		fileButton.setText("Save to file:");

		fileText = new Text(composite, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		fileText.setLayoutData(data);
		if (settings.get(PREVIOUS_FILE) != null) {
			fileText.setText(settings.get(PREVIOUS_FILE));
		}

		fileBrowseButton = new Button(composite, SWT.PUSH);
		fileBrowseButton.setText("Browse...");

		repositoryButton = new Button(composite, SWT.RADIO);
		// Superusers start in repository mode. Everyone else gets the file radio preselected and
		// the repository radio disabled, so isSaveToRepository stays false for them.
		if (editorInput.isSuperUser()) {
			repositoryButton.setText("Save to repository");
			repositoryButton.setSelection(true);
		} else {
			repositoryButton.setText("Save to repository (must be site admin)");
			fileButton.setSelection(true);
			repositoryButton.setEnabled(false);
		}
		data = new GridData();
		data.horizontalSpan = 3;
		repositoryButton.setLayoutData(data);

		pushGroup = new Group(composite, SWT.NONE);
		pushGroup.setText("Push via:");
		GridLayout pushLayout = new GridLayout();
		pushLayout.numColumns = 1;
		pushGroup.setLayout(pushLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		pushGroup.setLayoutData(data);

		Composite viaGroup = new Composite(pushGroup, SWT.NONE);
		GridLayout viaLayout = new GridLayout();
		viaLayout.numColumns = 2;
		viaGroup.setLayout(viaLayout);
		viaGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		sshButton = new Button(viaGroup, SWT.RADIO);
		sshButton.setText("SSH:");
		sshUrlText = new Text(viaGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 400;
		sshUrlText.setLayoutData(data);
		if (editorInput.getGerritRepositorySite().getSshCloneUrl() != null) {
			sshUrlText.setText(editorInput.getGerritRepositorySite().getSshCloneUrl());
		}

		httpsButton = new Button(viaGroup, SWT.RADIO);
		httpsButton.setText("HTTPS:");
		httpsUrlText = new Text(viaGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 400;
		httpsUrlText.setLayoutData(data);
		if (editorInput.getGerritRepositorySite().getHttpCloneUrl() != null) {
			httpsUrlText.setText(editorInput.getGerritRepositorySite().getHttpCloneUrl());
		}

		// Any stored value other than "https", including no value, selects SSH. url is seeded here
		// because the URL fields were filled before the modify listener is attached, so those
		// setText calls notify no one.
		String previous_via = settings.get(PREVIOUS_VIA);
		if (HTTPS.equals(previous_via)) {
			httpsButton.setSelection(true);
			url = httpsUrlText.getText();
		} else {
			sshButton.setSelection(true);
			url = sshUrlText.getText();
		}
		
		credentialsGroup = new Group(pushGroup, SWT.NONE);
		credentialsGroup.setText("Credentials:");
		GridLayout credentialsLayout = new GridLayout();
		credentialsLayout.numColumns = 2;
		credentialsGroup.setLayout(credentialsLayout);
		credentialsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		userLabel = new Label(credentialsGroup, SWT.NONE);
		userLabel.setText("User:");
		userText = new Text(credentialsGroup, SWT.BORDER);
		userText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		passwordLabel = new Label(credentialsGroup, SWT.NONE);
		passwordLabel.setText("Password:");
		passwordText = new Text(credentialsGroup, SWT.BORDER);
		passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		passwordText.setEchoChar('*');

		// url follows a URL field only while that field's protocol is selected, so editing the
		// other field leaves it alone. User and password edits only update fields; URL and commit
		// message edits, like file path edits, re-check completion.
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (e.getSource() == sshUrlText && sshButton.getSelection()) {
					url = sshUrlText.getText();
				} else if (e.getSource() == httpsUrlText && httpsButton.getSelection()) {
					url = httpsUrlText.getText();
				}
				if (e.getSource() == userText) {
					user = userText.getText();
				} else if (e.getSource() == passwordText) {
					password = passwordText.getText();
				} else {
					setPageComplete(canFinish());
				}
			}
		};
		sshUrlText.addModifyListener(modifyListener);
		httpsUrlText.addModifyListener(modifyListener);
		userText.addModifyListener(modifyListener);
		passwordText.addModifyListener(modifyListener);
		fileText.addModifyListener(modifyListener);

		commitMessageGroup = new Group(composite, SWT.NONE);
		commitMessageGroup.setText("Commit message:");
		GridLayout commitMessageLayout = new GridLayout();
		commitMessageLayout.numColumns = 1;
		commitMessageGroup.setLayout(commitMessageLayout);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 3;
		commitMessageGroup.setLayoutData(data);

		commitMessageText = new Text(commitMessageGroup, SWT.WRAP | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 250;
		data.heightHint = 50;
		commitMessageText.setLayoutData(data);
		// A missing key leaves the field empty; the message is looked up per project as described
		// for PREVIOUS_COMMIT_MESSAGE.
		String previousCommitMessage = settings.get(PREVIOUS_COMMIT_MESSAGE + "." + editorInput.getGerritSite().getProjectId());
		if (previousCommitMessage != null) {
			commitMessageText.setText(previousCommitMessage);
		}
		commitMessageText.addModifyListener(modifyListener);

		// SWT's setText rejects null, so the site must supply a non-null user and password.
		// Because the listener is already attached, each setText fires it and reassigns the same
		// value.
		user = ((GerritMappingsSaveWizard) getWizard()).getEditorInput().getGerritSite().getSourceForgeSite().getUser();
		userText.setText(user);
		password = ((GerritMappingsSaveWizard) getWizard()).getEditorInput().getGerritSite().getSourceForgeSite().getPassword();
		passwordText.setText(password);

		// This runs once for the initial radio state; the selection listener repeats both calls
		// after every later click.
		setEnablement();
		setPageComplete(canFinish());

		SelectionListener selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Radio clicks notify both the newly selected and the deselected button, so the
				// branch checks httpsButton's state rather than the event source. That way url and
				// the stored protocol follow the final selection.
				if (e.getSource() == sshButton || e.getSource() == httpsButton) {
					if (httpsButton.getSelection()) {
						settings.put(PREVIOUS_VIA, HTTPS);
						url = httpsUrlText.getText();
					} else {
						settings.put(PREVIOUS_VIA, SSH);
						url = sshUrlText.getText();
					}
				}
				if (e.getSource() == fileBrowseButton) {
					// Cancelling returns null and leaves the path alone. A chosen path is
					// converted to native separators, and setting fileText fires the modify
					// listener, which rechecks completion.
					FileDialog d = new FileDialog(getShell(), SWT.SAVE | SWT.PRIMARY_MODAL);
					d.setText("Save Gerrit Access Right Mappings To:");
					String[] filterExtensions = { "*.xml" };
					d.setFilterExtensions(filterExtensions);
					String file = d.open();
					if (file != null) {
						IPath path = new Path(file);
						fileText.setText(path.toOSString());
					}
				}
				setEnablement();
				setPageComplete(canFinish());
			}
		};

		fileButton.addSelectionListener(selectionListener);
		fileBrowseButton.addSelectionListener(selectionListener);
		repositoryButton.addSelectionListener(selectionListener);
		sshButton.addSelectionListener(selectionListener);
		httpsButton.addSelectionListener(selectionListener);

		if (editorInput.isSuperUser()) {
			setMessage("Please select a local file or repository to which to save the access right mappings.");
		} else {
			setMessage("Please select a file to which to save the access right mappings.");
		}

		setControl(composite);
	}

	/**
	 * Calling this has a side effect: a non-empty message is stored under the project's key. An
	 * empty message leaves the previously stored one in place.
	 */
	public String getCommitMessage() {
		String commitMessage = commitMessageText.getText();
		if (commitMessage.length() > 0) {
			WorkflowEditorInput editorInput = ((GerritMappingsSaveWizard) getWizard()).getEditorInput();
			settings.put(PREVIOUS_COMMIT_MESSAGE + "." + editorInput.getGerritSite().getProjectId(), commitMessage);
		}
		return commitMessage;
	}

	/**
	 * Returns null in repository mode or before the controls exist; an empty path still yields a
	 * File object.
	 */
	public File getFile() {
		File file = null;
		if (fileButton != null && fileButton.getSelection()) {
			file = new File(fileText.getText());
		}
		return file;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getUrl() {
		return url;
	}

	public boolean isSaveToRepository() {
		return repositoryButton.getSelection();
	}

	/**
	 * The file controls follow the file radio, and every push, credential and commit message
	 * control follows the repository radio. The null checks make the repository controls enabled
	 * if this runs before the radios exist.
	 */
	private void setEnablement() {
		if (fileText != null) {
			fileText.setEnabled(fileButton.getSelection());
			fileBrowseButton.setEnabled(fileButton.getSelection());
		}
		commitMessageGroup.setEnabled(repositoryButton == null || repositoryButton.getSelection());
		commitMessageText.setEnabled(repositoryButton == null || repositoryButton.getSelection());
		pushGroup.setEnabled(repositoryButton == null || repositoryButton.getSelection());
		sshButton.setEnabled(repositoryButton == null || repositoryButton.getSelection());
		httpsButton.setEnabled(repositoryButton == null || repositoryButton.getSelection());
		sshUrlText.setEnabled(repositoryButton == null || repositoryButton.getSelection());
		httpsUrlText.setEnabled(repositoryButton == null || repositoryButton.getSelection());
		credentialsGroup.setEnabled(repositoryButton == null || repositoryButton.getSelection());
		userLabel.setEnabled(repositoryButton == null || repositoryButton.getSelection());
		userText.setEnabled(repositoryButton == null || repositoryButton.getSelection());
		passwordLabel.setEnabled(repositoryButton == null || repositoryButton.getSelection());
		passwordText.setEnabled(repositoryButton == null || repositoryButton.getSelection());

	}

	private boolean canFinish() {
		// Clearing first removes an error left by an earlier check that now passes.
		setErrorMessage(null);
		// In file mode only a non-empty path is needed; the repository checks below are skipped.
		if (fileButton != null && fileButton.getSelection()) {
			if (fileText.getText().length() > 0) {
				return true;
			} else {
				return false;
			}
		}
		WorkflowEditorInput editorInput = ((GerritMappingsSaveWizard) getWizard()).getEditorInput();
		// When the repository requires an id on commit, the message must contain both "[artf" and
		// "]". For example, "[artf42] update" passes, while "artf42 update" sets the error and
		// blocks Finish.
		if (editorInput.getGerritRepositorySite().getRepositoryDO().getIdRequiredOnCommit() && (commitMessageText.getText().indexOf("[artf") == -1 || commitMessageText.getText().indexOf("]") == -1)) {
			setErrorMessage("Artifact association is required on commit.");
			return false;
		}
		// Only the selected protocol's URL must be non-empty; an empty URL blocks Finish without
		// an error message.
		if (sshButton.getSelection() && sshUrlText.getText().length() == 0) {
			return false;
		}
		if (httpsButton.getSelection() && httpsUrlText.getText().length() == 0) {
			return false;
		}
		return true;
	}
}
