/*
 * A wizard page where the user picks a Gerrit repository of the current project, chooses the SSH
 * or HTTPS clone URL and enters credentials, then picks one of the review rule workflows read from
 * that repository. On first show, setVisible gathers the repository sites and may preselect one.
 * Selecting a repository, switching transport or pressing Refresh Rules calls refreshRulesList.
 * That method reads the workflows through GitUtilities.getConfigWorkflows and caches them in
 * workflowMap under a key built by getKey. canFinish enables the refresh button and marks the page
 * complete once a rule is selected. The chosen transport is remembered in the plugin's dialog
 * settings.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.GerritRepositorySite;
import com.galroto.ee.RepositoriesSite;
import com.galroto.gerrit.GerritSite;
import com.galroto.gerrit.workflow.Activator;
import com.galroto.gerrit.workflow.GitUtilities;
import com.galroto.gerrit.workflow.dialogs.RemoveWorkflowDialog;
import com.galroto.gerrit.workflow.model.GerritWorkflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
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
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;

public class GerritWorkflowWizardRepositoryPage extends WizardPage {

	/**
	 * Index i of this list shows gerritRepositorySites[i], because setVisible adds the items in
	 * array order.
	 */
	private List repositoriesList;
	private Button sshButton;
	private Button httpsButton;
	private Text userText;
	private Text passwordText;
	private Text sshUrlText;
	private Text httpsUrlText;
	private Button refreshButton;
	private Group rulesDescriptionGroup;
	/**
	 * Index i of this list matches element i of the cached workflow list for the current key,
	 * because refreshRulesList adds them in list order.
	 */
	private List rulesList;
	private Text rulesDescriptionText;
	/**
	 * Stays null until the page is first shown, then holds the found sites; an empty array still
	 * counts as loaded, so the scan runs once.
	 */
	private GerritRepositorySite[] gerritRepositorySites;
	private String user;
	private String password;
	/**
	 * Written by refreshRulesList and getKey from the text of the selected transport; it is not
	 * updated while the user types.
	 */
	private String url;
	/**
	 * Caches fetched workflows by getKey's key; a changed URL, user or password gives a different
	 * key and so a new fetch.
	 */
	private Map<String, java.util.List<GerritWorkflow>> workflowMap =
		new HashMap<String, java.util.List<GerritWorkflow>>();
	/**
	 * Set by handleError so the "No review rules found" message does not replace the error
	 * message; refreshRulesList resets it.
	 */
	private boolean unexpectedError;
	/**
	 * Carries a failure out of the busy-indicator runnable in removeReviewRules so it can be
	 * reported after the runnable returns.
	 */
	private Exception exception;
	private IDialogSettings settings;
	
	private static final String PREVIOUS_VIA =
			"GerritWorkflowWizardRepositoryPage.previous_via"; //$NON-NLS-1$
	private static final String SSH = "ssh"; //$NON-NLS-1$
	private static final String HTTPS = "https"; //$NON-NLS-1$

	/**
	 * The dialog settings come from this plugin's Activator and hold the last transport chosen.
	 */
	public GerritWorkflowWizardRepositoryPage() {
		super("repositoryPage", "Initialize from Repository", //$NON-NLS-1$ //$NON-NLS-2$
				Activator.getDefault()
						.getImageDescriptor("gerrit_workflow_wizban.png")); //$NON-NLS-1$
		settings = Activator.getDefault().getDialogSettings();
	}

	/**
	 * getWizard is cast to GerritWorkflowWizard here, so the page must belong to that wizard
	 * before its control is created; the initial user and password come from its site.
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Group repositoryGroup = new Group(composite, SWT.NONE);
		repositoryGroup.setText("Select repository:"); //$NON-NLS-1$
		GridLayout repositoryLayout = new GridLayout();
		repositoryLayout.numColumns = 1;
		repositoryGroup.setLayout(repositoryLayout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		repositoryGroup.setLayoutData(data);
		repositoriesList = new List(repositoryGroup, SWT.H_SCROLL | SWT.BORDER
				| SWT.READ_ONLY | SWT.V_SCROLL);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 250;
		data.heightHint = 100;
		repositoriesList.setLayoutData(data);
		
		Group fetchGroup = new Group(composite, SWT.NONE);
		fetchGroup.setText("Fetch via:"); //$NON-NLS-1$
		GridLayout fetchLayout = new GridLayout();
		fetchLayout.numColumns = 2;
		fetchGroup.setLayout(fetchLayout);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		fetchGroup.setLayoutData(data);
		
		Composite viaGroup = new Composite(fetchGroup, SWT.NONE);
		GridLayout viaLayout = new GridLayout();
		viaLayout.numColumns = 2;
		viaGroup.setLayout(viaLayout);
		viaGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		sshButton = new Button(viaGroup, SWT.RADIO);
		sshButton.setText("SSH:"); //$NON-NLS-1$
		sshUrlText = new Text(viaGroup, SWT.BORDER);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 400;
		sshUrlText.setLayoutData(data);
		httpsButton = new Button(viaGroup, SWT.RADIO);
		httpsButton.setText("HTTPS:"); //$NON-NLS-1$
		httpsUrlText = new Text(viaGroup, SWT.BORDER);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 400;
		httpsUrlText.setLayoutData(data);
		// Any stored value other than "https", including none at all, selects SSH.
		String previousVia = settings.get(PREVIOUS_VIA);
		if (HTTPS.equals(previousVia)) {
			httpsButton.setSelection(true);
		} else {
			sshButton.setSelection(true);
		}

		refreshButton = new Button(fetchGroup, SWT.PUSH);
		refreshButton.setText("Refresh Rules"); //$NON-NLS-1$
		refreshButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		// Stays disabled until canFinish sees a selected repository and a non-empty URL for the
		// chosen transport.
		refreshButton.setEnabled(false);
		
		Group credentialsGroup = new Group(fetchGroup, SWT.NONE);
		credentialsGroup.setText("Credentials:"); //$NON-NLS-1$
		GridLayout credentialsLayout = new GridLayout();
		credentialsLayout.numColumns = 2;
		credentialsGroup.setLayout(credentialsLayout);
		credentialsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Label userLabel = new Label(credentialsGroup, SWT.NONE);
		userLabel.setText("User:"); //$NON-NLS-1$
		userText = new Text(credentialsGroup, SWT.BORDER);
		userText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		user = ((GerritWorkflowWizard) getWizard()).getGerritSite().getSourceForgeSite().getUser();
		userText.setText(user);
		Label passwordLabel = new Label(credentialsGroup, SWT.NONE);
		passwordLabel.setText("Password:"); //$NON-NLS-1$
		passwordText = new Text(credentialsGroup, SWT.BORDER);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		passwordText.setEchoChar('*');
		password = ((GerritWorkflowWizard) getWizard()).getGerritSite().getSourceForgeSite().getPassword();
		passwordText.setText(password);
		// One listener serves both URL fields and both credential fields. URL edits change no
		// field here, because the URL is read again from the text fields when rules are refreshed.
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (e.getSource() == userText) {
					user = userText.getText();
				} else if (e.getSource() == passwordText) {
					password = passwordText.getText();
				}
				// The rules shown were read with the old URL, user or password, so they are
				// cleared until Refresh Rules reads them again.
				rulesList.removeAll();
				// The rules list was just emptied, so canFinish returns false here; it also
				// updates the refresh button for the edited URL.
				setPageComplete(canFinish());
			}
		};
		sshUrlText.addModifyListener(modifyListener);
		httpsUrlText.addModifyListener(modifyListener);
		userText.addModifyListener(modifyListener);
		passwordText.addModifyListener(modifyListener);

		Group rulesGroup = new Group(composite, SWT.NONE);
		rulesGroup.setText("Select review rules:"); //$NON-NLS-1$
		GridLayout rulesLayout = new GridLayout();
		rulesLayout.numColumns = 2;
		rulesGroup.setLayout(rulesLayout);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		rulesGroup.setLayoutData(data);
		rulesList = new List(rulesGroup, SWT.H_SCROLL | SWT.BORDER
				| SWT.READ_ONLY | SWT.V_SCROLL);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 250;
		data.heightHint = 100;
		rulesList.setLayoutData(data);
		// The first click of a double-click has already selected the rule, so the wizard finishes
		// with it.
		rulesList.addMouseListener( new MouseAdapter() {
            public void mouseDoubleClick( MouseEvent e ) {
            	((GerritWorkflowWizard)getWizard()).finishAndClose();
            }
        } );
        
		MenuManager menuMgr = new MenuManager("rulesPopup"); //$NON-NLS-1$
		final Menu menu = menuMgr.createContextMenu(rulesList);
		// Together with setRemoveAllWhenShown, the menu is rebuilt on each showing, so "Remove..."
		// appears only while a rule is selected.
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				if (rulesList.getSelectionCount() > 0 ) {
					Action removeAction = new Action() {
						public String getText() {
							return "Remove..."; //$NON-NLS-1$
						}

						public void run() {
							removeReviewRules();
						}

					};
					manager.add(removeAction);
				}
			}
		});
		menuMgr.setRemoveAllWhenShown(true);
		rulesList.setMenu(menu);
		KeyListener keyListener = new KeyListener() {
			public void keyReleased(KeyEvent e) {
				// do nothing
			}

			public void keyPressed(KeyEvent e) {
				// The Delete key takes the same path as the menu action; removeReviewRules checks
				// the selection itself.
				if (e.keyCode == SWT.DEL) {
					removeReviewRules();
				}
			}
		};
		rulesList.addKeyListener(keyListener);
		
		rulesDescriptionGroup = new Group(rulesGroup, SWT.NONE);
		rulesDescriptionGroup.setText("Description:"); //$NON-NLS-1$
		GridLayout templateDescriptionLayout = new GridLayout();
		templateDescriptionLayout.numColumns = 1;
		rulesDescriptionGroup.setLayout(templateDescriptionLayout);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		rulesDescriptionGroup.setLayoutData(data);
		rulesDescriptionText = new Text(rulesDescriptionGroup, SWT.BORDER
				| SWT.READ_ONLY | SWT.WRAP);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 250;
		rulesDescriptionText.setLayoutData(data);
		
		// Refresh Rules reloads with the URL texts as the user edited them. A transport switch
		// saves the choice to the settings and reloads without resetting URLs. A new repository
		// selection first copies that site's clone URLs into the fields.
		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (e.getSource() == refreshButton) {
					refreshRulesList(false);
				} else if (e.getSource() == sshButton || e.getSource() == httpsButton) {
					if (httpsButton.getSelection()) {
						settings.put(PREVIOUS_VIA, HTTPS);
					} else {
						settings.put(PREVIOUS_VIA, SSH);
					}
				}
				if (e.getSource() == repositoriesList
						|| e.getSource() == sshButton
						|| e.getSource() == httpsButton) {
					rulesDescriptionText.setText(""); //$NON-NLS-1$
					// For example, picking a repository passes true, so its clone URLs overwrite
					// the fields, while toggling SSH/HTTPS passes false and keeps the typed URLs.
					refreshRulesList(e.getSource() == repositoriesList);
				} else if (e.getSource() == rulesList) {
					// A rule selection only updates the description and completeness; the cache is
					// not touched.
					setDescriptionText();
					setPageComplete(canFinish());
				}
			}
		};
		sshButton.addSelectionListener(selectionListener);
		httpsButton.addSelectionListener(selectionListener);
		repositoriesList.addSelectionListener(selectionListener);
		rulesList.addSelectionListener(selectionListener);
		refreshButton.addSelectionListener(selectionListener);

		setPageComplete(false);
		setMessage("Please select the repository and review rules from " + //$NON-NLS-1$
				"which to initialize the Gerrit review rules."); //$NON-NLS-1$
		setControl(composite);
	}
	
	/**
	 * After the user confirms in the dialog, this deletes the selected workflow's config from the
	 * repository through GitUtilities, using the dialog's commit message. It then drops the cache
	 * entry and reloads the list.
	 */
	private void removeReviewRules() {
		// Cleared first so that a failure from an earlier removal is not reported again.
		exception = null;
		if (rulesList.getSelectionIndex() != -1) {
			// A rule can only be selected after a repository was, so the repository index is not
			// -1 here.
			final GerritRepositorySite repositorySite = gerritRepositorySites[
					repositoriesList.getSelectionIndex()];
	        final RemoveWorkflowDialog dialog = new RemoveWorkflowDialog(
	        		Display.getDefault().getActiveShell(), repositorySite,
	        		getSelectedWorkflow());
	        if (dialog.open() == Window.OK) {
	        	BusyIndicator.showWhile(Display.getDefault(),
	        			new Runnable() {
	        		
	        		public void run() {
	        			try {
	        				String url = getUrl();
							GitUtilities.removeConfigFile(url,
									dialog.getCommitMessage(),
									getSelectedWorkflow(),
									getUser(), getPassword());
							// Without removing the cache entry, refreshRulesList would show the
							// deleted rule again from the cache instead of fetching.
							workflowMap.remove(getKey(repositorySite));
							refreshRulesList(false);
	        			} catch (Exception e) {
	        				exception = e;
	        			}
	        		}
	        	});
	        	// A fetch failure inside refreshRulesList goes to handleError instead; only
	        	// removal failures reach this dialog.
	        	if (exception != null) {
	        		com.galroto.desktop.Activator.handleError(exception);
	        		MessageDialog.openError(Display.getDefault().getActiveShell(),
	        				"Remove Review Rules", exception.getMessage());
	        	}
	        }
		}
	}

	/**
	 * The repository scan runs only on the first showing; after that the array is non-null and
	 * later showings skip it.
	 */
	public void setVisible(boolean visible) {
		if (visible && gerritRepositorySites == null) {
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {
					java.util.List<GerritRepositorySite> gerritRepositorySiteList =
							new ArrayList<GerritRepositorySite>();
					GerritSite gerritSite = ((GerritWorkflowWizard) getWizard()).getGerritSite();
					IGalroToSite projectSite = gerritSite.getParent();
					// Only the direct children of the first RepositoriesSite under the Gerrit
					// site's parent are scanned, because of the break.
					for (IGalroToSite childSite : projectSite.getChildren()) {
						if (childSite instanceof RepositoriesSite) {
							for (IGalroToSite repositorySite: childSite.getChildren()) {
								if (repositorySite instanceof GerritRepositorySite) {
									gerritRepositorySiteList.add((GerritRepositorySite) repositorySite);
								}
							}
							break;
						}
					}
					gerritRepositorySites =
							new GerritRepositorySite[gerritRepositorySiteList.size()];
					gerritRepositorySiteList.toArray(gerritRepositorySites);
					for (GerritRepositorySite gerritRepositorySite: gerritRepositorySites) {
						repositoriesList.add(gerritRepositorySite.getText());
					}
					GerritRepositorySite selectedRepositorySite = ((GerritWorkflowWizard) getWizard()).getGerritRepositorySite();
					// The wizard's preselected repository is found by matching its display text in
					// the list.
					if (selectedRepositorySite != null) {
						repositoriesList.select(
								repositoriesList.indexOf(selectedRepositorySite.getText()));
						refreshRulesList(true);
					} else {
						// With exactly one repository it is selected automatically; with several
						// and no preselection the user must choose.
						if (gerritRepositorySites.length == 1) {
							repositoriesList.select(0);
							refreshRulesList(true);
						}
					}
				}
			});
		}
		super.setVisible(visible);
	}
	
	/**
	 * Returns null when no repository is selected.
	 */
	public GerritRepositorySite getSelectedRepositorySite() {
		GerritRepositorySite repositorySite = null;
		if (repositoriesList.getSelectionIndex() != -1) {
			repositorySite = gerritRepositorySites[
        	           repositoriesList.getSelectionIndex()];
		}
		return repositorySite;
	}
	
	/**
	 * Returns null when no rule or repository is selected, or when the cache has no list for the
	 * current key.
	 */
	public GerritWorkflow getSelectedWorkflow() {
		GerritWorkflow workflow = null;
		if (rulesList.getSelectionIndex() != -1) {
			int index = repositoriesList.getSelectionIndex();
			if (index != -1) {
				GerritRepositorySite gerritRepositorySite = gerritRepositorySites[index];
				java.util.List<GerritWorkflow> workflowList = workflowMap.get(getKey(gerritRepositorySite));
				if (workflowList != null) {
					if (workflowList != null) {
						workflow = workflowList.get(rulesList.getSelectionIndex());						
					}
				}
			}
		}
		return workflow;
	}

	/**
	 * Clears errors and rules, may copy the site's clone URLs into the fields, and sets url for
	 * the chosen transport. It then takes workflows from the cache or fetches them, and fills and
	 * selects the rules list.
	 */
	private void refreshRulesList(boolean refreshUrls) {
		unexpectedError = false;
		setErrorMessage(null);
		rulesList.removeAll();
		int index = repositoriesList.getSelectionIndex();
		if (index != -1) {
			final GerritRepositorySite repositorySite = gerritRepositorySites[index];
			if (refreshUrls) {
				// A site with no clone URL for a transport shows an empty field, which keeps
				// Refresh Rules disabled for that transport.
				if (repositorySite.getSshCloneUrl() == null) {
					sshUrlText.setText(""); //$NON-NLS-1$
				} else {
					sshUrlText.setText(repositorySite.getSshCloneUrl());
				}
				if (repositorySite.getHttpCloneUrl() == null) {
					httpsUrlText.setText(""); //$NON-NLS-1$
				} else {
					httpsUrlText.setText(repositorySite.getHttpCloneUrl());
				}
			}
			if (httpsButton.getSelection()) {
				url = httpsUrlText.getText();				
			} else {
				url = sshUrlText.getText();
			}
			java.util.List<GerritWorkflow> workflowList = workflowMap.get(getKey(repositorySite));
			// Only a cache miss fetches from the repository; a null result is not stored, so the
			// next refresh tries again.
			if (workflowList == null) {
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
		    		public void run() {
		    			try {
		    				java.util.List<GerritWorkflow> workflowList = GitUtilities.getConfigWorkflows(
		    						url, getUser(), getPassword());
		    				if (workflowList != null) {
		    					workflowMap.put(getKey(repositorySite), workflowList);
		    				}
		    			} catch (Exception e) {
		    				handleError(e);
		    			}
		    		}
				});
				// Read back from the map because the runnable's list is local to it; after a
				// failure this stays null and the list stays empty.
				workflowList = workflowMap.get(getKey(repositorySite));
			}
			if (workflowList != null) {
				for (GerritWorkflow gerritWorkflow : workflowList) {
					String name;
					// Workflows backed by rules.pl get a " (rules.pl)" suffix so they can be told
					// apart from others with the same name.
					if (gerritWorkflow.isRulesPlWorkflow()) {
						name = gerritWorkflow.getName() + " (rules.pl)"; //$NON-NLS-1$
					} else {
						name = gerritWorkflow.getName();
					}
					rulesList.add(name);
				}
				if (rulesList.getItemCount() > 0) {
					// The first rule is selected at once, so the page can complete without a
					// further click.
					rulesList.select(0);
				} else {
					if (!unexpectedError) {
						setErrorMessage("No review rules found in selected repository."); //$NON-NLS-1$
					}
				}
			}
		}
		// Runs on every path, including when no repository is selected, so the button state,
		// completeness and description stay consistent.
		setPageComplete(canFinish());
		setDescriptionText();
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Returns the value last stored by refreshRulesList or getKey, which can lag behind a URL
	 * field edited since.
	 */
	public String getUrl() {
		return url;
	}

	private String getKey(GerritRepositorySite repositorySite) {
		if (httpsButton.getSelection()) {
			url = httpsUrlText.getText();				
		} else {
			url = sshUrlText.getText();
		}
		String key = repositorySite.getRepositoryDO().getId() + "." //$NON-NLS-1$
				+ url + "." + getUser() //$NON-NLS-1$
				+ "." + getPassword(); //$NON-NLS-1$
		return key;
	}

	/**
	 * Sets the flag before the message so refreshRulesList does not replace this error with "No
	 * review rules found".
	 */
	private void handleError(Exception e) {
		unexpectedError = true;
		setErrorMessage("Unexpected error retrieving repository review rules.  See error log for details."); //$NON-NLS-1$
		com.galroto.desktop.Activator.handleError(e);
	}

	/**
	 * Enables the refresh button only when a repository is selected and the chosen transport's URL
	 * is not empty. The page is complete only when a rule is selected.
	 */
	public boolean canFinish() {
		if (repositoriesList.getSelectionIndex() == -1) {
			refreshButton.setEnabled(false);
		} else {
			if (httpsButton.getSelection()) {
				refreshButton.setEnabled(httpsUrlText.getText().length() > 0);				
			} else {
				refreshButton.setEnabled(sshUrlText.getText().length() > 0);				
			}
		}
		if (rulesList.getSelectionIndex() != -1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Shows an empty description when no workflow is selected or it has none.
	 */
	private void setDescriptionText() {
		GerritWorkflow workflow = getSelectedWorkflow();
		if (workflow != null && workflow.getDescription() != null) {
			rulesDescriptionText.setText(workflow.getDescription());
		} else {
			rulesDescriptionText.setText(""); //$NON-NLS-1$
		}
	}

}
