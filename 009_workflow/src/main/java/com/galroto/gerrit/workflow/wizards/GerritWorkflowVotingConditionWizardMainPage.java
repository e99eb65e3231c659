/*
 * Builds an SWT wizard page that shows one voting condition's category, value, voter and
 * voter-group lists, vote count and sum bounds, vote range and ignore-flag checkboxes, and writes
 * them back on finish. createControl takes the condition from the owning wizard and fills every
 * control from it. It also wires listeners that keep the value and range combos in step with the
 * chosen category, and that edit the two lists through nested selection wizards. performFinish
 * copies the control state into the same condition object and creates filter objects as they
 * become needed. The two must run in that order, because performFinish reads the fields that
 * createControl assigns. Voter groups are shown under friendly names and turned back into
 * technical names only when saved.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.gerrit.workflow.Activator;
import com.galroto.gerrit.workflow.Version;
import com.galroto.gerrit.workflow.model.VoteAuthorFilter;
import com.galroto.gerrit.workflow.model.VoteCommitterFilter;
import com.galroto.gerrit.workflow.model.VoteCountingFilter;
import com.galroto.gerrit.workflow.model.VoteOwnerFilter;
import com.galroto.gerrit.workflow.model.VoteRangeFilter;
import com.galroto.gerrit.workflow.model.VoteSummingFilter;
import com.galroto.gerrit.workflow.model.VoteVoterFilter;
import com.galroto.gerrit.workflow.model.VotingCondition;
import com.galroto.gerrit.workflow.rest.GerritRestClient;

import java.util.ArrayList;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page that edits the VotingCondition held by the owning
 * GerritWorkflowVotingConditionWizard. The controls are filled from that object in createControl,
 * and the object is changed only in performFinish. The number fields use their own "not set"
 * values: -1 for vote counts, and VALUE_NONE for the value, sums and range bounds.
 */
public class GerritWorkflowVotingConditionWizardMainPage extends WizardPage {

	/**
	 * Assigned in createControl from the owning wizard; performFinish writes every setting into
	 * this object.
	 */
	private VotingCondition votingCondition;
	/**
	 * The category choice decides which items the value and range combos offer; see updateCombo.
	 */
	private Combo votingCategoryCombo;
	private Combo valueCombo;
	/**
	 * Holds voter names as the user selection wizard returns them; performFinish saves them
	 * unchanged.
	 */
	private List voterList;
	/**
	 * Holds friendly group names for display; performFinish maps each one back to its technical
	 * name.
	 */
	private List voterGroupList;
	/**
	 * Count fields: an empty field means no bound, and the model stores that as -1.
	 */
	private Text minCountText;
	private Text maxCountText;
	/**
	 * Sum fields: an empty field means no bound, and the model stores that as VALUE_NONE.
	 */
	private Text minSumText;
	private Text maxSumText;
	/**
	 * The range bound combos get the same items and leading blank entry that updateCombo gives the
	 * value combo.
	 */
	private Combo lowerRangeCombo;
	private Combo upperRangeCombo;
	/**
	 * Each pair of checkboxes maps to the two flags of one filter object: author, committer or
	 * owner.
	 */
	private Button ignoreAuthorVotesButton;
	private Button ignoreNonAuthorVotesButton;
	private Button ignoreCommitterVotesButton;
	private Button ignoreNonCommitterVotesButton;
	private Button ignoreOwnerVotesButton;
	private Button ignoreNonOwnerVotesButton;

	/**
	 * Width hint, in pixels, for the four number text fields.
	 */
	private static final int NUMBER_WIDTH = 100;
	/**
	 * Size hints, in pixels, shared by the voter list and the voter-group list.
	 */
	private static final int LIST_WIDTH = 150;
	private static final int LIST_HEIGHT = 75;

