/*
 * Builds the first page of the submit rule wizard, where the user edits the rule's display name,
 * its actions when satisfied and not satisfied, and its list of voting conditions. It works
 * directly on the SubmitRule obtained from the wizard. Voting condition add, change, copy and
 * delete each open a nested voting condition wizard or a confirmation and change the rule at once,
 * while the name and actions are written back only when the wizard calls performFinish. The table
 * reads the rule's list on every refresh, and the buttons, the double-click and the context menu
 * all call the same four private operations, enabled by how many rows are selected.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.gerrit.workflow.Activator;
import com.galroto.gerrit.workflow.model.SubmitRule;
import com.galroto.gerrit.workflow.model.VotingCondition;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class GerritWorkflowSubmitRuleWizardMainPage extends WizardPage {

	private Text displayNameText;
	private Combo satisfiedCombo;
	private Combo notSatisfiedCombo;
	private TableViewer tableViewer;
	private Button changeButton; 
	private Button copyButton; 
	private Button deleteButton;
	/**
	 * Same instance the wizard returns from getSubmitRule, set in createControl; the content
	 * provider, performFinish and the voting condition operations all use it.
	 */
	private SubmitRule submitRule;
	/**
	 * Indexed in parallel with columnLayouts: column i gets header i and layout i.
	 */
	private String[] columnHeaders = { "Voting Category", "Value", "Filters" };
	/**
	 * Each ColumnWeightData is weight, minimum width, resizable, so the table width is split
	 * 100:40:250 with those same minimum pixel widths.
	 */
	private ColumnLayoutData[] columnLayouts = { new ColumnWeightData(100, 100, true), new ColumnWeightData(40, 40, true),
			new ColumnWeightData(250, 250, true) };
	
	public GerritWorkflowSubmitRuleWizardMainPage() {
		super("mainPage", "Actions and Voting Conditions", Activator.getDefault().getImageDescriptor("gerrit_workflow_wizban.png"));
	}

	public void createControl(Composite parent) {
		// Fetched first because the widgets below are filled from it.
		submitRule = ((GerritWorkflowSubmitRuleWizard)getWizard()).getSubmitRule();
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite displayNameGroup = new Composite(composite, SWT.NONE);
		GridLayout displayNameLayout = new GridLayout();
		displayNameLayout.numColumns = 2;
		displayNameGroup.setLayout(displayNameLayout);
		displayNameGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label displayNameLabel = new Label(displayNameGroup, SWT.NONE);
		displayNameLabel.setText("Display name:");
		
		displayNameText = new Text(displayNameGroup, SWT.BORDER);
		displayNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (submitRule.getDisplayName() != null) {
			displayNameText.setText(submitRule.getDisplayName());
		}
		displayNameText.addModifyListener(new ModifyListener(){

			public void modifyText(ModifyEvent e) {
				boolean containsBlanks;
				
				// Any space rejects the name, wherever it is; for example "my rule" shows the
				// error and leaves the page incomplete.
				if (displayNameText.getText().indexOf(" ") != -1) {
					setErrorMessage("Display name cannot contain blanks.");
					containsBlanks = true;
				} else {
					setErrorMessage(null);
					containsBlanks = false;
				}
				
				// The trim test only matters for the empty name: "" has no blank, trims to length
				// 0, and leaves the page incomplete with no error message.
				setPageComplete(displayNameText.getText().trim().length() > 0 && !containsBlanks);
			}
			
		});
		
		Group actionGroup = new Group(composite, SWT.NONE);
		actionGroup.setText("Action:");
		GridLayout actionLayout = new GridLayout();
		actionLayout.numColumns = 4;
		actionGroup.setLayout(actionLayout);
		actionGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label satisfiedLabel = new Label(actionGroup, SWT.NONE);
		satisfiedLabel.setText("Satisfied:");
		satisfiedCombo = new Combo(actionGroup, SWT.READ_ONLY | SWT.BORDER);
		// The empty first entry stands for no action; performFinish turns it into null.
		satisfiedCombo.add(""); 
		satisfiedCombo.add("allow");
		satisfiedCombo.add("block");
		satisfiedCombo.add("ignore");
		// On a READ_ONLY combo SWT only takes the text when it matches one of the items above, so
		// a stored action outside that list leaves nothing shown.
		if (submitRule.getActionIfSatisfied() != null) satisfiedCombo.setText(submitRule.getActionIfSatisfied());
		
		Label notSatisfiedLabel = new Label(actionGroup, SWT.NONE);
		notSatisfiedLabel.setText("Not satisfied:");
		notSatisfiedCombo = new Combo(actionGroup, SWT.READ_ONLY | SWT.BORDER);	
		notSatisfiedCombo.add("");		
		notSatisfiedCombo.add("allow");
		notSatisfiedCombo.add("block");
		notSatisfiedCombo.add("ignore");
		if (submitRule.getActionIfNotSatisfied() != null) notSatisfiedCombo.setText(submitRule.getActionIfNotSatisfied());
		
		Group votingConditionsGroup = new Group(composite, SWT.NONE);
		votingConditionsGroup.setText("Voting conditions:");
		GridLayout votingConditionsLayout = new GridLayout();
		votingConditionsLayout.numColumns = 2;
		votingConditionsGroup.setLayout(votingConditionsLayout);
		votingConditionsGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// SWT.MULTI allows several rows to be selected at once, which Delete handles while Change
		// and Copy need exactly one.
		Table table = new Table(votingConditionsGroup, SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 200;
		table.setLayoutData(data);
		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		tableViewer = new TableViewer(table);
		tableViewer.setContentProvider(new VotingConditionsContentProvider());
		tableViewer.setLabelProvider(new VotingConditionsLabelProvider());
		// Layout data is added in the same order as the columns are created, since TableLayout
		// matches them by index.
		for (int i = 0; i < columnHeaders.length; i++) {
			tableLayout.addColumnData(columnLayouts[i]);
			TableColumn tc = new TableColumn(table, SWT.NONE, i);
			tc.setResizable(columnLayouts[i].resizable);
			tc.setText(columnHeaders[i]);
		}
		// The page itself is the input only so the viewer has one; the content provider ignores it
		// and reads submitRule, so refresh alone shows list changes.
		tableViewer.setInput(this);
		
		Composite buttonGroup = new Composite(votingConditionsGroup, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 1;
		buttonGroup.setLayout(buttonLayout);
		buttonGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		
		final Button addButton = new Button(buttonGroup, SWT.PUSH);
		addButton.setText("Add");
		addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		changeButton = new Button(buttonGroup, SWT.PUSH);
		changeButton.setText("Change");
		changeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Change, Copy and Delete start disabled because nothing is selected yet;
		// setButtonEnableMent enables them.
		changeButton.setEnabled(false);
		copyButton = new Button(buttonGroup, SWT.PUSH);
		copyButton.setText("Copy");
		copyButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		copyButton.setEnabled(false);
		deleteButton = new Button(buttonGroup, SWT.PUSH);
		deleteButton.setText("Delete");
		deleteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		deleteButton.setEnabled(false);
		
		// One listener serves all four buttons and dispatches on the event source.
		SelectionListener selectionListener = new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if (e.getSource() == addButton) {
					// Opens the voting condition wizard with no template and mode 0.
					addVotingCondition(null, 0);
				} else if (e.getSource() == changeButton) {
					changeVotingCondition();
				} else if (e.getSource() == copyButton) {
					copyVotingCondition();
				} else if (e.getSource() == deleteButton) {
					deleteVotingCondition();
				}
			}
		};
		addButton.addSelectionListener(selectionListener);
		changeButton.addSelectionListener(selectionListener);
		copyButton.addSelectionListener(selectionListener);
		deleteButton.addSelectionListener(selectionListener);
		
		
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener(){

			public void selectionChanged(
					SelectionChangedEvent event) {
				setButtonEnableMent();
			}
			
		});
		
		// Opening a row, such as by double-click, edits the first selected condition just as
		// Change does.
		tableViewer.addOpenListener(new IOpenListener() {

			public void open(OpenEvent event) {
				changeVotingCondition();
			}
			
		});
		
		
		// add popup menu to table
		MenuManager menuMgr = new MenuManager("votingConditionsPopup");
		Menu menu = menuMgr.createContextMenu(table);
		// The menu is rebuilt on each show from the current selection: Add always, Change and Copy
		// only with exactly one row, Delete with one or more.
		menuMgr.addMenuListener(new IMenuListener() {

			public void menuAboutToShow(IMenuManager manager) {
				// Add voting condition
				Action addAction = new Action() {
					public String getText() {
						return "Add voting condition...";
					}
					
					public void run() {
						addVotingCondition(null, 0);
					}
				};
				manager.add(addAction);
				
				if (!tableViewer.getSelection().isEmpty()) {
					manager.add(new Separator());
					
					if (((IStructuredSelection)tableViewer.getSelection()).size() == 1) {
						// Change voting condition
						Action changeAction = new Action() {
							public String getText() {
								return "Change voting condition...";
							}
							
							public void run() {
								changeVotingCondition();
							}
						};
						manager.add(changeAction);
						
						// Copy voting condition
						Action copyAction = new Action() {
							public String getText() {
								return "Copy voting condition...";
							}
							
							public void run() {
								copyVotingCondition();
							}
						};
						manager.add(copyAction);
					}
					
					Action deleteAction = new Action() {
						public String getText() {
							return "Delete voting condition...";
						}
						
						public void run() {
							deleteVotingCondition();
						}
					};
					manager.add(deleteAction);
				}
			}
		});
		// Clears the manager before each show so menuAboutToShow does not append its actions again
		// to the previous ones.
		menuMgr.setRemoveAllWhenShown(true);
		table.setMenu(menu);
		
		// Complete at the start only if the rule already has a non-empty name; the modify listener
		// runs only after the user edits, so a stored name is not checked for blanks here.
		setPageComplete(submitRule.getDisplayName() != null && submitRule.getDisplayName().length() > 0);
		setMessage("Set display name, actions, and voting conditions for submit rule.");
		setControl(composite);
	}

	/**
	 * Called by the wizard's performFinish; voting conditions were already applied to the rule as
	 * the user edited them, so only name and actions are written here, with an empty combo stored
	 * as null.
	 */
	public void performFinish() {
		submitRule.setDisplayName(displayNameText.getText());
		if (satisfiedCombo.getText().length() == 0) {
			submitRule.setActionIfSatisfied(null);
		} else {
			submitRule.setActionIfSatisfied(satisfiedCombo.getText());
		}
		if (notSatisfiedCombo.getText().length() == 0) {
			submitRule.setActionIfNotSatisfied(null);
		} else {
			submitRule.setActionIfNotSatisfied(notSatisfiedCombo.getText());
		}
	}
	
	/**
	 * Change and Copy need exactly one selected row, Delete one or more; for example, selecting
	 * three rows enables only Delete.
	 */
	private void setButtonEnableMent() {
		changeButton.setEnabled(((IStructuredSelection)tableViewer.getSelection()).size() == 1);
		copyButton.setEnabled(((IStructuredSelection)tableViewer.getSelection()).size() == 1);
		deleteButton.setEnabled(!tableViewer.getSelection().isEmpty());
	}
	
	private void addVotingCondition(VotingCondition copyVotingCondition, int mode) {
		// Passes the editor input, an optional template condition and the mode to the nested
		// wizard; only on OK is its result appended to the rule, so a cancelled dialog adds
		// nothing.
		GerritWorkflowVotingConditionWizard wizard = new GerritWorkflowVotingConditionWizard(((GerritWorkflowSubmitRuleWizard)getWizard()).getEditorInput(), copyVotingCondition, mode);
		WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
		if (wizardDialog.open() == WizardDialog.OK) {
			VotingCondition votingCondition = wizard.getVotingCondition();
			submitRule.addVotingCondition(votingCondition);
			tableViewer.refresh();
			setButtonEnableMent();
		}
	}
	
	private void changeVotingCondition() {
		// Uses the first selected element, reached from the Change button or menu (enabled for
		// exactly one row) or from the open listener.
		VotingCondition votingCondition = (VotingCondition)((IStructuredSelection)tableViewer.getSelection()).getFirstElement();
		GerritWorkflowVotingConditionWizard wizard = new GerritWorkflowVotingConditionWizard(((GerritWorkflowSubmitRuleWizard)getWizard()).getEditorInput(), votingCondition, 1);
		WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
		// The dialog result is ignored: the condition is handed over in place with mode 1, and the
		// table is refreshed either way to show whatever state it holds afterwards.
		wizardDialog.open();
		tableViewer.refresh();
		setButtonEnableMent();
	}
	
	private void copyVotingCondition() {
		VotingCondition votingCondition = (VotingCondition)((IStructuredSelection)tableViewer.getSelection()).getFirstElement();
		
		try {
			// The clone is the template in mode 2, so the selected condition stays untouched and
			// the copy is appended only on OK; if cloning throws, nothing is added and no message
			// appears.
			addVotingCondition((VotingCondition)votingCondition.clone(), 2);
		} catch (CloneNotSupportedException e) {
		}
	}
	
	@SuppressWarnings("unchecked")
	private void deleteVotingCondition() {
		boolean decision = MessageDialog.openQuestion(Display.getDefault()
				.getActiveShell(), "Delete Voting Condition",
				"Are you sure you want to delete the selected voting conditions?");
		
		if (decision) {
			IStructuredSelection selection = (IStructuredSelection)tableViewer.getSelection();
			List votingConditionsToDelete = selection.toList();
			List<VotingCondition> newVotingConditions = new ArrayList<VotingCondition>();
			
			// whatever left in newVotingConditions after cycling through all the existing voting conditions are those that were not selected.
			SubmitRule submitRule = ((GerritWorkflowSubmitRuleWizard)getWizard()).getSubmitRule();
			// contains compares with equals, so which conditions are dropped depends on how
			// VotingCondition defines equality.
			for (VotingCondition votingCondition : submitRule.getVotingConditions()) {
				if (!votingConditionsToDelete.contains(votingCondition)) {
					newVotingConditions.add(votingCondition);
				}
			}
			
			// Installs a new list holding the unselected conditions in their original order,
			// instead of removing items from the existing list.
			submitRule.setVotingConditions(newVotingConditions);
			
			tableViewer.refresh();
			setButtonEnableMent();
		}
	}
	
	/**
	 * Ignores the viewer input and always returns the page's rule's current voting conditions.
	 */
	class VotingConditionsContentProvider implements IStructuredContentProvider {

		public void dispose() {
			// do nothing.
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// do nothing.
		}

		public Object[] getElements(Object obj) {
			return submitRule.getVotingConditions().toArray();
		}
		
	}
	
	class VotingConditionsLabelProvider extends LabelProvider implements ITableLabelProvider {

		public String getColumnText(Object element, int columnIndex) {
			VotingCondition votingCondition = (VotingCondition)element;
			switch (columnIndex) {
			case 0:
				return votingCondition.getVotingCategory();
				
			case 1:
				// VALUE_NONE means any value
				if (votingCondition.getValue() == VotingCondition.VALUE_NONE) {
					return "";
				} else {
					// Any other value is shown as its number, for example -2 as "-2".
					return Integer.toString(votingCondition.getValue());
				}
				
			case 2:
				// The condition builds its own filter text, given the wizard's editor input.
				return votingCondition.getFiltersAsString(((GerritWorkflowSubmitRuleWizard)getWizard()).getEditorInput());
			}
			
			return "";
		}

		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 1) {
				VotingCondition votingCondition = (VotingCondition)element;
				// Values -1 and 1 pick the verify icon when the category is "Verified" and
				// otherwise the code review icon; -2, 0 and 2 map to one icon each; any other
				// value gets none, so Verified +2 shows code-review+2.ico.
				switch(votingCondition.getValue()) {
				case VotingCondition.VALUE_NONE:
					return null;
					
				case -1:
					if (votingCondition.getVotingCategory().equals("Verified")) {
						return Activator.getDefault().getImage("verify-1.ico");
					}
					return Activator.getDefault().getImage("code-review-1.ico");
					
				case -2:
					return Activator.getDefault().getImage("code-review-2.ico");
					
				case 0:
					return Activator.getDefault().getImage("no_vote.gif");
					
				case 1:
					if (votingCondition.getVotingCategory().equals("Verified")) {
						return Activator.getDefault().getImage("verify+1.ico");
					}
					return Activator.getDefault().getImage("code-review+1.ico");
					
				case 2:
					return Activator.getDefault().getImage("code-review+2.ico");
				}
			}
			return null;
		}
	}
}
