/*
 * Lets the user fetch a Gerrit access right mappings XML document from a repository over SSH or
 * HTTPS, shows it read-only, and marks the page complete only once a non-empty document has been
 * loaded. createControl reads the repository site and stored credentials from the owning wizard,
 * builds the form, and wires shared modify and selection listeners that re-run canFinish after
 * each edit. Refresh calls verify, which runs the fetch in a cancelable progress dialog on a
 * worker thread and moves every widget read and write onto the UI thread with syncExec. The chosen
 * transport is kept in the plugin's dialog settings, so the next time the page opens it selects
 * the same one.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.GitRepositorySite;
import com.galroto.gerrit.workflow.Activator;
import com.galroto.gerrit.workflow.GitUtilities;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class GerritMappingsWizardMainPage extends WizardPage {

	private Button sshButton;
	private Button httpsButton;
	private Text userText;
	private Text passwordText;
	private Text sshUrlText;
	private Text httpsUrlText;
	private Button refreshButton;
	private Group mappingsGroup;
	private Text mappingsText;

	/**
	 * These hold the values last read from the form; user and password also follow each edit
	 * through the modify listener, while url is only set when verify runs.
	 */
	private String user;
	private String password;
	private String url;

	/**
	 * Null or empty means no mappings have been loaded, and canFinish then keeps the page
	 * incomplete.
	 */
	private String xml;

	Set<IGalroToSite> repositorySites;
    private GitRepositorySite repositorySite;

	/**
	 * Plugin-wide dialog settings, used only to keep the chosen transport under the PREVIOUS_VIA
	 * key.
	 */
	private IDialogSettings settings = Activator.getDefault()
			.getDialogSettings();
	public static final String PREVIOUS_VIA = "GerritMappingsWizardMainPage.previous_via";
	public static final String SSH = "ssh";
	public static final String HTTPS = "https";

	public GerritMappingsWizardMainPage() {
		super("mainPage", //$NON-NLS-1$
				"Fetch from TF-Projects", //$NON-NLS-1$
				Activator.getDefault().getImageDescriptor(
						"gerrit_workflow_wizban.png")); //$NON-NLS-1$
	}

	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		// The page must be hosted by a GerritMappingsWizard or this cast throws; the site is read
		// once here and may be null, which disables Refresh and keeps the page incomplete.
		GerritMappingsWizard wizard = (GerritMappingsWizard) getWizard();
		repositorySite = wizard.getRepositorySite();

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group fetchGroup = new Group(composite, SWT.NONE);
		fetchGroup.setText("Fetch via:");

		GridLayout fetchLayout = new GridLayout();
		fetchLayout.numColumns = 3;
		fetchGroup.setLayout(fetchLayout);

		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		fetchGroup.setLayoutData(data);

		Composite viaGroup = new Composite(fetchGroup, SWT.NONE);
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
		// A URL is prefilled only when the site has one; an empty field keeps Refresh disabled
		// while that transport is selected.
		if (repositorySite != null
				&& repositorySite.getSshCloneUrl() != null) {
			sshUrlText.setText(repositorySite.getSshCloneUrl());
		}

		httpsButton = new Button(viaGroup, SWT.RADIO);
		httpsButton.setText("HTTPS:");

		httpsUrlText = new Text(viaGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 400;
		httpsUrlText.setLayoutData(data);
		if (repositorySite != null
				&& repositorySite.getHttpCloneUrl() != null) {
			httpsUrlText.setText(repositorySite.getHttpCloneUrl());
		}

		// A missing setting, or any value other than "https", selects SSH.
		String previous_via = settings.get(PREVIOUS_VIA);
		if (HTTPS.equals(previous_via)) {
			httpsButton.setSelection(true);
		} else {
			sshButton.setSelection(true);
		}

		Group credentialsGroup = new Group(fetchGroup, SWT.NONE);
		credentialsGroup.setText("Credentials:");

		GridLayout credentialsLayout = new GridLayout();
		credentialsLayout.numColumns = 2;
		credentialsGroup.setLayout(credentialsLayout);

		credentialsGroup.setLayoutData(new GridData());

		Label userLabel = new Label(credentialsGroup, SWT.NONE);
		userLabel.setText("User:"); //$NON-NLS-1$

		userText = new Text(credentialsGroup, SWT.BORDER);
		data = new GridData();
		data.widthHint = 100;
		userText.setLayoutData(data);
		// The wizard's stored credentials seed both the field and the widget, so getUser and
		// getPassword return them even if the user never edits them.
		user = wizard.getUser();
		userText.setText(user);

		Label passwordLabel = new Label(credentialsGroup, SWT.NONE);
		passwordLabel.setText("Password:"); //$NON-NLS-1$

		passwordText = new Text(credentialsGroup, SWT.BORDER);
		data = new GridData();
		data.widthHint = 100;
		passwordText.setLayoutData(data);
		passwordText.setEchoChar('*');
		password = wizard.getPassword();
		passwordText.setText(password);

		// URL edits change no field here; they only re-run canFinish, which turns Refresh on or
		// off based on whether the selected URL is empty.
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (e.getSource() == userText) {
					user = userText.getText();
				} else if (e.getSource() == passwordText) {
					password = passwordText.getText();
				}
				setPageComplete(canFinish());
			}
		};

		sshUrlText.addModifyListener(modifyListener);
		httpsUrlText.addModifyListener(modifyListener);
		userText.addModifyListener(modifyListener);
		passwordText.addModifyListener(modifyListener);

		refreshButton = new Button(fetchGroup, SWT.PUSH);
		refreshButton.setText("Refresh");
		refreshButton.setLayoutData(new GridData(
				GridData.VERTICAL_ALIGN_CENTER));

		// Refresh fetches and then re-evaluates completion; radio clicks store the choice at once,
		// so it is remembered even if the wizard is cancelled.
		SelectionListener selectionListener = new SelectionAdapter() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (e.getSource() == refreshButton) {
					verify();
					setPageComplete(canFinish());
				} else if (e.getSource() == sshButton
						|| e.getSource() == httpsButton) {
					// Switching radios fires an event on both buttons, so the choice comes from
					// httpsButton's state rather than from the event source; both events store the
					// same value.
					if (httpsButton.getSelection()) {
						settings.put(PREVIOUS_VIA, HTTPS);
					} else {
						settings.put(PREVIOUS_VIA, SSH);
					}
					setPageComplete(canFinish());
				}
			}
		};

		sshButton.addSelectionListener(selectionListener);
		httpsButton.addSelectionListener(selectionListener);
		refreshButton.addSelectionListener(selectionListener);

		mappingsGroup = new Group(composite, SWT.NONE);
		mappingsGroup.setText("Gerrit Access Right Mappings:"); //$NON-NLS-1$

		GridLayout templateDescriptionLayout = new GridLayout();
		templateDescriptionLayout.numColumns = 1;
		mappingsGroup.setLayout(templateDescriptionLayout);
		data = new GridData(GridData.FILL_BOTH);
		mappingsGroup.setLayoutData(data);

		mappingsText = new Text(mappingsGroup, SWT.READ_ONLY | SWT.WRAP
				| SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 250;
		data.heightHint = 100;
		mappingsText.setLayoutData(data);

		// This first evaluation also sets Refresh's initial enabled state.
		setPageComplete(canFinish());
		setMessage("Please specify how to fetch Gerrit access right mappings from the TF-Projects repository.");
		// The messages are checked in order: a wizard exception first, then a missing site, then a
		// missing document; only the first that applies is shown.
		if (wizard.getException() != null) {
			setErrorMessage("An unexpected error occurred.  See error log for details.");
        } else if (repositorySite == null) {
			setErrorMessage("TF-Projects repository not found.");
		} else if (xml == null) {
			setErrorMessage("TeamForgeGerritMappings.xml not found in TF-Projects repository.");
		}

		setControl(composite);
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

	public String getXml() {
		return xml;
	}

	public GitRepositorySite getRepositorySite() {
		return repositorySite;
	}

	/**
	 * Old results are cleared before fetching, so a failed or cancelled fetch leaves xml null and
	 * the page incomplete.
	 */
	private void verify() {
		setErrorMessage(null);
		mappingsText.setText("");
		xml = null;

		IRunnableWithProgress runnable = new IRunnableWithProgress() {

			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				monitor.beginTask(
						"Load Gerrit Access Right Mappings", 1);
				// This runs on a worker thread because the dialog is started with fork set to
				// true.
				try {
					// Collect form values in UI thread.
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							if (sshButton.getSelection()) {
								url = sshUrlText.getText();
							} else {
								url = httpsUrlText.getText();
							}
							user = userText.getText();
							password = passwordText.getText();
						}
					});

					monitor.subTask("Checking for TeamForgeGerritMappings.xml in refs/meta/config...");
					// This call blocks, so a cancel request is only seen after it returns.
					xml = GitUtilities.getGerritMappingsFileXml(
							url, user, password);
					monitor.worked(1);
					// A cancel discards even a document that was fetched successfully.
					if (monitor.isCanceled()) {
						xml = null;
						monitor.done();
						return;
					}

					if (xml == null) {
						syncSetErrorMessage("TeamForgeGerritMappings.xml not found in TF-Projects repository.");
					} else {
						syncSetText(mappingsText, xml);
					}
				} catch (Exception e) {
					syncSetErrorMessage("An unexpected error occurred.  See error log for details.");
					com.galroto.desktop.Activator.handleError(e);
				}
				monitor.done();
			}
		};

		try {
			// The arguments request a forked, cancelable run; the catch covers exceptions the
			// dialog itself throws out of run, and shows them in an error box.
			new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, true, runnable);
		} catch (Exception e) {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					"Load Gerrit Access Right Mappings",
					e.getMessage());
		}
	}

	/**
	 * Lets the worker thread update a widget by running the change synchronously on the UI thread.
	 */
	private void syncSetText(final Text text, final String value) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				text.setText(value);
			}
		});
	}

	private void syncSetErrorMessage(final String message) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				setErrorMessage(message);
			}
		});
	}

	/**
	 * Besides returning completion, this turns Refresh on or off as a side effect; it runs after
	 * every edit, radio change and refresh.
	 */
	public boolean canFinish() {
		// After the widgets are disposed their state cannot be read, so the page reports itself
		// incomplete.
		if (httpsButton.isDisposed()) {
			return false;
		}

		if (repositorySite == null) {
			refreshButton.setEnabled(false);
			return false;
		}

		// Example: with SSH selected and an empty SSH field, Refresh stays disabled even when the
		// HTTPS field is filled.
		if (httpsButton.getSelection()) {
			refreshButton.setEnabled(httpsUrlText.getText().length() > 0);
		} else {
			refreshButton.setEnabled(sshUrlText.getText().length() > 0);
		}

		// An empty document counts the same as none loaded.
		if (xml == null || xml.length() <= 0) {
			return false;
		}

		return true;
	}
}
