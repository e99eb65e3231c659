package com.galroto.gerrit.workflow.wizards;

import com.galroto.desktop.ITreeListener;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.views.SiteViewContentProvider;
import com.galroto.desktop.views.SiteViewLabelProvider;
import com.galroto.desktop.views.SiteViewSorter;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.gerrit.GerritChangeSite;
import com.galroto.gerrit.GerritQuerySite;
import com.galroto.gerrit.GerritSite;
import com.galroto.gerrit.wizards.GerritQueryWizard;
import com.galroto.gerrit.workflow.Activator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;

/**
 * Main wizard page for the change-based submit rule wizard.
 */
public class GerritWorkflowChangeBasedRuleWizardMainPage extends WizardPage {

    // Display name.
    private Text displayNameText;
    
    // Action if satisfied
    private Combo satisfiedCombo;
    
    // Action if not satisfied
    private Combo notSatisfiedCombo;

    // TreeViewer of queries
    private TreeViewer treeViewer;
    
    // Change id.
    private Text changeIdText;
    
    // Copy voting details?
    private Button copyVotingDetailsButton;
    
    // Copy commit and change details?
    private Button copyCommitChangeDetailsButton;
    
    // Copy commit stats?
    private Button copyCommitStatsButton;
    
    // Copy user and group details?
    private Button copyUserGroupDetailsButton;
    
    // Display name modified?
    private boolean displayNameModified;

	/**
     * Create the wizard page.
     */
    public GerritWorkflowChangeBasedRuleWizardMainPage() {
        super("mainPage", "Change-Based Submit Rule",
        		Activator.getDefault().getImageDescriptor("gerrit_workflow_wizban.png"));
    }