	/**
	 * Registers the page as mainPage, with its title and the plugin's banner image.
	 */
	public GerritWorkflowVotingConditionWizardMainPage() {
		super("mainPage", "Voting Condition", Activator.getDefault().getImageDescriptor("gerrit_workflow_wizban.png")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public void createControl(Composite parent) {
		// The cast requires this page to belong to a GerritWorkflowVotingConditionWizard; every
		// control below is filled from the condition fetched here.
		this.votingCondition = ((GerritWorkflowVotingConditionWizard)getWizard()).getVotingCondition();
		Composite composite = new Composite(parent, SWT.NONE);
		// Four columns put the category and value label/combo pairs on one row; the filters group
		// below spans all four.
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label votingCategoryLabel = new Label(composite, SWT.NONE);
		votingCategoryLabel.setText("Voting category:");
		
		// READ_ONLY limits the text to one of the two items added here.
		this.votingCategoryCombo = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		votingCategoryCombo.add("Code-Review");
		votingCategoryCombo.add("Verified");
		if (this.votingCondition == null) {
			// nothing was set previously
			votingCategoryCombo.setText("Code-Review");
		} else {
			votingCategoryCombo.setText(this.votingCondition.getVotingCategory());
		}

		// updates the allowed values in the voting value, lower and upper range combo box if the voting category selection is changed
		SelectionListener selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reads each combo's current text as a number before updateCombo clears it, then
				// rebuilds that combo's items for the new category and restores the choice. Blank
				// or unknown text maps to -3, which updateCombo leaves blank. For example, a value
				// of +2 under Code-Review followed by a switch to Verified gives value 2, and
				// updateCombo then shows +1.
				int value;
				if (valueCombo.getText().equals("+2")) {
					value = 2;
				} else if (valueCombo.getText().equals("+1")) {
					value = 1;
				} else if (valueCombo.getText().equals("0")) {
					value = 0;
				} else if (valueCombo.getText().equals("-1")) {
					value = -1;
				} else if (valueCombo.getText().equals("-2")) {
					value = -2;
				} else {
					value = -3;
				}
				// The rebuild must come after the read above, because updateCombo empties the
				// combo first.
				updateCombo(valueCombo, value);

				if (lowerRangeCombo.getText().equals("+2")) {
					value = 2;
				} else if (lowerRangeCombo.getText().equals("+1")) {
					value = 1;
				} else if (lowerRangeCombo.getText().equals("0")) {
					value = 0;
				} else if (lowerRangeCombo.getText().equals("-1")) {
					value = -1;
				} else if (lowerRangeCombo.getText().equals("-2")) {
					value = -2;
				} else {
					value = -3;
				}
				updateCombo(lowerRangeCombo, value);

				if (upperRangeCombo.getText().equals("+2")) {
					value = 2;
				} else if (upperRangeCombo.getText().equals("+1")) {
					value = 1;
				} else if (upperRangeCombo.getText().equals("0")) {
					value = 0;
				} else if (upperRangeCombo.getText().equals("-1")) {
					value = -1;
				} else if (upperRangeCombo.getText().equals("-2")) {
					value = -2;
				} else {
					value = -3;
				}
				updateCombo(upperRangeCombo, value);
			}
		};
		// The listener uses valueCombo and the range combos, which are created further down. It
		// only fires on a user selection, after createControl has returned, so those combos exist
		// by then.
		votingCategoryCombo.addSelectionListener(selectionListener);
		
		Label valueLabel = new Label(composite, SWT.NONE);
		valueLabel.setText("Value:");
		this.valueCombo = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		// updateCombo reads votingCategoryCombo, so the category text must already be set before
		// this call.
		this.updateCombo(this.valueCombo, this.votingCondition.getValue());
		
		Group filtersGroup = new Group(composite, SWT.NONE);
		filtersGroup.setText("Filters:");
		GridLayout filtersLayout = new GridLayout();
		filtersLayout.numColumns = 2;
		filtersGroup.setLayout(filtersLayout);
		// The filters group spans all four outer columns and lays out its own children in two
		// columns.
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 4;
		filtersGroup.setLayoutData(data);
		
		// Borderless holder that puts the voter and voter-group boxes side by side across both
		// filter columns; zero margins keep it flush with the group.
		Composite userGroup = new Composite(filtersGroup, SWT.NONE);
		GridLayout userLayout = new GridLayout();
		userLayout.numColumns = 2;
		userLayout.marginHeight = 0;
		userLayout.marginWidth = 0;
		userGroup.setLayout(userLayout);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		userGroup.setLayoutData(data);

		Group voterGroup = new Group(userGroup, SWT.NONE);
		voterGroup.setText("Voters:");
		GridLayout voterLayout = new GridLayout();
		voterLayout.numColumns = 2;
		voterGroup.setLayout(voterLayout);
		voterGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		// MULTI allows several entries to be selected, so Remove can delete more than one at once.
		this.voterList = new List(voterGroup, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = LIST_WIDTH;
		data.heightHint = LIST_HEIGHT;
		this.voterList.setLayoutData(data);
		// Without a voter filter, the list starts empty.
		if (this.votingCondition.getVoteVoterFilter() != null) {
			for (String user : this.votingCondition.getVoteVoterFilter().getVoters()) {
				this.voterList.add(user);
			}
		}
		Composite voterButtonGroup = new Composite(voterGroup, SWT.NONE);
		GridLayout voterButtonLayout = new GridLayout();
		voterButtonLayout.numColumns = 1;
		voterButtonGroup.setLayout(voterButtonLayout);
		voterButtonGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		Button addVoterButton = new Button(voterButtonGroup, SWT.PUSH);
		addVoterButton.setText("Add");
		addVoterButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final Button removeVoterButton = new Button(voterButtonGroup, SWT.PUSH);
		removeVoterButton.setText("Remove");
		removeVoterButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Starts disabled because nothing is selected yet; the shared listener enables it once an
		// entry is selected.
		removeVoterButton.setEnabled(false);
		
		Group voterGroupGroup = new Group(userGroup, SWT.NONE);
		voterGroupGroup.setText("Voter groups:");
		GridLayout voterGroupLayout = new GridLayout();
		voterGroupLayout.numColumns = 2;
		voterGroupGroup.setLayout(voterGroupLayout);
		voterGroupGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		this.voterGroupList = new List(voterGroupGroup, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = LIST_WIDTH;
		data.heightHint = LIST_HEIGHT;
		this.voterGroupList.setLayoutData(data);
		if (this.votingCondition.getVoteVoterFilter() != null) {
			for (String group : this.votingCondition.getVoteVoterFilter().getVoterGroups()) {
				// Stored technical names are shown under friendly names here; performFinish calls
				// getTechnicalName to reverse this.
				this.voterGroupList.add(GerritWorkflowGroupSelectionWizardMainPage.getFriendlyName(group, ((GerritWorkflowVotingConditionWizard)getWizard()).getEditorInput()));
			}
		}
		Composite voterGroupButtonGroup = new Composite(voterGroupGroup, SWT.NONE);
		GridLayout voterGroupButtonLayout = new GridLayout();
		voterGroupButtonLayout.numColumns = 1;
		voterGroupButtonGroup.setLayout(voterGroupButtonLayout);
		voterGroupButtonGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		Button addVoterGroupButton = new Button(voterGroupButtonGroup, SWT.PUSH);
		addVoterGroupButton.setText("Add");
		addVoterGroupButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final Button removeVoterGroupButton = new Button(voterGroupButtonGroup, SWT.PUSH);
		removeVoterGroupButton.setText("Remove");
		removeVoterGroupButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		removeVoterGroupButton.setEnabled(false);

		SelectionListener listSelectionListener = new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// One listener serves both lists and all four buttons and tells them apart by the
				// event source.
				if (e.getSource() == voterList) {
					// Remove is enabled only while at least one entry is selected.
					removeVoterButton.setEnabled(voterList.getSelectionCount() > 0);
					
				} else if (e.getSource() == voterGroupList) {
					removeVoterGroupButton.setEnabled(voterGroupList.getSelectionCount() > 0);
					
				} else if (e.getSource() == removeVoterButton) {
					// Removes every selected entry at once. Nothing is selected afterwards, so the
					// button is disabled again.
					voterList.remove(voterList.getSelectionIndices());
					removeVoterButton.setEnabled(false);
					
				} else if (e.getSource() == removeVoterGroupButton) {
					voterGroupList.remove(voterGroupList.getSelectionIndices());
					removeVoterGroupButton.setEnabled(false);
	
				} else if (e.getSource() == addVoterButton) {
					// Opens the user selection wizard with the editor input and the current list;
					// the list changes only when the dialog returns OK.
					GerritWorkflowUserSelectionWizard wizard = new GerritWorkflowUserSelectionWizard(
								((GerritWorkflowVotingConditionWizard)getWizard()).getEditorInput(),
								4,
								voterList);
					WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
					if (wizardDialog.open() == WizardDialog.OK) {
						for (String user : wizard.getUsers()) {
							// The indexOf check skips users already present, so adding the same
							// user twice leaves one entry.
							if (voterList.indexOf(user) == -1) {
								// voter not yet in the list
								voterList.add(user);
							}
						}
					}
					
				} else if (e.getSource() == addVoterGroupButton) {
					GerritWorkflowGroupSelectionWizard wizard = new GerritWorkflowGroupSelectionWizard(
							((GerritWorkflowVotingConditionWizard)getWizard()).getEditorInput(),
							4,
							voterGroupList);
					WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
					if (wizardDialog.open() == WizardDialog.OK) {
						for (String group : wizard.getGroups()) {
							// Duplicates are detected by friendly name, because that is the form
							// the list stores.
							if (voterGroupList.indexOf(GerritWorkflowGroupSelectionWizardMainPage.getFriendlyName(group, ((GerritWorkflowVotingConditionWizard)getWizard()).getEditorInput())) == -1) {
								// group not yet in the list
								voterGroupList.add(GerritWorkflowGroupSelectionWizardMainPage.getFriendlyName(group, ((GerritWorkflowVotingConditionWizard)getWizard()).getEditorInput()));
							}
						}
					}
				}
			}
		};
		
		// All six widgets share this listener; a widget left unregistered would not react at all.
		this.voterList.addSelectionListener(listSelectionListener);
		this.voterGroupList.addSelectionListener(listSelectionListener);
		addVoterButton.addSelectionListener(listSelectionListener);
		removeVoterButton.addSelectionListener(listSelectionListener);
		addVoterGroupButton.addSelectionListener(listSelectionListener);
		removeVoterGroupButton.addSelectionListener(listSelectionListener);
		
		// The count, sum and range groups each span both filter columns and hold two label/field
		// pairs in four columns.
		Group voteCountGroup = new Group(filtersGroup, SWT.NONE);
		voteCountGroup.setText("Vote count:");
		GridLayout voteCountLayout = new GridLayout();
		voteCountLayout.numColumns = 4;
		voteCountGroup.setLayout(voteCountLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		voteCountGroup.setLayoutData(data);

		Label voteCountMinLabel = new Label(voteCountGroup, SWT.NONE);
		voteCountMinLabel.setText("Min:");
		this.minCountText = new Text(voteCountGroup, SWT.BORDER);
		data = new GridData();
		data.widthHint = NUMBER_WIDTH;
		minCountText.setLayoutData(data);
		if (this.votingCondition.getVoteCountingFilter() != null) {
			// A stored -1 means no bound, so the field stays empty.
			if (this.votingCondition.getVoteCountingFilter().getMinCount() != -1) {
				minCountText.setText(Integer.toString(this.votingCondition.getVoteCountingFilter().getMinCount()));
			}
		}
		
		Label voteCountMaxLabel = new Label(voteCountGroup, SWT.NONE);
		voteCountMaxLabel.setText("Max:");
		this.maxCountText = new Text(voteCountGroup, SWT.BORDER);
		data = new GridData();
		data.widthHint = NUMBER_WIDTH;
		this.maxCountText.setLayoutData(data);
		if (this.votingCondition.getVoteCountingFilter() != null) {
			if (this.votingCondition.getVoteCountingFilter().getMaxCount() != -1) {
				this.maxCountText.setText(Integer.toString(this.votingCondition.getVoteCountingFilter().getMaxCount()));
			}
		}
		
		Group voteSumGroup = new Group(filtersGroup, SWT.NONE);
		voteSumGroup.setText("Vote sum:");
		GridLayout voteSumLayout = new GridLayout();
		voteSumLayout.numColumns = 4;
		voteSumGroup.setLayout(voteSumLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		voteSumGroup.setLayoutData(data);

		Label voteSumMinLabel = new Label(voteSumGroup, SWT.NONE);
		voteSumMinLabel.setText("Min:");
		this.minSumText = new Text(voteSumGroup, SWT.BORDER);
		data = new GridData();
		data.widthHint = NUMBER_WIDTH;
		this.minSumText.setLayoutData(data);
		if (this.votingCondition.getVoteSummingFilter() != null) {
			// A stored VALUE_NONE means no bound, so the field stays empty, and an empty field is
			// saved back as VALUE_NONE.
			if (this.votingCondition.getVoteSummingFilter().getMinSum() != VotingCondition.VALUE_NONE) {
				this.minSumText.setText(Integer.toString(this.votingCondition.getVoteSummingFilter().getMinSum()));
			}
		}
		
		Label voteSumMaxLabel = new Label(voteSumGroup, SWT.NONE);
		voteSumMaxLabel.setText("Max:");
		this.maxSumText = new Text(voteSumGroup, SWT.BORDER);
		data = new GridData();
		data.widthHint = NUMBER_WIDTH;
		this.maxSumText.setLayoutData(data);
		if (this.votingCondition.getVoteSummingFilter() != null) {
			if (this.votingCondition.getVoteSummingFilter().getMaxSum() != VotingCondition.VALUE_NONE) {
				this.maxSumText.setText(Integer.toString(this.votingCondition.getVoteSummingFilter().getMaxSum()));
			}
		}
		
		Group voteRangeGroup = new Group(filtersGroup, SWT.NONE);
		voteRangeGroup.setText("Vote range:");
		GridLayout voteRangeLayout = new GridLayout();
		voteRangeLayout.numColumns = 4;
		voteRangeGroup.setLayout(voteRangeLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		voteRangeGroup.setLayoutData(data);

		Label voteRangeLowerLabel = new Label(voteRangeGroup, SWT.NONE);
		voteRangeLowerLabel.setText("Lower:");
		this.lowerRangeCombo = new Combo(voteRangeGroup, SWT.BORDER | SWT.READ_ONLY);
		// VALUE_NONE reaches updateCombo, matches no case there, and leaves the combo blank.
		int value;
		// A missing range filter and a stored open bound both end up as VALUE_NONE.
		if (votingCondition.getVoteRangeFilter() != null) {
			if (votingCondition.getVoteRangeFilter().getLowerRange() != VotingCondition.VALUE_NONE) {
				value = votingCondition.getVoteRangeFilter().getLowerRange();
			} else {
				value = VotingCondition.VALUE_NONE;
			}
		} else {
			value = VotingCondition.VALUE_NONE;
		}
		updateCombo(lowerRangeCombo, value);
		
		Label voteRangeUpperLabel = new Label(voteRangeGroup, SWT.NONE);
		voteRangeUpperLabel.setText("Upper:");
		this.upperRangeCombo = new Combo(voteRangeGroup, SWT.BORDER | SWT.READ_ONLY);
		// The upper bound goes through the same steps and reuses the value variable.
		if (votingCondition.getVoteRangeFilter() != null) {
			if (votingCondition.getVoteRangeFilter().getUpperRange() != VotingCondition.VALUE_NONE) {
				value = votingCondition.getVoteRangeFilter().getUpperRange();
			} else {
				value = VotingCondition.VALUE_NONE;
			}
		} else {
			value = VotingCondition.VALUE_NONE;
		}
		updateCombo(upperRangeCombo, value);
		
		VerifyListener verifyListener = new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Rejects the whole insertion if any character is not a minus sign or a digit, so
				// pasting 12a adds nothing. A deletion carries empty text, skips the loop and is
				// allowed. The position of the minus sign is not checked, so parseCount still has
				// to deal with text that does not parse.
				String text = e.text;
				for (int i=0; i < text.length(); i++) {
					if ("-0123456789".indexOf(text.substring(i, i+1)) == -1) {
						e.doit = false;
						return;
					}
				}
			}};
		minCountText.addVerifyListener(verifyListener);
		maxCountText.addVerifyListener(verifyListener);
		minSumText.addVerifyListener(verifyListener);
		maxSumText.addVerifyListener(verifyListener);

		// Unchecked by default; checked only when the author filter exists and has this flag set.
		this.ignoreAuthorVotesButton = new Button(filtersGroup, SWT.CHECK);
		this.ignoreAuthorVotesButton.setText("Ignore author votes");
		if (this.votingCondition.getVoteAuthorFilter() != null) {
			this.ignoreAuthorVotesButton.setSelection(this.votingCondition.getVoteAuthorFilter().isIgnoreAuthorVotes());
		}
		
		this.ignoreNonAuthorVotesButton = new Button(filtersGroup, SWT.CHECK);
		this.ignoreNonAuthorVotesButton.setText("Ignore non-author votes");
		if (this.votingCondition.getVoteAuthorFilter() != null) {
			this.ignoreNonAuthorVotesButton.setSelection(this.votingCondition.getVoteAuthorFilter().isIgnoreNonAuthorVotes());
		}

		this.ignoreCommitterVotesButton = new Button(filtersGroup, SWT.CHECK);
		this.ignoreCommitterVotesButton.setText("Ignore committer votes");
		if (this.votingCondition.getVoteCommitterFilter() != null) {
			this.ignoreCommitterVotesButton.setSelection(this.votingCondition.getVoteCommitterFilter().isIgnoreCommitterVotes());
		}
		
		this.ignoreNonCommitterVotesButton = new Button(filtersGroup, SWT.CHECK);
		this.ignoreNonCommitterVotesButton.setText("Ignore non-committer votes");
		if (this.votingCondition.getVoteCommitterFilter() != null) {
			this.ignoreNonCommitterVotesButton.setSelection(this.votingCondition.getVoteCommitterFilter().isIgnoreNonCommitterVotes());
		}
		
		this.ignoreOwnerVotesButton = new Button(filtersGroup, SWT.CHECK);
		this.ignoreOwnerVotesButton.setText("Ignore owner votes");
		if (this.votingCondition.getVoteOwnerFilter() != null) {
			this.ignoreOwnerVotesButton.setSelection(this.votingCondition.getVoteOwnerFilter().isIgnoreOwnerVotes());
		}
		
		this.ignoreNonOwnerVotesButton = new Button(filtersGroup, SWT.CHECK);
		this.ignoreNonOwnerVotesButton.setText("Ignore non-owner votes");
		if (this.votingCondition.getVoteOwnerFilter() != null) {
			this.ignoreNonOwnerVotesButton.setSelection(this.votingCondition.getVoteOwnerFilter().isIgnoreNonOwnerVotes());
		}

		// This version decides whether the owner checkboxes are offered.
		Version schemaVersion = ((GerritWorkflowVotingConditionWizard)getWizard()).getEditorInput().getSchemaVersion();
		
		// hide the owner filters in case that the gerrit version is not capable of processing it
		if (schemaVersion.compareTo(GerritRestClient.SCHEMA_VERSION_1_0_1) < 0) {
			// Clearing the selection as well as hiding the boxes means performFinish sees both
			// owner boxes unchecked and writes false to any existing owner filter.
			this.ignoreOwnerVotesButton.setSelection(false);
			this.ignoreOwnerVotesButton.setVisible(false);
			this.ignoreNonOwnerVotesButton.setSelection(false);
			this.ignoreNonOwnerVotesButton.setVisible(false);
		}

		// The page is always complete, so Finish is available without any edit; no field is
		// validated here.
		setPageComplete(true);
		setMessage("Set voting category, value, and filters for voting condition.");
		setControl(composite);
	}
	
	/**
	 * Rebuilds a combo's items for the current category, then selects the entry for value.
	 * removeAll runs first, so repeated calls never stack items. Code-Review offers +2, +1, 0, -1
	 * and -2; any other category text offers only +1, 0 and -1.
	 */
	private void updateCombo(Combo combo, int value) {
		combo.removeAll();
		// Only these three combos get a leading blank item, and choosing it clears the value or
		// range bound.
		if (combo == this.valueCombo || combo == this.lowerRangeCombo || combo == this.upperRangeCombo) {
			combo.add("");
		}
		if ("Code-Review".equals(this.votingCategoryCombo.getText())) {
			combo.add("+2");
		}
		combo.add("+1");
		combo.add("0");
		combo.add("-1");
		if ("Code-Review".equals(this.votingCategoryCombo.getText())) {
			combo.add("-2");
		}
		// A value outside -2..+2 (the -3 from the selection listener, or VALUE_NONE) matches no
		// case, so the combo stays blank after removeAll. Verified has no +2 or -2, so those values
		// are clamped: a Code-Review +2 becomes +1 after switching to Verified.
		switch (value) {
		case 2:
			if ("Verified".equals(this.votingCategoryCombo.getText())) {
				combo.setText("+1");
			} else {
				combo.setText("+2");
			}
			break;
		case 1:
			combo.setText("+1");
			break;
		case 0:
			combo.setText("0");
			break;
		case -1:
			combo.setText("-1");
			break;
		case -2:
			if ("Verified".equals(this.votingCategoryCombo.getText())) {
				combo.setText("-1");
			} else {
				combo.setText("-2");
			}
			break;
		}
	}

	/**
	 * Parses a vote count or sum field. Text that is not a number is treated as "not set".
	 */
	private static int parseCount(String text, int notSet) {
		// Integer.parseInt rejects a lone minus sign, a minus sign inside the digits and values
		// outside the int range, and each of these returns notSet. For example, 15 gives 15, a
		// lone minus gives notSet, and 3000000000 overflows and gives notSet.
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return notSet;
		}
	}

