/*
 * Builds the wizard page that decides where edited review rules go: a local XML file or a push to
 * a Gerrit repository over SSH or HTTPS with credentials and a commit message. In deploy mode the
 * file choice, the repository file name field and the file/repository radios are never created, so
 * every method treats a null repositoryButton or fileText as "repository target". Text and
 * selection listeners keep the user, password, url and closeEditor fields in step with the
 * widgets, then rerun setEnablement and canFinish to grey out unused controls and update page
 * completion. getRepositories fills the list and a parallel array whose indexes must match, and
 * the public getters expose the final choices.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.GerritRepositorySite;
import com.galroto.ee.RepositoriesSite;
import com.galroto.gerrit.GerritSite;
import com.galroto.gerrit.workflow.Activator;
import com.galroto.gerrit.workflow.editors.WorkflowEditorInput;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class GerritWorkflowSaveWizardMainPage extends WizardPage {

	private Button fileButton;
	private Text fileText;
	private Button fileBrowseButton;
	private Button repositoryButton;

	private Group repositoryGroup;
	/**
	 * Each item's index is also the index of its site in gerritRepositorySites, so items must only
	 * be added by getRepositories.
	 */
	private List repositoriesList;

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

	private Group repositoryFileGroup;
	private Text repositoryFileNameText;

	private Group commitMessageGroup;
	private Text commitMessageText;

	private Button closeEditorButton;

	/**
	 * Copies of the credential and push URL fields, written by the listeners and by
	 * getRepositories and returned by the getters; url stays null until a URL field is edited, a
	 * transport radio is picked or the editor input supplies one.
	 */
	private String user;
	private String password;
	private String url;

	/**
	 * Only changed in deploy mode; otherwise stays false.
	 */
	private boolean closeEditor;

	/**
	 * Null until getRepositories runs, which in save mode with a local workflow is deferred until
	 * the repository radio is selected.
	 */
	private GerritRepositorySite[] gerritRepositorySites;

	/**
	 * Plugin dialog settings remember the last transport and the close-editor choice across wizard
	 * runs.
	 */
	private IDialogSettings settings = Activator.getDefault()
			.getDialogSettings();
	private static final String PREVIOUS_VIA = "GerritWorkflowSaveWizardMainPage.previous_via"; //$NON-NLS-1$
	private static final String SSH = "ssh"; //$NON-NLS-1$
	private static final String HTTPS = "https"; //$NON-NLS-1$

	private static final String PREVIOUS_CLOSE_EDITOR = "GerritWorkflowSaveWizardMainPage.close_editor"; //$NON-NLS-1$

	public GerritWorkflowSaveWizardMainPage() {
		// Registers the page under the name "mainPage" with its title and banner image.
		super("mainPage", "Save Review Rules", Activator.getDefault().getImageDescriptor("gerrit_workflow_wizban.png")); //$NON-NLS-2$
	}

	public void createControl(Composite parent) {
		WorkflowEditorInput editorInput = ((GerritWorkflowSaveWizard) getWizard())
				.getEditorInput();
		boolean deployMode = ((GerritWorkflowSaveWizard) getWizard())
				.isDeployMode();

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Save mode only: a file/repository radio pair, with the file path prefilled from the
		// editor input when it has one.
		if (!deployMode) {

			fileButton = new Button(composite, SWT.RADIO);
			fileButton.setText("Save to file:");
			// The initial radio follows the workflow itself: a repository workflow starts on "Save
			// to repository", any other on "Save to file".
			fileButton.setSelection(!editorInput.getWorkflow()
					.isRepositoryWorkflow());

			fileText = new Text(composite, SWT.BORDER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 250;
			fileText.setLayoutData(data);
			if (editorInput.getFile() != null) {
				fileText.setText(editorInput.getFile().getAbsolutePath());
			}

			fileBrowseButton = new Button(composite, SWT.PUSH);
			fileBrowseButton.setText("Browse...");

			repositoryButton = new Button(composite, SWT.RADIO);
			repositoryButton.setText("Save to repository");
			data = new GridData();
			data.horizontalSpan = 3;
			repositoryButton.setLayoutData(data);
			repositoryButton.setSelection(editorInput.getWorkflow()
					.isRepositoryWorkflow());

		}

		pushGroup = new Group(composite, SWT.NONE);
		pushGroup.setText("Push via:");
		GridLayout pushLayout = new GridLayout();
		pushLayout.numColumns = 1;
		pushGroup.setLayout(pushLayout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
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

		httpsButton = new Button(viaGroup, SWT.RADIO);
		httpsButton.setText("HTTPS:");
		httpsUrlText = new Text(viaGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 400;
		httpsUrlText.setLayoutData(data);

		// Any stored value other than "https", including none at all, selects SSH.
		String previous_via = settings.get(PREVIOUS_VIA);
		if (HTTPS.equals(previous_via)) {
			httpsButton.setSelection(true);
		} else {
			sshButton.setSelection(true);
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

		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// A URL edit only becomes the push url when its own transport radio is selected,
				// so typing in the SSH field while HTTPS is chosen leaves url alone.
				if (e.getSource() == sshUrlText && sshButton.getSelection()) {
					url = sshUrlText.getText();
				} else if (e.getSource() == httpsUrlText
						&& httpsButton.getSelection()) {
					url = httpsUrlText.getText();
				}

				// User and password edits only update their fields; every other watched field
				// (URLs, file path, repository file name, commit message) rechecks page
				// completion.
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

		repositoryGroup = new Group(composite, SWT.NONE);
		repositoryGroup.setText("Select repository:");
		GridLayout repositoryLayout = new GridLayout();
		repositoryLayout.numColumns = 1;
		repositoryGroup.setLayout(repositoryLayout);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 3;
		repositoryGroup.setLayoutData(data);

		repositoriesList = new List(repositoryGroup, SWT.READ_ONLY | SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 250;
		data.heightHint = 50;
		repositoriesList.setLayoutData(data);

		if (!deployMode) {
			repositoryFileGroup = new Group(composite, SWT.NONE);
			repositoryFileGroup.setText("Repository file name:");
			GridLayout repositoryFileLayout = new GridLayout();
			repositoryFileLayout.numColumns = 1;
			repositoryFileGroup.setLayout(repositoryFileLayout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 3;
			repositoryFileGroup.setLayoutData(data);

			repositoryFileNameText = new Text(repositoryFileGroup, SWT.BORDER);
			data = new GridData(GridData.FILL_HORIZONTAL);
			repositoryFileNameText.setLayoutData(data);
			// The repository file name defaults to the workflow's stored name, falling back to the
			// local file's bare name, e.g. "/tmp/review.xml" gives "review.xml".
			if (editorInput.getWorkflow().getRepositoryFileName() != null) {
				repositoryFileNameText.setText(editorInput.getWorkflow()
						.getRepositoryFileName());
			} else if (editorInput.getFile() != null) {
				repositoryFileNameText.setText(editorInput.getFile().getName());
			}
			repositoryFileNameText.addModifyListener(modifyListener);

			// Attached only now because fileText exists only in save mode.
			fileText.addModifyListener(modifyListener);
		}

		commitMessageGroup = new Group(composite, SWT.NONE);
		commitMessageGroup.setText("Commit message:");
		GridLayout commitMessageLayout = new GridLayout();
		commitMessageLayout.numColumns = 1;
		commitMessageGroup.setLayout(commitMessageLayout);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 3;
		commitMessageGroup.setLayoutData(data);

		commitMessageText = new Text(commitMessageGroup, SWT.BORDER | SWT.WRAP);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 250;
		data.heightHint = 50;
		commitMessageText.setLayoutData(data);
		// The workflow name is the default commit message, which canFinish may then reject for
		// lacking an artifact tag.
		commitMessageText.setText(editorInput.getWorkflow().getName());
		commitMessageText.addModifyListener(modifyListener);

		if (deployMode) {
			closeEditorButton = new Button(composite, SWT.CHECK);
			closeEditorButton.setText("Close editor after successful deployment of review rules");
			data = new GridData();
			data.horizontalSpan = 3;
			closeEditorButton.setLayoutData(data);

			// getBoolean yields false when the key has never been stored, so the box starts
			// unchecked the first time.
			closeEditor = settings.getBoolean(PREVIOUS_CLOSE_EDITOR);
			closeEditorButton.setSelection(closeEditor);
		}

		// Repositories are loaded eagerly when pushing is already the target; for a local
		// workflow, user and password come straight from the parent site of the Gerrit site and
		// the list stays empty until the repository radio is chosen.
		if (deployMode
				|| editorInput.getWorkflow().isRepositoryWorkflow()) {
			getRepositories();
		} else {
			user = ((GerritWorkflowSaveWizard) getWizard()).getEditorInput()
					.getGerritSite().getSourceForgeSite().getUser();
			userText.setText(user);

			password = ((GerritWorkflowSaveWizard) getWizard())
					.getEditorInput().getGerritSite().getSourceForgeSite()
					.getPassword();
			passwordText.setText(password);
		}

		// Both run once here because the listeners below are only added afterwards, so the initial
		// state would otherwise never be evaluated.
		setEnablement();
		setPageComplete(canFinish());

		SelectionListener selectionListener = new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// SWT fires selection for both radios of a pair, so the final state is read from
				// httpsButton rather than from the event source, and the choice is saved for the
				// next run.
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
					FileDialog d = new FileDialog(getShell(), SWT.SAVE
							| SWT.PRIMARY_MODAL);
					d.setText("Save Gerrit Review Rules To:");
					String[] filterExtensions = { "*.xml" }; //$NON-NLS-1$
					d.setFilterExtensions(filterExtensions);
					String file = d.open();
					if (file != null) {
						IPath path = new Path(file);
						// Path normalises the dialog result, and toOSString turns it back into the
						// platform's separator form.
						fileText.setText(path.toOSString());
					}
				} else if (e.getSource() == repositoryButton) {
					// Lists load only once; calling getRepositories again would append duplicate
					// items to the list.
					if (gerritRepositorySites == null) {
						getRepositories();
					}
				} else if (e.getSource() == repositoriesList) {

					GerritRepositorySite repositorySite = getSelectedRepositorySite();

					// Setting these texts fires the modify listener, which copies the matching URL
					// into url when its radio is selected.
					if (repositorySite == null) {
						sshUrlText.setText("");
						httpsUrlText.setText("");
					} else {
						if (repositorySite.getSshCloneUrl() == null) {
							sshUrlText.setText("");
						} else {
							sshUrlText.setText(repositorySite.getSshCloneUrl());
						}
						if (repositorySite.getHttpCloneUrl() == null) {
							httpsUrlText.setText("");
						} else {
							httpsUrlText.setText(repositorySite
									.getHttpCloneUrl());
						}
					}
					
				} else if (e.getSource() == closeEditorButton) {
					closeEditor = closeEditorButton.getSelection();

					settings.put(PREVIOUS_CLOSE_EDITOR, closeEditor);
				}
				setEnablement();
				setPageComplete(canFinish());
			}
		};

		// closeEditorButton exists only in deploy mode and the file widgets only in save mode, so
		// each mode wires just the controls it created.
		if (deployMode) {
			closeEditorButton.addSelectionListener(selectionListener);
		} else {
			fileButton.addSelectionListener(selectionListener);
			fileBrowseButton.addSelectionListener(selectionListener);
			repositoryButton.addSelectionListener(selectionListener);
		}
		repositoriesList.addSelectionListener(selectionListener);
		sshButton.addSelectionListener(selectionListener);
		httpsButton.addSelectionListener(selectionListener);

		if (deployMode) {
			setMessage("Deploy review rules to Gerrit.");
		} else {
			setMessage("Please select a local or remote file to which to save the review rules.");
		}

		setControl(composite);
	}

	private void getRepositories() {
		// The site tree is walked on the UI thread with a busy cursor shown until the list is
		// filled.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				java.util.List<GerritRepositorySite> gerritRepositorySiteList = new ArrayList<GerritRepositorySite>();

				// Gerrit repositories are listed under the project's repositories site
				GerritSite gerritSite = ((GerritWorkflowSaveWizard) getWizard())
						.getEditorInput().getGerritSite();
				IGalroToSite projectSite = gerritSite.getParent();
				for (IGalroToSite childSite : projectSite.getChildren()) {
					if (childSite instanceof RepositoriesSite) {
						for (IGalroToSite repositorySite : childSite
								.getChildren()) {
							if (repositorySite instanceof GerritRepositorySite) {
								gerritRepositorySiteList
										.add((GerritRepositorySite) repositorySite);
							}
						}
						// Only the first RepositoriesSite child of the project site is scanned.
						break;
					}
				}

				// The array keeps the list's order, so list index i maps to
				// gerritRepositorySites[i].
				gerritRepositorySites = new GerritRepositorySite[gerritRepositorySiteList
						.size()];
				gerritRepositorySiteList.toArray(gerritRepositorySites);

				for (GerritRepositorySite gerritRepositorySite : gerritRepositorySites) {
					repositoriesList.add(gerritRepositorySite.getText());
				}
			}
		});

		// When the editor input came from a repository, that entry is preselected and its saved
		// credentials and URL restored; indexOf returns -1 when the name is absent, and select
		// then selects nothing.
		if (((GerritWorkflowSaveWizard) getWizard()).getEditorInput()
				.getGerritRepositorySite() != null) {
			repositoriesList.select(repositoriesList
					.indexOf(((GerritWorkflowSaveWizard) getWizard())
							.getEditorInput().getGerritRepositorySite()
							.getText()));

			// Credentials stored in the editor input win; otherwise those of the site that owns
			// the Gerrit site are used, the same source as the non-repository branch of
			// createControl.
			if (((GerritWorkflowSaveWizard) getWizard()).getEditorInput()
					.getUser() != null) {
				user = ((GerritWorkflowSaveWizard) getWizard())
						.getEditorInput().getUser();
			} else {
				user = ((GerritWorkflowSaveWizard) getWizard())
						.getEditorInput().getGerritSite().getSourceForgeSite()
						.getUser();
			}
			userText.setText(user);
			if (((GerritWorkflowSaveWizard) getWizard()).getEditorInput()
					.getPassword() != null) {
				password = ((GerritWorkflowSaveWizard) getWizard())
						.getEditorInput().getPassword();
			} else {
				password = ((GerritWorkflowSaveWizard) getWizard())
						.getEditorInput().getGerritSite().getSourceForgeSite()
						.getPassword();
			}
			passwordText.setText(password);

			url = ((GerritWorkflowSaveWizard) getWizard()).getEditorInput()
					.getUrl();

			if (url != null) {
				if (url.startsWith("ssh:")) {
					sshUrlText.setText(url);

					sshButton.setSelection(true);
					httpsButton.setSelection(false);
				} else {
					httpsUrlText.setText(url);

					sshButton.setSelection(false);
					httpsButton.setSelection(true);
				}
			}
			
			GerritRepositorySite repositorySite = getSelectedRepositorySite();
			if (repositorySite != null) {
				// Clone URLs fill only empty fields so the restored url set above is not
				// overwritten.
				if (sshUrlText.getText().length() == 0 && repositorySite.getSshCloneUrl() != null) {
					sshUrlText.setText(repositorySite.getSshCloneUrl());
				}
				if (httpsUrlText.getText().length() == 0 && repositorySite.getHttpCloneUrl() != null) {
					httpsUrlText.setText(repositorySite.getHttpCloneUrl());
				}
			}
		}
	}

	public boolean isSaveToRepository() {
		// A null button means deploy mode, where the repository is the only target.
		if (repositoryButton == null || repositoryButton.getSelection()) {
			return true;
		}

		return false;
	}

	public GerritRepositorySite getSelectedRepositorySite() {
		GerritRepositorySite repositorySite = null;

		// Returns null when nothing is selected, including when no repositories were loaded.
		if (repositoriesList.getSelectionIndex() != -1) {
			repositorySite = gerritRepositorySites[repositoriesList
					.getSelectionIndex()];
		}

		return repositorySite;
	}

	public String getRepositoryFileName() {
		if (repositoryFileNameText == null) {
			// Deploy mode has no file name field and always targets "rules.pl".
			return "rules.pl";
		} else {
			return repositoryFileNameText.getText();
		}
	}

	public String getCommitMessage() {
		return commitMessageText.getText();
	}

	public File getFile() {
		File file = null;

		// Null in deploy mode or when the repository target is selected; the path text is passed
		// unchecked, so it may be relative.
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

	public boolean isCloseEditor() {
		return closeEditor;
	}

	private void setEnablement() {
		// A non-null fileText marks save mode, where the file and repository file name widgets
		// exist.
		if (fileText != null) {
			fileText.setEnabled(fileButton.getSelection());
			fileBrowseButton.setEnabled(fileButton.getSelection());

			repositoryFileGroup.setEnabled(repositoryButton.getSelection());
			repositoryFileNameText.setEnabled(repositoryButton.getSelection());
		}

		// Repository, push, credential and commit widgets are all enabled exactly when the
		// repository is the target (always so in deploy mode).
		repositoryGroup.setEnabled(repositoryButton == null
				|| repositoryButton.getSelection());
		repositoriesList.setEnabled(repositoryButton == null
				|| repositoryButton.getSelection());

		commitMessageGroup.setEnabled(repositoryButton == null
				|| repositoryButton.getSelection());
		commitMessageText.setEnabled(repositoryButton == null
				|| repositoryButton.getSelection());
		
		pushGroup.setEnabled(repositoryButton == null
				|| repositoryButton.getSelection());
		sshButton.setEnabled(repositoryButton == null
				|| repositoryButton.getSelection());
		httpsButton.setEnabled(repositoryButton == null
				|| repositoryButton.getSelection());
		sshUrlText.setEnabled(repositoryButton == null
				|| repositoryButton.getSelection());
		httpsUrlText.setEnabled(repositoryButton == null
				|| repositoryButton.getSelection());

		credentialsGroup.setEnabled(repositoryButton == null
				|| repositoryButton.getSelection());
		userLabel.setEnabled(repositoryButton == null
				|| repositoryButton.getSelection());
		userText.setEnabled(repositoryButton == null
				|| repositoryButton.getSelection());
		passwordLabel.setEnabled(repositoryButton == null
				|| repositoryButton.getSelection());
		passwordText.setEnabled(repositoryButton == null
				|| repositoryButton.getSelection());
	}

	private boolean canFinish() {
		// The error is cleared first so a rule passing now removes an earlier message; only the
		// artifact and file-name rules set one, the others just keep the page incomplete.
		setErrorMessage(null);

		// The file target needs only a non-empty path; no other check applies.
		if (fileButton != null && fileButton.getSelection()) {
			if (fileText.getText().length() > 0) {
				return true;
			}

			return false;
		}

		if (repositoryButton == null || repositoryButton.getSelection()) {
			// Also covers a repository list that was never loaded, since an empty list has no
			// selection.
			if (repositoriesList.getSelectionIndex() == -1) {
				return false;
			}

			GerritRepositorySite repositorySite = gerritRepositorySites[repositoriesList
					.getSelectionIndex()];
			// When the repository demands an artifact id, the message must contain both "[artf"
			// and "]" anywhere, e.g. "[artf123] tweak rules" passes while "artf123 tweak" fails.
			if (repositorySite.getRepositoryDO().getIdRequiredOnCommit()
					&& (commitMessageText.getText().indexOf("[artf") == -1 || commitMessageText
							.getText().indexOf("]") == -1)) {
				setErrorMessage("Artifact association is required on commit.");
				return false;
			}

			// The selected transport must have a non-empty URL; the unselected one may be blank.
			if (sshButton.getSelection() && sshUrlText.getText().length() == 0) {
				return false;
			}

			if (httpsButton.getSelection() && httpsUrlText.getText().length() == 0) {
				return false;
			}

			// The name must be exactly "rules.pl" or end in ".xml" (case-sensitive), so
			// "rules.xml" passes and "rules.PL" fails; deploy mode skips this since the field is
			// absent.
			if (repositoryFileNameText != null
					&& !repositoryFileNameText.getText().equals("rules.pl")
					&& !repositoryFileNameText.getText().endsWith(".xml")) {
				setErrorMessage("Repository file name must be 'rules.pl' or have extension '.xml'.");
				return false;
			}
		}

		return true;
	}

}