    /**
     * Create contents of the wizard.
     * @param parent
     */
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);

        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // Name
        Group displayNameGroup = new Group(composite, SWT.NONE);
        displayNameGroup.setText("Display name:");
        GridLayout displayNameLayout = new GridLayout();
        displayNameLayout.numColumns = 1;
        displayNameGroup.setLayout(displayNameLayout);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        displayNameGroup.setLayoutData(data);
        displayNameText = new Text(displayNameGroup, SWT.BORDER);
        displayNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        displayNameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
            	// canFinish also sets or clears the blank-name error message, so it runs on every
            	// edit.
            	setPageComplete(canFinish());
            	// Clearing the name resets the flag, so later change selections fill in a
            	// generated name again.
            	if (displayNameText.getText().length() == 0) {
            		displayNameModified = false;
            	} else {
            		// The flag is set only while the name field has focus, so a name typed by the
            		// user sticks. Text written in from a tree selection happens while the tree
            		// has focus, so it leaves the flag false.
            		displayNameModified = displayNameText.isFocusControl();
            	}
            }
        });
        
        // Action
        Group actionGroup = new Group(composite, SWT.NONE);
        actionGroup.setText("Action:");
        GridLayout actionLayout = new GridLayout();
        actionLayout.numColumns = 4;
        actionGroup.setLayout(actionLayout);
        data = new GridData(GridData.FILL_HORIZONTAL);
        actionGroup.setLayoutData(data);
        Label satisfiedLabel = new Label(actionGroup, SWT.NONE);
        satisfiedLabel.setText("Satisfied:");
        satisfiedCombo = new Combo(actionGroup, SWT.BORDER | SWT.READ_ONLY);
        // The empty entry lets the user leave an action blank; read-only combos accept only listed
        // items.
        satisfiedCombo.add("");
        satisfiedCombo.add("allow");
        satisfiedCombo.add("block");
        satisfiedCombo.add("ignore");
        satisfiedCombo.setText("allow");
        Label notSatisfiedLabel = new Label(actionGroup, SWT.NONE);
        notSatisfiedLabel.setText("Not satisfied:");
        notSatisfiedCombo = new Combo(actionGroup, SWT.BORDER | SWT.READ_ONLY);
        notSatisfiedCombo.add("");
        notSatisfiedCombo.add("allow");
        notSatisfiedCombo.add("block");
        // "Not satisfied" has no preset, so it stays "" unless the user picks an action.
        notSatisfiedCombo.add("ignore");
        
        // Change selection tree
        Group selectGroup = new Group(composite, SWT.NONE);
        selectGroup.setText("Select a change:");
        GridLayout selectLayout = new GridLayout();
        selectLayout.numColumns = 2;
        selectGroup.setLayout(selectLayout);
        data = new GridData(GridData.FILL_BOTH);
        selectGroup.setLayoutData(data);
        treeViewer = new TreeViewer(selectGroup);
        treeViewer.setSorter(new SiteViewSorter());
        treeViewer.setLabelProvider(new SiteViewLabelProvider());
        treeViewer.setContentProvider(new SiteViewContentProvider());
        // Hash lookup needs tree elements with consistent equals and hashCode.
        treeViewer.setUseHashlookup(true);
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        layoutData.widthHint = 300;
        layoutData.heightHint = 300;
        treeViewer.getControl().setLayoutData(layoutData);
        
        // Set input.
        treeViewer.setInput(getGerritSite());
        
        // Add selection changed listener
        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

        	public void selectionChanged(SelectionChangedEvent event) {
        		if (((IStructuredSelection) treeViewer.getSelection()).getFirstElement() instanceof GerritChangeSite) {
            		GerritChangeSite change = (GerritChangeSite) ((IStructuredSelection) treeViewer.getSelection()).getFirstElement();
            		// Writing the change ID fires its modify listener, so the page is re-validated
            		// before the name is touched.
            		changeIdText.setText(getChangeId(change));
            		if (!displayNameModified) {
            			// Writing the name fires the name field's modify listener, which
            			// recomputes page completeness. For change number 4711 the name becomes
            			// "Rule-based-on-change-4711".
            			displayNameText.setText("Rule-based-on-change-" + change.getChangeInfo().getNumber());
            		}
            	}
        		// This runs for any selection, including queries and the empty selection.
        		// Completeness then follows the current text fields, not the tree.
        		setPageComplete(canFinish());
        	}
        	
        });
        
        // Open listener (complete wizard if change selected)
        treeViewer.addOpenListener(new IOpenListener() {

    		public void open(OpenEvent event) {
    			// The check uses the fields as they stand before the opened change's ID is written
    			// in. If the check fails, the open does nothing.
    			if (canFinish()) {
    				if (((IStructuredSelection) treeViewer.getSelection()).getFirstElement() instanceof GerritChangeSite) {
    					GerritChangeSite change = (GerritChangeSite) ((IStructuredSelection) treeViewer.getSelection()).getFirstElement();
    	        		changeIdText.setText(getChangeId(change));
    	        		finishAndClose();
    	        	}
    			}
    		}
    	});

        // Context menu
    	MenuManager menuMgr = new MenuManager("queriesPopup");
		Menu menu = menuMgr.createContextMenu(treeViewer.getTree());
    	menuMgr.addMenuListener(new IMenuListener() {
    		public void menuAboutToShow(IMenuManager manager) {
    			
    			// Create a new query
    			Action newQueryAction = new Action() {
    				public String getText() {
    					return "New Query...";
    				} 
    				public void run() {
    					addQuery();
    				}
    			};    			
    			manager.add(newQueryAction);
    			
    			// Separator
    			manager.add(new Separator());
    			
    			// The selection is captured when the menu is built, so Refresh acts on the query
    			// that was selected when the menu opened.
    			final IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
    			if (selection.getFirstElement() instanceof GerritQuerySite) {
    				// Refresh the contents of a query
    				Action refreshAction = new Action() {
    					public ImageDescriptor getImageDescriptor() {
    			            return com.galroto.desktop.Activator.getDefault().getImageDescriptor("refresh.gif");
    			        }
    					public String getText() {
    						return "Refresh";
    					} 
    					public void run() {
    						((GerritQuerySite) selection.getFirstElement()).refresh();
    						// The query reloads its own contents first; only then does refreshing
    						// that node show the new children.
    						treeViewer.refresh(selection.getFirstElement());
    					}
    				};
    				manager.add(refreshAction);
    			}
    		}
    	});
    	// The menu is emptied before each showing, so menuAboutToShow rebuilds it for the current
    	// selection. Without this, actions would pile up on every open.
    	menuMgr.setRemoveAllWhenShown(true);
		treeViewer.getTree().setMenu(menu);
		
		// Add any tree listeners
		try {
			for (ITreeListener listener : com.galroto.desktop.Activator.getTreeListeners()) {
				if (listener.isNeeded()) {
					treeViewer.getTree().addListener(listener.getListenerType(), listener);
				}
			}
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
		}
        
		// Create a new query button
        Button newQueryButton = new Button(selectGroup, SWT.PUSH);
        newQueryButton.setText("New Query...");
        newQueryButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
        newQueryButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	addQuery();
            }
        });
        
        // Change ID entry
        Group enterGroup = new Group(composite, SWT.NONE);
        enterGroup.setText("Or enter a change ID:");
        GridLayout enterLayout = new GridLayout();
        enterLayout.numColumns = 1;
        enterGroup.setLayout(enterLayout);
        data = new GridData(GridData.FILL_HORIZONTAL);
        enterGroup.setLayoutData(data);
        changeIdText = new Text(enterGroup, SWT.BORDER);
        changeIdText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        changeIdText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
            	setPageComplete(canFinish());
            }
        });
        
        // What to copy
        Group copyGroup = new Group(composite, SWT.NONE);
        copyGroup.setText("Choose what to copy from the selected change:");
        GridLayout copyLayout = new GridLayout();
        copyLayout.numColumns = 1;
        copyGroup.setLayout(copyLayout);
        data = new GridData(GridData.FILL_HORIZONTAL);
        copyGroup.setLayoutData(data);
        copyVotingDetailsButton = new Button(copyGroup, SWT.CHECK);
        copyVotingDetailsButton.setText("Voting details");
        copyVotingDetailsButton.setSelection(true);
        copyCommitChangeDetailsButton = new Button(copyGroup, SWT.CHECK);
        copyCommitChangeDetailsButton.setText("Commit and change details");
        copyCommitStatsButton = new Button(copyGroup, SWT.CHECK);
        copyCommitStatsButton.setText("Commit stats");
        copyUserGroupDetailsButton = new Button(copyGroup, SWT.CHECK);
        copyUserGroupDetailsButton.setText("User and group details");
        
        // Default
        setPageComplete(false);
        setMessage("Select or enter a Gerrit change upon which to base the new submit rule.");
        setControl(composite);
    }
    
    /**
     * Get the display name.
     * 
     * @return The display name.
     */
    public String getDisplayName() {
    	// Trimming has no effect on a name that passed canFinish, since any space blocks
    	// finishing.
    	return displayNameText.getText().trim();
    }
    
    /**
     * Get the action if satisfied.
     * 
     * @return The action.
     */
    public String getActionIfSatisfied() {
    	return satisfiedCombo.getText();
    }
    
    /**
     * Get the action if not satisfied.
     * 
     * @return The action.
     */
    public String getActionIfNotSatisfied() {
    	return notSatisfiedCombo.getText();
    }
    
    /**
     * Get selected Change ID.
     * 
     * @return selected Change ID.
     */
    public String getChangeId() {
    	// Returned untrimmed, unlike the display name.
    	return changeIdText.getText();
    }
    
    /**
     * Copy voting details?
     * 
     * @return <code>true</code> if voting details are to be copied, else <code>false</code>.
     */
    public boolean isCopyVotingDetails() {
    	return copyVotingDetailsButton.getSelection();
    }
    
    /**
     * Copy commit and change details?
     * 
     * @return <code>true</code> if commit and change details are to be copied, else <code>false</code>.
     */
    public boolean isCopyCommitAndChangeDetails() {
    	return copyCommitChangeDetailsButton.getSelection();
    }
    
    /**
     * Copy commit stats?
     * 
     * @return <code>true</code> if commit stats are to be copied, else <code>false</code>.
     */
    public boolean isCopyCommitStats() {
    	return copyCommitStatsButton.getSelection();
    }
    
    /**
     * Copy user and group details?
     * 
     * @return <code>true</code> if user and group details are to be copied, else <code>false</code>.
     */
    public boolean isCopyUserAndGroupDetails() {
    	return copyUserGroupDetailsButton.getSelection();
    }
    
    /**
     * Get the change ID from the given change.
     * 
     * @param change A change.
     * @return the change ID from the given change.
     */
    private String getChangeId(GerritChangeSite change) {
    	// The change number: it names one change, which the Change-Id after the last "~" of the
    	// REST id ("proj~master~I1a2b") does not once the change is cherry-picked to a branch.
    	return Integer.toString(change.getChangeInfo().getNumber());
    }

    /**
     * Can the wizard finish?
     * 
     * @return <code>true</code> if the wizard can finish, else <code>false</code>.
     */
    public boolean canFinish() {
    	boolean containsBlanks = true;
    	// Only the space character is rejected, and the check uses the untrimmed text, so leading
    	// or trailing spaces also block finishing.
    	if (displayNameText.getText().indexOf(" ") != -1) {
    		setErrorMessage("Display name cannot contain blanks.");
    	} else {
    		setErrorMessage(null);
    		containsBlanks = false;
    	}
    	// The change ID only needs some non-blank content; it is not checked further here.
    	if (displayNameText.getText().trim().length() > 0 
    			&& changeIdText.getText().trim().length() > 0 && !containsBlanks) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
	 * Add a query.
	 */
	private void addQuery() {
		GerritSite gerritSite = getGerritSite();
		// The new query is stored under the site, so it also appears in other views of that site.
		GerritQueryWizard wizard = new GerritQueryWizard(null, gerritSite);
		WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
		if (wizardDialog.open() == WizardDialog.OK) {
			GerritQuerySite query = new GerritQuerySite(wizard.getQueryTitle(), wizard.getQueryString());
			query.setProjectId(wizard.getProjectId());
			query.setServerUrl(wizard.getServerUrl());
			query.setRepoUrl(wizard.getRepoUrl());
			query.setParent(gerritSite);
			GerritQuerySite.storeQuery(query, gerritSite);
			GalroToSiteView view = GalroToSiteView.getView();
        	// The site model is always reloaded, so this page's tree shows the new query. The site
        	// view is refreshed only while it is open.
        	gerritSite.refresh();
        	if (view != null) {
        		view.refresh(gerritSite);
        	}
        	treeViewer.refresh();
		}
	}
	
	/**
	 * Get the Gerrit site.
	 * 
	 * @return the Gerrit site.
	 */
	private GerritSite getGerritSite() {
		// Handle different kinds of wizards (a bit clunky)
		if (getWizard() instanceof GerritWorkflowWizard) {
			// Any wizard other than GerritWorkflowWizard must be a
			// GerritWorkflowChangeBasedRuleWizard, or the cast throws.
			return ((GerritWorkflowWizard) getWizard()).getGerritSite();
		} else {
			return ((GerritWorkflowChangeBasedRuleWizard) getWizard()).getGerritSite();
		}
	}

   /**
    * Finish the wizard and close it.
    */
    private void finishAndClose() {
    	// This has the same hosting rule as getGerritSite: only these two wizard types can close
    	// the page.
    	if (getWizard() instanceof GerritWorkflowWizard) {
			((GerritWorkflowWizard) getWizard()).finishAndClose();
		} else {
			((GerritWorkflowChangeBasedRuleWizard) getWizard()).finishAndClose();			
		}
    }

}