	/**
	 * Copies the control state into votingCondition and depends on createControl having run. A
	 * filter is created when a control holds a setting. Only the summing and range filters are
	 * ever removed; the other filters stay, and their fields are reset instead.
	 */
	public void performFinish() {
		// The category text is always one of the two read-only items.
		this.votingCondition.setVotingCategory(this.votingCategoryCombo.getText());
		
		// This is the reverse of the switch in updateCombo: each item text maps back to its
		// integer.
		if (this.valueCombo.getText().equals("+2")) {
			this.votingCondition.setValue(2);
		} else if (this.valueCombo.getText().equals("+1")) {
			this.votingCondition.setValue(1);
		} else if (this.valueCombo.getText().equals("0")) {
			this.votingCondition.setValue(0);
		} else if (this.valueCombo.getText().equals("-1")) {
			this.votingCondition.setValue(-1);
		} else if (this.valueCombo.getText().equals("-2")) {
			this.votingCondition.setValue(-2);
		} else {
			// A blank value combo is stored as VALUE_NONE.
			this.votingCondition.setValue(VotingCondition.VALUE_NONE);
		}
		
		// Copies the SWT item array into a new list before handing it to the filter.
		java.util.List<String> userList = new ArrayList<String>();
		for (String user : this.voterList.getItems()) {
			userList.add(user);
		}
		// An empty list with no existing filter creates nothing. If a filter exists, its voters
		// are replaced by the empty list and the filter stays.
		if (userList.size() == 0) {
			if (this.votingCondition.getVoteVoterFilter() != null) {
				this.votingCondition.getVoteVoterFilter().setVoters(userList);
			}
		} else {
			if (this.votingCondition.getVoteVoterFilter() == null) {
				this.votingCondition.setVoteVoterFilter(new VoteVoterFilter());
			}
			this.votingCondition.getVoteVoterFilter().setVoters(userList);
		}
		
		java.util.List<String> groupList = new ArrayList<String>();
		for (String group : this.voterGroupList.getItems()) {
			// Turns each friendly name shown in the list back into the technical name that the
			// model stores.
			groupList.add(GerritWorkflowGroupSelectionWizardMainPage.getTechnicalName(group, ((GerritWorkflowVotingConditionWizard)getWizard()).getEditorInput()));
		}
		// Same rule as for voters, and both share one VoteVoterFilter, so a filter created for
		// voters also receives the groups, and the other way round.
		if (groupList.size() == 0) {
			if (this.votingCondition.getVoteVoterFilter() != null) {
				this.votingCondition.getVoteVoterFilter().setVoterGroups(groupList);
			}
		} else {
			if (this.votingCondition.getVoteVoterFilter() == null) {
				this.votingCondition.setVoteVoterFilter(new VoteVoterFilter());
			}
			this.votingCondition.getVoteVoterFilter().setVoterGroups(groupList);
		}
		
		// This pattern repeats for all six boxes: a checked box creates its filter if needed and
		// sets the flag; an unchecked box only clears the flag on a filter that already exists.
		if (this.ignoreAuthorVotesButton.getSelection()) {
			if (this.votingCondition.getVoteAuthorFilter() == null) {
				this.votingCondition.setVoteAuthorFilter(new VoteAuthorFilter());
			}
			this.votingCondition.getVoteAuthorFilter().setIgnoreAuthorVotes(true);
		} else {
			if (this.votingCondition.getVoteAuthorFilter() != null) {
				this.votingCondition.getVoteAuthorFilter().setIgnoreAuthorVotes(false);
			}
		}

		// Shares the VoteAuthorFilter with the box above, so either box on its own can create the
		// filter.
		if (this.ignoreNonAuthorVotesButton.getSelection()) {
			if (this.votingCondition.getVoteAuthorFilter() == null) {
				this.votingCondition.setVoteAuthorFilter(new VoteAuthorFilter());
			}
			this.votingCondition.getVoteAuthorFilter().setIgnoreNonAuthorVotes(true);
		} else {
			if (this.votingCondition.getVoteAuthorFilter() != null) {
				this.votingCondition.getVoteAuthorFilter().setIgnoreNonAuthorVotes(false);
			}
		}

		if (this.ignoreCommitterVotesButton.getSelection()) {
			if (this.votingCondition.getVoteCommitterFilter() == null) {
				this.votingCondition.setVoteCommitterFilter(new VoteCommitterFilter());
			}
			this.votingCondition.getVoteCommitterFilter().setIgnoreCommitterVotes(true);
		} else {
			if (this.votingCondition.getVoteCommitterFilter() != null) {
				this.votingCondition.getVoteCommitterFilter().setIgnoreCommitterVotes(false);
			}
		}

		if (this.ignoreNonCommitterVotesButton.getSelection()) {
			if (this.votingCondition.getVoteCommitterFilter() == null) {
				this.votingCondition.setVoteCommitterFilter(new VoteCommitterFilter());
			}
			this.votingCondition.getVoteCommitterFilter().setIgnoreNonCommitterVotes(true);
		} else {
			if (this.votingCondition.getVoteCommitterFilter() != null) {
				this.votingCondition.getVoteCommitterFilter().setIgnoreNonCommitterVotes(false);
			}
		}

		// On older schema versions the hidden owner boxes reach this point unchecked.
		if (this.ignoreOwnerVotesButton.getSelection()) {
			if (this.votingCondition.getVoteOwnerFilter() == null) {
				this.votingCondition.setVoteOwnerFilter(new VoteOwnerFilter());
			}
			this.votingCondition.getVoteOwnerFilter().setIgnoreOwnerVotes(true);
		} else {
			if (this.votingCondition.getVoteOwnerFilter() != null) {
				this.votingCondition.getVoteOwnerFilter().setIgnoreOwnerVotes(false);
			}
		}

		if (this.ignoreNonOwnerVotesButton.getSelection()) {
			if (this.votingCondition.getVoteOwnerFilter() == null) {
				this.votingCondition.setVoteOwnerFilter(new VoteOwnerFilter());
			}
			this.votingCondition.getVoteOwnerFilter().setIgnoreNonOwnerVotes(true);
		} else {
			if (this.votingCondition.getVoteOwnerFilter() != null) {
				this.votingCondition.getVoteOwnerFilter().setIgnoreNonOwnerVotes(false);
			}
		}

		
		// Blank or whitespace-only text means no minimum; -1 is written only when a counting
		// filter already exists.
		if (this.minCountText.getText().trim().length() == 0) {
			if (this.votingCondition.getVoteCountingFilter() != null) {
				this.votingCondition.getVoteCountingFilter().setMinCount(-1);
			}
		} else {
			if (this.votingCondition.getVoteCountingFilter() == null) {
				this.votingCondition.setVoteCountingFilter(new VoteCountingFilter());
			}
			// Text that passed the verify listener but still fails to parse, such as 5-, is saved
			// as -1, the same as an empty field.
			this.votingCondition.getVoteCountingFilter().setMinCount(parseCount(this.minCountText.getText(), -1));
		}
		
		if (this.maxCountText.getText().trim().length() == 0) {
			if (this.votingCondition.getVoteCountingFilter() != null) {
				this.votingCondition.getVoteCountingFilter().setMaxCount(-1);
			}
		} else {
			if (this.votingCondition.getVoteCountingFilter() == null) {
				this.votingCondition.setVoteCountingFilter(new VoteCountingFilter());
			}
			// Max count follows the same rule as min count and writes to the same
			// VoteCountingFilter.
			this.votingCondition.getVoteCountingFilter().setMaxCount(parseCount(this.maxCountText.getText(), -1));
		}
		
		// When both sum fields are empty, the whole summing filter is removed. If only one side is
		// empty, that side is stored as VALUE_NONE. The counting filter above works differently: its
		// object is kept and the empty side is set to -1.
		if (this.minSumText.getText().trim().length() == 0 && this.maxSumText.getText().length() == 0) {
			this.votingCondition.setVoteSummingFilter(null);
		} else {
			if (this.votingCondition.getVoteSummingFilter() == null) {
				this.votingCondition.setVoteSummingFilter(new VoteSummingFilter());
			}
			// Example: min 3 with max empty stores minSum 3 and maxSum VALUE_NONE; min text that
			// does not parse also falls back to VALUE_NONE.
			if (this.minSumText.getText().trim().length() != 0) {
				this.votingCondition.getVoteSummingFilter().setMinSum(parseCount(this.minSumText.getText(), VotingCondition.VALUE_NONE));
			} else {
				// VALUE_NONE marks this side of the sum as open.
				this.votingCondition.getVoteSummingFilter().setMinSum(VotingCondition.VALUE_NONE);
			}
			if (this.maxSumText.getText().trim().length() != 0) {
				this.votingCondition.getVoteSummingFilter().setMaxSum(parseCount(this.maxSumText.getText(), VotingCondition.VALUE_NONE));
			} else {
				this.votingCondition.getVoteSummingFilter().setMaxSum(VotingCondition.VALUE_NONE);
			}
		}
		
		// Same rule for the range: both combos blank removes the filter, and a single blank bound
		// is stored as VALUE_NONE. Combo text is only ever one of the items that updateCombo added.
		if (this.lowerRangeCombo.getText().trim().length() == 0 && this.upperRangeCombo.getText().length() == 0) {
			this.votingCondition.setVoteRangeFilter(null);
		} else {
			if (this.votingCondition.getVoteRangeFilter() == null) {
				this.votingCondition.setVoteRangeFilter(new VoteRangeFilter());
			}
			// Turns the item text back into the number it stands for; under Verified only +1, 0
			// and -1 can occur, because updateCombo offers nothing else.
			if (this.lowerRangeCombo.getText().equals("+2")) {
				this.votingCondition.getVoteRangeFilter().setLowerRange(2);
			} else if (this.lowerRangeCombo.getText().equals("+1")) {
				this.votingCondition.getVoteRangeFilter().setLowerRange(1);
			} else if (this.lowerRangeCombo.getText().equals("0")) {
				this.votingCondition.getVoteRangeFilter().setLowerRange(0);
			} else if (this.lowerRangeCombo.getText().equals("-1")) {
				this.votingCondition.getVoteRangeFilter().setLowerRange(-1);
			} else if (this.lowerRangeCombo.getText().equals("-2")) {
				this.votingCondition.getVoteRangeFilter().setLowerRange(-2);
			} else {
				// A blank lower bound is stored as VALUE_NONE. The upper bound below follows the
				// same rule.
				this.votingCondition.getVoteRangeFilter().setLowerRange(VotingCondition.VALUE_NONE);
			}
			if (this.votingCondition.getVoteRangeFilter() == null) {
				this.votingCondition.setVoteRangeFilter(new VoteRangeFilter());
			}
			// The upper bound uses the same mapping, so a blank upper combo next to a chosen lower
			// bound stores VALUE_NONE.
			if (this.upperRangeCombo.getText().equals("+2")) {
				this.votingCondition.getVoteRangeFilter().setUpperRange(2);
			} else if (this.upperRangeCombo.getText().equals("+1")) {
				this.votingCondition.getVoteRangeFilter().setUpperRange(1);
			} else if (this.upperRangeCombo.getText().equals("0")) {
				this.votingCondition.getVoteRangeFilter().setUpperRange(0);
			} else if (this.upperRangeCombo.getText().equals("-1")) {
				this.votingCondition.getVoteRangeFilter().setUpperRange(-1);
			} else if (this.upperRangeCombo.getText().equals("-2")) {
				this.votingCondition.getVoteRangeFilter().setUpperRange(-2);
			} else {
				this.votingCondition.getVoteRangeFilter().setUpperRange(VotingCondition.VALUE_NONE);
			}
		}
	}
}
