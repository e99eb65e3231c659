/*
 * Builds the wizard page where a submit rule's filters are edited in four tabs: commit stats,
 * change detail, user and commit detail. createControl takes the wizard's rule and clones it. It
 * fills every widget from the original rule and wires listeners so that each edit, add or remove
 * rewrites the clone through updateSubmitRule and refreshes a read-only summary of its filters.
 * Only performFinish writes the widgets back into the wizard's own rule. User and group lists are
 * filled through separate selection wizards, and group lists show friendly names that are turned
 * back into technical names when saved.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.gerrit.workflow.Activator;
import com.galroto.gerrit.workflow.Version;
import com.galroto.gerrit.workflow.model.ChangeDetailFilter;
import com.galroto.gerrit.workflow.model.CommitDetailFilter;
import com.galroto.gerrit.workflow.model.CommitStatsFilter;
import com.galroto.gerrit.workflow.model.SubmitRule;
import com.galroto.gerrit.workflow.model.UserFilter;
import com.galroto.gerrit.workflow.rest.GerritRestClient;

import java.util.ArrayList;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * The widget fields are assigned by the four create…Page methods and then read by the shared
 * listeners and by updateSubmitRule, so none of them may be used before createControl has built
 * all four tabs.
 */
public class GerritWorkflowSubmitRuleWizardFilterPage extends WizardPage {
	/**
	 * Read-only summary of the cloned rule's filters, rewritten after every change by the
	 * listeners, addUsers, addGroups and removeSelection.
	 */
	private Text fFiltersText;
	private Text fMinLinesInsertedText;
	private Text fMaxLinesInsertedText;
	private Text fMinLinesDeletedText;
	private Text fMaxLinesDeletedText;
	private Text fMinFilesModifiedText;
	private Text fMaxFilesModifiedText;
	private Text fBranchPatternText;
	private Text fChangeTopicPatternText;
	private List fChangeOwnerList;
	/**
	 * The four group lists (this one, fCurrentUserGroupList, fCommitterGroupList and
	 * fAuthorGroupList) hold friendly names for display; updateSubmitRule converts each item with
	 * getTechnicalName before storing it, while the user lists store their items unchanged.
	 */
	private List fChangeOwnerGroupList;
	private List fCurrentUserList;
	private List fCurrentUserGroupList;
	private Text fCommitMessagePatternText;
	private Text fCommitDeltaFilePatternText;
	private List fCommitterList;
	private List fCommitterGroupList;
	private List fAuthorList;
	private List fAuthorGroupList;
	/**
	 * Six check boxes on the User tab, laid out in author, committer and owner pairs; the owner
	 * pair is unchecked and hidden for older schema versions in createUserPage.
	 */
	private Button fIgnoreAuthorButton;
	private Button fIgnoreNonAuthorButton;
	private Button fIgnoreCommitterButton;
	private Button fIgnoreNonCommitterButton;
	private Button fIgnoreOwnerButton;
	private Button fIgnoreNonOwnerButton;
	/**
	 * Each of the eight lists has one Add and one Remove button; every Remove button starts
	 * disabled and is enabled by the shared selection listener only while its list has a
	 * selection.
	 */
	private Button fAddChangeOwnerButton;
	private Button fRemoveChangeOwnerButton;
	private Button fAddChangeOwnerGroupButton;
	private Button fRemoveChangeOwnerGroupButton;
	private Button fAddCurrentUserButton;
	private Button fRemoveCurrentUserButton;
	private Button fAddCurrentUserGroupButton;
	private Button fRemoveCurrentUserGroupButton;
	private Button fAddCommitterButton;
	private Button fRemoveCommitterButton;
	private Button fAddCommitterGroupButton;
	private Button fRemoveCommitterGroupButton;
	private Button fAddAuthorButton;
	private Button fRemoveAuthorButton;
	private Button fAddAuthorGroupButton;
	private Button fRemoveAuthorGroupButton;
	/**
	 * The wizard's rule: read to fill the widgets in the create…Page methods and written by this
	 * page only in performFinish.
	 */
	private SubmitRule fSubmitRule;
	/**
	 * Copy of fSubmitRule made in createControl that receives every intermediate update, so the
	 * summary can show the edited filters before the wizard finishes.
	 */
	private SubmitRule fClonedRule;

	/**
	 * Width hint, in pixels, for each of the six min/max number fields on the Commit Stats tab.
	 */
	private static final int MIN_MAX_WIDTH = 100;
	/**
	 * Width hint for the lists and the pattern fields; LIST_HEIGHT is the matching height hint
	 * that every user and group list gets.
	 */
	private static final int LIST_WIDTH = 300;
	private static final int LIST_HEIGHT = 50;

	/**
	 * Registers the page under the name filterPage with the title Filters and a banner image from
	 * the plug-in's activator; no widgets exist until createControl runs.
	 */
	public GerritWorkflowSubmitRuleWizardFilterPage() {
		super("filterPage", "Filters", Activator.getDefault().getImageDescriptor("gerrit_workflow_wizban.png"));
	}

	/**
	 * Builds the summary box and the four tabs, then attaches listeners. The tab builders must run
	 * before the listener wiring below, because they assign the widget fields that the wiring
	 * dereferences.
	 */
	public void createControl(Composite aParent) {
		// getWizard() returns a wizard only after the page has been added to one, which is the
		// case by the time the framework calls createControl.
		fSubmitRule = ((GerritWorkflowSubmitRuleWizard) getWizard()).getSubmitRule();
		try {
			// Edits go to this copy so the summary can reflect unsaved changes; fSubmitRule itself
			// is written by this page only in performFinish.
			fClonedRule = (SubmitRule) fSubmitRule.clone();
		} catch (CloneNotSupportedException e) {
			// Ignore
		}

		Composite filtersGroup = new Composite(aParent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		filtersGroup.setLayout(layout);
		filtersGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Filter description text
		Group textGroup = new Group(filtersGroup, SWT.NONE);
		textGroup.setText("Filters:");
		GridLayout textLayout = new GridLayout();
		textLayout.numColumns = 1;
		textGroup.setLayout(textLayout);
		textGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Read-only and wrapping, with a vertical scroll bar, so a long filter summary can be read
		// but not typed into.
		fFiltersText = new Text(textGroup, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);

		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 600;
		// The summary is measured once, at creation: longer than 500 characters caps the box at 60
		// pixels high so it scrolls; shorter text gets its natural height, and later growth of the
		// summary does not change this hint.
		if (fClonedRule.getFiltersAsString(((GerritWorkflowSubmitRuleWizard) getWizard()).getEditorInput()).length() > 500) {
			data.heightHint = 60;
		}
		fFiltersText.setLayoutData(data);

		fFiltersText.setText(fClonedRule.getFiltersAsString(((GerritWorkflowSubmitRuleWizard) getWizard())
				.getEditorInput()));

		// Filter category tabs
		final TabFolder tabFolder = new TabFolder(filtersGroup, SWT.NONE);
		// Tabs are created in the order Commit Stats, Change Detail, User, Commit Detail, giving
		// them indices 0 to 3; the selection code below relies on this order.
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText("Commit Stats");
		tabItem.setControl(createCommitStatsPage(tabFolder));

		tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText("Change Detail");
		tabItem.setControl(createChangeDetailPage(tabFolder));

		tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText("User");
		tabItem.setControl(createUserPage(tabFolder));

		tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText("Commit Detail");
		tabItem.setControl(createCommitDetailPage(tabFolder));

		// Select the first category with filters defined
		if (fSubmitRule.hasCommitStatsFilters()) {
			// Opens on the first tab, in creation order, whose category already has filters; a
			// rule with none makes no call and leaves the folder on its default tab.
			tabFolder.setSelection(0);
		} else if (fSubmitRule.hasChangeDetailFilters()) {
			tabFolder.setSelection(1);
		} else if (fSubmitRule.hasUserFilters()) {
			tabFolder.setSelection(2);
		} else if (fSubmitRule.hasCommitDetailFilters()) {
			tabFolder.setSelection(3);
		}

		// One listener serves all lists and buttons and dispatches on the event source. List
		// selections toggle their Remove button, Remove and Add buttons edit a list, and the final
		// else is reached only by the six ignore check boxes, since every other widget it is
		// attached to matches an earlier branch.
		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (event.getSource() == fChangeOwnerList) {
					// The lists allow multiple selection, so this runs on every selection change;
					// deselecting the last item disables Remove again.
					fRemoveChangeOwnerButton.setEnabled(fChangeOwnerList.getSelectionCount() > 0);
				} else if (event.getSource() == fChangeOwnerGroupList) {
					fRemoveChangeOwnerGroupButton.setEnabled(fChangeOwnerGroupList.getSelectionCount() > 0);
				} else if (event.getSource() == fCurrentUserList) {
					fRemoveCurrentUserButton.setEnabled(fCurrentUserList.getSelectionCount() > 0);
				} else if (event.getSource() == fCurrentUserGroupList) {
					fRemoveCurrentUserGroupButton.setEnabled(fCurrentUserGroupList.getSelectionCount() > 0);
				} else if (event.getSource() == fCommitterList) {
					fRemoveCommitterButton.setEnabled(fCommitterList.getSelectionCount() > 0);
				} else if (event.getSource() == fCommitterGroupList) {
					fRemoveCommitterGroupButton.setEnabled(fCommitterGroupList.getSelectionCount() > 0);
				} else if (event.getSource() == fAuthorList) {
					fRemoveAuthorButton.setEnabled(fAuthorList.getSelectionCount() > 0);
				} else if (event.getSource() == fAuthorGroupList) {
					fRemoveAuthorGroupButton.setEnabled(fAuthorGroupList.getSelectionCount() > 0);
				} else if (event.getSource() == fRemoveChangeOwnerButton) {
					// After removal nothing is selected, so the Remove button is disabled to
					// match; removeSelection itself already refreshes the clone and the summary.
					removeSelection(fChangeOwnerList);
					fRemoveChangeOwnerButton.setEnabled(false);
				} else if (event.getSource() == fRemoveChangeOwnerGroupButton) {
					removeSelection(fChangeOwnerGroupList);
					fRemoveChangeOwnerGroupButton.setEnabled(false);
				} else if (event.getSource() == fRemoveCurrentUserButton) {
					removeSelection(fCurrentUserList);
					fRemoveCurrentUserButton.setEnabled(false);
				} else if (event.getSource() == fRemoveCurrentUserGroupButton) {
					removeSelection(fCurrentUserGroupList);
					fRemoveCurrentUserGroupButton.setEnabled(false);
				} else if (event.getSource() == fRemoveCommitterButton) {
					removeSelection(fCommitterList);
					fRemoveCommitterButton.setEnabled(false);
				} else if (event.getSource() == fRemoveCommitterGroupButton) {
					removeSelection(fCommitterGroupList);
					fRemoveCommitterGroupButton.setEnabled(false);
				} else if (event.getSource() == fRemoveAuthorButton) {
					removeSelection(fAuthorList);
					fRemoveAuthorButton.setEnabled(false);
				} else if (event.getSource() == fRemoveAuthorGroupButton) {
					removeSelection(fAuthorGroupList);
					fRemoveAuthorGroupButton.setEnabled(false);
				} else if (event.getSource() == fAddChangeOwnerButton) {
					// addUsers and addGroups refresh the clone and summary themselves, and only
					// when at least one new entry was added, so these branches need nothing more.
					addUsers(fChangeOwnerList);
				} else if (event.getSource() == fAddChangeOwnerGroupButton) {
					addGroups(fChangeOwnerGroupList);
				} else if (event.getSource() == fAddCurrentUserButton) {
					addUsers(fCurrentUserList);
				} else if (event.getSource() == fAddCurrentUserGroupButton) {
					addGroups(fCurrentUserGroupList);
				} else if (event.getSource() == fAddCommitterButton) {
					addUsers(fCommitterList);
				} else if (event.getSource() == fAddCommitterGroupButton) {
					addGroups(fCommitterGroupList);
				} else if (event.getSource() == fAddAuthorButton) {
					addUsers(fAuthorList);
				} else if (event.getSource() == fAddAuthorGroupButton) {
					addGroups(fAuthorGroupList);
				} else {
					// A check box was toggled: rebuild the whole clone from all widgets and redraw
					// the summary from it.
					updateSubmitRule(fClonedRule);
					fFiltersText.setText(fClonedRule.getFiltersAsString(((GerritWorkflowSubmitRuleWizard) getWizard())
							.getEditorInput()));
				}
			}
		};

		// All eight lists, sixteen Add and Remove buttons and six check boxes share the single
		// listener above.
		fChangeOwnerList.addSelectionListener(selectionListener);
		fChangeOwnerGroupList.addSelectionListener(selectionListener);
		fCurrentUserList.addSelectionListener(selectionListener);
		fCurrentUserGroupList.addSelectionListener(selectionListener);
		fCommitterList.addSelectionListener(selectionListener);
		fCommitterGroupList.addSelectionListener(selectionListener);
		fAuthorList.addSelectionListener(selectionListener);
		fAuthorGroupList.addSelectionListener(selectionListener);
		fAddChangeOwnerButton.addSelectionListener(selectionListener);
		fRemoveChangeOwnerButton.addSelectionListener(selectionListener);
		fAddChangeOwnerGroupButton.addSelectionListener(selectionListener);
		fRemoveChangeOwnerGroupButton.addSelectionListener(selectionListener);
		fAddCurrentUserButton.addSelectionListener(selectionListener);
		fRemoveCurrentUserButton.addSelectionListener(selectionListener);
		fAddCurrentUserGroupButton.addSelectionListener(selectionListener);
		fRemoveCurrentUserGroupButton.addSelectionListener(selectionListener);
		fAddCommitterButton.addSelectionListener(selectionListener);
		fRemoveCommitterButton.addSelectionListener(selectionListener);
		fAddCommitterGroupButton.addSelectionListener(selectionListener);
		fRemoveCommitterGroupButton.addSelectionListener(selectionListener);
		fAddAuthorButton.addSelectionListener(selectionListener);
		fRemoveAuthorButton.addSelectionListener(selectionListener);
		fAddAuthorGroupButton.addSelectionListener(selectionListener);
		fRemoveAuthorGroupButton.addSelectionListener(selectionListener);
		fIgnoreAuthorButton.addSelectionListener(selectionListener);
		fIgnoreCommitterButton.addSelectionListener(selectionListener);
		fIgnoreOwnerButton.addSelectionListener(selectionListener);
		fIgnoreNonAuthorButton.addSelectionListener(selectionListener);
		fIgnoreNonCommitterButton.addSelectionListener(selectionListener);
		fIgnoreNonOwnerButton.addSelectionListener(selectionListener);

		// Fires on every change in the ten text fields and rebuilds the whole clone, so the
		// summary follows typing character by character.
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent modifyEvent) {
				updateSubmitRule(fClonedRule);
				fFiltersText.setText(fClonedRule.getFiltersAsString(((GerritWorkflowSubmitRuleWizard) getWizard())
						.getEditorInput()));
			}
		};

		// Attached only after the fields got their initial text from the rule, so building the
		// page never runs updateSubmitRule; the verify listener was likewise added after those
		// setText calls in createCommitStatsPage.
		fMinLinesInsertedText.addModifyListener(modifyListener);
		fMaxLinesInsertedText.addModifyListener(modifyListener);
		fMinLinesDeletedText.addModifyListener(modifyListener);
		fMaxLinesDeletedText.addModifyListener(modifyListener);
		fMinFilesModifiedText.addModifyListener(modifyListener);
		fMaxFilesModifiedText.addModifyListener(modifyListener);
		fBranchPatternText.addModifyListener(modifyListener);
		fChangeTopicPatternText.addModifyListener(modifyListener);
		fCommitMessagePatternText.addModifyListener(modifyListener);
		fCommitDeltaFilePatternText.addModifyListener(modifyListener);

		// When the wizard's mode is 3 the page starts incomplete, in every other mode complete;
		// setVisible marks the page complete as soon as it is shown.
		setPageComplete(((GerritWorkflowSubmitRuleWizard) getWizard()).getMode() != 3);
		setMessage("Set filters for submit rule.");
		// The root composite must be handed to the framework here, or the wizard has no control to
		// show for this page.
		setControl(filtersGroup);
	}

	/**
	 * Lays out a three-column grid: a row label followed by Min and Max fields, one row each for
	 * lines inserted, lines deleted and files modified, under a header row.
	 */
	private Composite createCommitStatsPage(Composite aParent) {
		Composite commitStatsGroup = new Composite(aParent, SWT.NONE);
		GridLayout commitStatsLayout = new GridLayout();
		commitStatsLayout.numColumns = 3;
		commitStatsGroup.setLayout(commitStatsLayout);
		commitStatsGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Put something in the first column
		new Label(commitStatsGroup, SWT.NONE);

		// Header labels
		Label minLabel = new Label(commitStatsGroup, SWT.NONE);
		// With the blank label in the first cell, these two headers land over the second and third
		// columns, above the Min and Max fields.
		minLabel.setText("Min");
		Label maxLabel = new Label(commitStatsGroup, SWT.NONE);
		maxLabel.setText("Max");

		// Text fields for min and max values of various statistics
		Label linesInsertedLabel = new Label(commitStatsGroup, SWT.NONE);
		linesInsertedLabel.setText("Lines inserted:");
		fMinLinesInsertedText = new Text(commitStatsGroup, SWT.BORDER);
		GridData data = new GridData();
		data.widthHint = MIN_MAX_WIDTH;
		fMinLinesInsertedText.setLayoutData(data);
		// -1 in the filter means the bound is unset and leaves the field blank; any other value, 0
		// included, is shown. Example: a stored minimum of 0 shows 0, a stored -1 shows nothing,
		// and a missing stats filter leaves all six fields blank.
		if (fSubmitRule.getCommitStatsFilter() != null && fSubmitRule.getCommitStatsFilter().getMinLinesInserted() != -1) {
			fMinLinesInsertedText.setText(Integer.toString(fSubmitRule.getCommitStatsFilter().getMinLinesInserted()));
		}
		fMaxLinesInsertedText = new Text(commitStatsGroup, SWT.BORDER);
		data = new GridData();
		data.widthHint = MIN_MAX_WIDTH;
		fMaxLinesInsertedText.setLayoutData(data);
		// Same -1 rule as the minimum; min and max are loaded independently, so a filter may carry
		// only one of the two bounds.
		if (fSubmitRule.getCommitStatsFilter() != null && fSubmitRule.getCommitStatsFilter().getMaxLinesInserted() != -1) {
			fMaxLinesInsertedText.setText(Integer.toString(fSubmitRule.getCommitStatsFilter().getMaxLinesInserted()));
		}

		Label linesDeletedLabel = new Label(commitStatsGroup, SWT.NONE);
		linesDeletedLabel.setText("Lines deleted:");
		fMinLinesDeletedText = new Text(commitStatsGroup, SWT.BORDER);
		data = new GridData();
		data.widthHint = MIN_MAX_WIDTH;
		fMinLinesDeletedText.setLayoutData(data);
		if (fSubmitRule.getCommitStatsFilter() != null && fSubmitRule.getCommitStatsFilter().getMinLinesDeleted() != -1) {
			fMinLinesDeletedText.setText(Integer.toString(fSubmitRule.getCommitStatsFilter().getMinLinesDeleted()));
		}
		fMaxLinesDeletedText = new Text(commitStatsGroup, SWT.BORDER);
		data = new GridData();
		data.widthHint = MIN_MAX_WIDTH;
		fMaxLinesDeletedText.setLayoutData(data);
		if (fSubmitRule.getCommitStatsFilter() != null && fSubmitRule.getCommitStatsFilter().getMaxLinesDeleted() != -1) {
			fMaxLinesDeletedText.setText(Integer.toString(fSubmitRule.getCommitStatsFilter().getMaxLinesDeleted()));
		}

		Label filesModifiedLabel = new Label(commitStatsGroup, SWT.NONE);
		filesModifiedLabel.setText("Files modified:");
		fMinFilesModifiedText = new Text(commitStatsGroup, SWT.BORDER);
		data = new GridData();
		data.widthHint = MIN_MAX_WIDTH;
		fMinFilesModifiedText.setLayoutData(data);
		if (fSubmitRule.getCommitStatsFilter() != null && fSubmitRule.getCommitStatsFilter().getMinFilesModified() != -1) {
			fMinFilesModifiedText.setText(Integer.toString(fSubmitRule.getCommitStatsFilter().getMinFilesModified()));
		}
		fMaxFilesModifiedText = new Text(commitStatsGroup, SWT.BORDER);
		data = new GridData();
		data.widthHint = MIN_MAX_WIDTH;
		fMaxFilesModifiedText.setLayoutData(data);
		if (fSubmitRule.getCommitStatsFilter() != null && fSubmitRule.getCommitStatsFilter().getMaxFilesModified() != -1) {
			fMaxFilesModifiedText.setText(Integer.toString(fSubmitRule.getCommitStatsFilter().getMaxFilesModified()));
		}

		// Vetoes any insertion that contains a character other than 0 to 9, so a paste with one
		// bad character is rejected whole. An insertion that would make the field's value too
		// large for an int is rejected too. Deletions carry empty text and always pass. Because of
		// this, updateSubmitRule can hand non-empty field text straight to Integer.parseInt, and
		// no sign can be typed.
		VerifyListener verifyListener = new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent verifyEvent) {
				// text is what is about to be inserted, and start and end bound the range of the
				// current content it will replace.
				String text = verifyEvent.text;
				for (int i = 0; i < text.length(); ++i) {
					// Each character is checked on its own; the first one outside the digit string
					// vetoes the whole event and ends the loop.
					if ("0123456789".indexOf(text.substring(i, i + 1)) == -1) {
						verifyEvent.doit = false;
						break;
					}
				}
				// Only an insertion that passed the digit check and is non-empty is range-checked;
				// pure deletions skip this block.
				if (verifyEvent.doit && text.length() > 0) {
					String current = ((Text) verifyEvent.widget).getText();
					try {
						// Builds the value the field would hold after the edit and parses it.
						// Example: with 2147483647 in the field and the caret at its end (start =
						// end = 10), typing 0 gives 21474836470, parseInt throws and the key is
						// dropped. Leading zeros pass, so 007 is accepted and later stored as 7.
						Integer.parseInt(current.substring(0, verifyEvent.start) + text + current.substring(verifyEvent.end));
					} catch (NumberFormatException e) {
						verifyEvent.doit = false;
					}
				}
			}
		};

		// One listener instance serves all six fields, since it reads the target field from
		// verifyEvent.widget rather than from a fixed reference.
		fMinLinesInsertedText.addVerifyListener(verifyListener);
		fMaxLinesInsertedText.addVerifyListener(verifyListener);
		fMinLinesDeletedText.addVerifyListener(verifyListener);
		fMaxLinesDeletedText.addVerifyListener(verifyListener);
		fMinFilesModifiedText.addVerifyListener(verifyListener);
		fMaxFilesModifiedText.addVerifyListener(verifyListener);

		return commitStatsGroup;
	}

	/**
	 * Two-column grid: branch and change-topic pattern boxes on the first row, the change-owner
	 * user and group lists on the second, each list beside a column holding its Add and Remove
	 * buttons.
	 */
	private Composite createChangeDetailPage(Composite aParent) {
		Composite changeDetailGroup = new Composite(aParent, SWT.NONE);
		GridLayout changeDetailLayout = new GridLayout();
		changeDetailLayout.numColumns = 2;
		changeDetailGroup.setLayout(changeDetailLayout);
		changeDetailGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Branch pattern
		Group branchPatternGroup = new Group(changeDetailGroup, SWT.NONE);
		branchPatternGroup.setText("Branch pattern:");
		GridLayout branchPatternLayout = new GridLayout();
		branchPatternLayout.numColumns = 1;
		branchPatternGroup.setLayout(branchPatternLayout);
		branchPatternGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fBranchPatternText = new Text(branchPatternGroup, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = LIST_WIDTH;
		fBranchPatternText.setLayoutData(data);
		// A missing filter or a null pattern leaves the field empty, which updateSubmitRule reads
		// back as no pattern.
		if (fSubmitRule.getChangeDetailFilter() != null && fSubmitRule.getChangeDetailFilter().getBranchPattern() != null) {
			fBranchPatternText.setText(fSubmitRule.getChangeDetailFilter().getBranchPattern());
		}

		// Change topic pattern
		Group changeTopicPatternGroup = new Group(changeDetailGroup, SWT.NONE);
		changeTopicPatternGroup.setText("Change topic pattern:");
		GridLayout changeTopicPatternLayout = new GridLayout();
		changeTopicPatternLayout.numColumns = 1;
		changeTopicPatternGroup.setLayout(changeTopicPatternLayout);
		changeTopicPatternGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fChangeTopicPatternText = new Text(changeTopicPatternGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = LIST_WIDTH;
		fChangeTopicPatternText.setLayoutData(data);
		if (fSubmitRule.getChangeDetailFilter() != null
				&& fSubmitRule.getChangeDetailFilter().getChangeTopicPattern() != null) {
			fChangeTopicPatternText.setText(fSubmitRule.getChangeDetailFilter().getChangeTopicPattern());
		}

		// Change owners
		Group changeOwnerGroup = new Group(changeDetailGroup, SWT.NONE);
		changeOwnerGroup.setText("Change owners:");
		GridLayout changeOwnerLayout = new GridLayout();
		changeOwnerLayout.numColumns = 2;
		changeOwnerGroup.setLayout(changeOwnerLayout);
		changeOwnerGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		// SWT.MULTI lets several entries be selected and deleted with one press of Remove.
		fChangeOwnerList = new List(changeOwnerGroup, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = LIST_WIDTH;
		data.heightHint = LIST_HEIGHT;
		fChangeOwnerList.setLayoutData(data);
		// Owner names are shown exactly as stored, unlike the groups below, which pass through
		// getFriendlyName first.
		if (fSubmitRule.getChangeDetailFilter() != null) {
			for (String user : fSubmitRule.getChangeDetailFilter().getChangeOwners()) {
				fChangeOwnerList.add(user);
			}
		}
		Composite changeOwnerButtonGroup = new Composite(changeOwnerGroup, SWT.NONE);
		GridLayout changeOwnerButtonLayout = new GridLayout();
		changeOwnerButtonLayout.numColumns = 1;
		changeOwnerButtonGroup.setLayout(changeOwnerButtonLayout);
		changeOwnerButtonGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		fAddChangeOwnerButton = new Button(changeOwnerButtonGroup, SWT.PUSH);
		fAddChangeOwnerButton.setText("Add");
		fAddChangeOwnerButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveChangeOwnerButton = new Button(changeOwnerButtonGroup, SWT.PUSH);
		fRemoveChangeOwnerButton.setText("Remove");
		fRemoveChangeOwnerButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The list starts with nothing selected, so Remove starts disabled; the shared listener in
		// createControl enables it.
		fRemoveChangeOwnerButton.setEnabled(false);

		// Change owner groups
		Group changeOwnerGroupGroup = new Group(changeDetailGroup, SWT.NONE);
		changeOwnerGroupGroup.setText("Change owner groups:");
		GridLayout changeOwnerGroupLayout = new GridLayout();
		changeOwnerGroupLayout.numColumns = 2;
		changeOwnerGroupGroup.setLayout(changeOwnerGroupLayout);
		changeOwnerGroupGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		fChangeOwnerGroupList = new List(changeOwnerGroupGroup, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = LIST_WIDTH;
		data.heightHint = LIST_HEIGHT;
		fChangeOwnerGroupList.setLayoutData(data);
		if (fSubmitRule.getChangeDetailFilter() != null) {
			for (String group : fSubmitRule.getChangeDetailFilter().getChangeOwnerGroups()) {
				// Stored technical group names become friendly names for display; updateSubmitRule
				// reverses this with getTechnicalName, so the two lookups must agree for a group
				// to survive a round trip through the page.
				fChangeOwnerGroupList.add(GerritWorkflowGroupSelectionWizardMainPage.getFriendlyName(group,
						((GerritWorkflowSubmitRuleWizard) getWizard()).getEditorInput()));
			}
		}
		Composite changeOwnerGroupButtonGroup = new Composite(changeOwnerGroupGroup, SWT.NONE);
		GridLayout changeOwnerGroupButtonLayout = new GridLayout();
		changeOwnerGroupButtonLayout.numColumns = 1;
		changeOwnerGroupButtonGroup.setLayout(changeOwnerGroupButtonLayout);
		changeOwnerGroupButtonGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		fAddChangeOwnerGroupButton = new Button(changeOwnerGroupButtonGroup, SWT.PUSH);
		fAddChangeOwnerGroupButton.setText("Add");
		fAddChangeOwnerGroupButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveChangeOwnerGroupButton = new Button(changeOwnerGroupButtonGroup, SWT.PUSH);
		fRemoveChangeOwnerGroupButton.setText("Remove");
		fRemoveChangeOwnerGroupButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveChangeOwnerGroupButton.setEnabled(false);

		return changeDetailGroup;
	}

	/**
	 * Current-user and current-user-group lists each span both columns of the grid, and the six
	 * ignore check boxes beneath fill it two per row: author pair, committer pair, owner pair.
	 */
	private Composite createUserPage(Composite aParent) {
		Composite userGroup = new Composite(aParent, SWT.NONE);
		GridLayout userLayout = new GridLayout();
		userLayout.numColumns = 2;
		userGroup.setLayout(userLayout);
		userGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Current users
		Group currentUserGroup = new Group(userGroup, SWT.NONE);
		currentUserGroup.setText("Current users:");
		GridLayout currentUserLayout = new GridLayout();
		currentUserLayout.numColumns = 2;
		currentUserGroup.setLayout(currentUserLayout);
		GridData data = new GridData(GridData.FILL_BOTH);
		// Spanning both columns gives each list group a full row, so the check boxes added later
		// start in the first column.
		data.horizontalSpan = 2;
		currentUserGroup.setLayoutData(data);
		fCurrentUserList = new List(currentUserGroup, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = LIST_WIDTH;
		data.heightHint = LIST_HEIGHT;
		fCurrentUserList.setLayoutData(data);
		if (fSubmitRule.getUserFilter() != null) {
			for (String user : fSubmitRule.getUserFilter().getCurrentUsers()) {
				fCurrentUserList.add(user);
			}
		}
		Composite currentUserButtonGroup = new Composite(currentUserGroup, SWT.NONE);
		GridLayout currentUserButtonLayout = new GridLayout();
		currentUserButtonLayout.numColumns = 1;
		currentUserButtonGroup.setLayout(currentUserButtonLayout);
		currentUserButtonGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		fAddCurrentUserButton = new Button(currentUserButtonGroup, SWT.PUSH);
		fAddCurrentUserButton.setText("Add");
		fAddCurrentUserButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveCurrentUserButton = new Button(currentUserButtonGroup, SWT.PUSH);
		fRemoveCurrentUserButton.setText("Remove");
		fRemoveCurrentUserButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveCurrentUserButton.setEnabled(false);

		// Current user groups
		Group currentUserGroupGroup = new Group(userGroup, SWT.NONE);
		currentUserGroupGroup.setText("Current user groups:");
		GridLayout currentUserGroupLayout = new GridLayout();
		currentUserGroupLayout.numColumns = 2;
		currentUserGroupGroup.setLayout(currentUserGroupLayout);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		currentUserGroupGroup.setLayoutData(data);
		fCurrentUserGroupList = new List(currentUserGroupGroup, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = LIST_WIDTH;
		data.heightHint = LIST_HEIGHT;
		fCurrentUserGroupList.setLayoutData(data);
		if (fSubmitRule.getUserFilter() != null) {
			for (String group : fSubmitRule.getUserFilter().getCurrentUserGroups()) {
				fCurrentUserGroupList.add(GerritWorkflowGroupSelectionWizardMainPage.getFriendlyName(group,
						((GerritWorkflowSubmitRuleWizard) getWizard()).getEditorInput()));
			}
		}
		Composite currentUserGroupButtonGroup = new Composite(currentUserGroupGroup, SWT.NONE);
		GridLayout currentUserGroupButtonLayout = new GridLayout();
		currentUserGroupButtonLayout.numColumns = 1;
		currentUserGroupButtonGroup.setLayout(currentUserGroupButtonLayout);
		currentUserGroupButtonGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		fAddCurrentUserGroupButton = new Button(currentUserGroupButtonGroup, SWT.PUSH);
		fAddCurrentUserGroupButton.setText("Add");
		fAddCurrentUserGroupButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveCurrentUserGroupButton = new Button(currentUserGroupButtonGroup, SWT.PUSH);
		fRemoveCurrentUserGroupButton.setText("Remove");
		fRemoveCurrentUserGroupButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveCurrentUserGroupButton.setEnabled(false);

		fIgnoreAuthorButton = new Button(userGroup, SWT.CHECK);
		fIgnoreAuthorButton.setText("Ignore author");
		// Without a user filter this box, like the other five, stays unchecked.
		if (fSubmitRule.getUserFilter() != null) {
			fIgnoreAuthorButton.setSelection(fSubmitRule.getUserFilter().isIgnoreAuthor());
		}

		fIgnoreNonAuthorButton = new Button(userGroup, SWT.CHECK);
		fIgnoreNonAuthorButton.setText("Ignore non-author");
		if (fSubmitRule.getUserFilter() != null) {
			fIgnoreNonAuthorButton.setSelection(fSubmitRule.getUserFilter().isIgnoreNonAuthor());
		}

		fIgnoreCommitterButton = new Button(userGroup, SWT.CHECK);
		fIgnoreCommitterButton.setText("Ignore committer");
		if (fSubmitRule.getUserFilter() != null) {
			fIgnoreCommitterButton.setSelection(fSubmitRule.getUserFilter().isIgnoreCommitter());
		}

		fIgnoreNonCommitterButton = new Button(userGroup, SWT.CHECK);
		fIgnoreNonCommitterButton.setText("Ignore non-committer");
		if (fSubmitRule.getUserFilter() != null) {
			fIgnoreNonCommitterButton.setSelection(fSubmitRule.getUserFilter().isIgnoreNonCommitter());
		}

		fIgnoreOwnerButton = new Button(userGroup, SWT.CHECK);
		fIgnoreOwnerButton.setText("Ignore owner");
		if (fSubmitRule.getUserFilter() != null) {
			fIgnoreOwnerButton.setSelection(fSubmitRule.getUserFilter().isIgnoreOwner());
		}

		fIgnoreNonOwnerButton = new Button(userGroup, SWT.CHECK);
		fIgnoreNonOwnerButton.setText("Ignore non-owner");
		if (fSubmitRule.getUserFilter() != null) {
			fIgnoreNonOwnerButton.setSelection(fSubmitRule.getUserFilter().isIgnoreNonOwner());
		}

		// For an editor input whose schema version is below SCHEMA_VERSION_1_0_1, the owner pair
		// is unchecked and hidden, so updateSubmitRule reads both as false. The grid still
		// reserves their cells, because no exclude hint is set.
		Version schemaVersion = ((GerritWorkflowSubmitRuleWizard) getWizard()).getEditorInput().getSchemaVersion();
		if (schemaVersion.compareTo(GerritRestClient.SCHEMA_VERSION_1_0_1) < 0) {
			// Unchecking comes after loading, so it overrides any owner flag read from the rule
			// above.
			fIgnoreOwnerButton.setSelection(false);
			fIgnoreOwnerButton.setVisible(false);
			fIgnoreNonOwnerButton.setSelection(false);
			fIgnoreNonOwnerButton.setVisible(false);
		}

		return userGroup;
	}

	/**
	 * Message pattern and delta-file pattern boxes each take a full row, the message box with a
	 * 60-pixel height hint; the committer, committer-group, author and author-group lists follow,
	 * two per row.
	 */
	private Composite createCommitDetailPage(Composite aParent) {
		Composite commitDetailGroup = new Composite(aParent, SWT.NONE);
		GridLayout commitDetailLayout = new GridLayout();
		commitDetailLayout.numColumns = 2;
		commitDetailGroup.setLayout(commitDetailLayout);
		commitDetailGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Commit message pattern
		Group commitMessagePatternGroup = new Group(commitDetailGroup, SWT.NONE);
		commitMessagePatternGroup.setText("Commit message pattern:");
		GridLayout commitMessagePatternLayout = new GridLayout();
		commitMessagePatternLayout.numColumns = 1;
		commitMessagePatternGroup.setLayout(commitMessagePatternLayout);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		commitMessagePatternGroup.setLayoutData(data);
		fCommitMessagePatternText = new Text(commitMessagePatternGroup, SWT.BORDER | SWT.V_SCROLL);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = LIST_WIDTH;
		data.heightHint = 60;
		fCommitMessagePatternText.setLayoutData(data);
		if (fSubmitRule.getCommitDetailFilter() != null
				&& fSubmitRule.getCommitDetailFilter().getCommitMessagePattern() != null) {
			// A missing filter or a null pattern leaves the box empty, which updateSubmitRule
			// treats as no pattern.
			fCommitMessagePatternText.setText(fSubmitRule.getCommitDetailFilter().getCommitMessagePattern());
		}

		Group commitDeltaFilePatternGroup = new Group(commitDetailGroup, SWT.NONE);
		commitDeltaFilePatternGroup.setText("Commit delta file pattern:");
		GridLayout commitDeltaFilePatternLayout = new GridLayout();
		commitDeltaFilePatternLayout.numColumns = 1;
		commitDeltaFilePatternGroup.setLayout(commitDeltaFilePatternLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		commitDeltaFilePatternGroup.setLayoutData(data);
		fCommitDeltaFilePatternText = new Text(commitDeltaFilePatternGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = LIST_WIDTH;
		fCommitDeltaFilePatternText.setLayoutData(data);
		if (fSubmitRule.getCommitDetailFilter() != null
				&& fSubmitRule.getCommitDetailFilter().getCommitDeltaFilePattern() != null) {
			// Loaded the same way as the message pattern, but updateSubmitRule stores this pattern
			// trimmed.
			fCommitDeltaFilePatternText.setText(fSubmitRule.getCommitDetailFilter().getCommitDeltaFilePattern());
		}

		// Committers
		Group committerGroup = new Group(commitDetailGroup, SWT.NONE);
		committerGroup.setText("Committers:");
		GridLayout committerLayout = new GridLayout();
		committerLayout.numColumns = 2;
		committerGroup.setLayout(committerLayout);
		committerGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		fCommitterList = new List(committerGroup, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = LIST_WIDTH;
		data.heightHint = LIST_HEIGHT;
		fCommitterList.setLayoutData(data);
		if (fSubmitRule.getCommitDetailFilter() != null) {
			for (String user : fSubmitRule.getCommitDetailFilter().getCommitters()) {
				// Committer names are listed as stored; the committer-group list below converts
				// its entries to friendly names instead.
				fCommitterList.add(user);
			}
		}
		Composite committerButtonGroup = new Composite(committerGroup, SWT.NONE);
		GridLayout committerButtonLayout = new GridLayout();
		committerButtonLayout.numColumns = 1;
		committerButtonGroup.setLayout(committerButtonLayout);
		committerButtonGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		fAddCommitterButton = new Button(committerButtonGroup, SWT.PUSH);
		fAddCommitterButton.setText("Add");
		fAddCommitterButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveCommitterButton = new Button(committerButtonGroup, SWT.PUSH);
		fRemoveCommitterButton.setText("Remove");
		fRemoveCommitterButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveCommitterButton.setEnabled(false);

		// Committer groups
		Group committerGroupGroup = new Group(commitDetailGroup, SWT.NONE);
		committerGroupGroup.setText("Committer groups:");
		GridLayout committerGroupLayout = new GridLayout();
		committerGroupLayout.numColumns = 2;
		committerGroupGroup.setLayout(committerGroupLayout);
		committerGroupGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		fCommitterGroupList = new List(committerGroupGroup, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = LIST_WIDTH;
		data.heightHint = LIST_HEIGHT;
		fCommitterGroupList.setLayoutData(data);
		if (fSubmitRule.getCommitDetailFilter() != null) {
			for (String group : fSubmitRule.getCommitDetailFilter().getCommitterGroups()) {
				// Converted to friendly names for display, as on the other group lists;
				// getTechnicalName turns them back when the rule is written.
				fCommitterGroupList.add(GerritWorkflowGroupSelectionWizardMainPage.getFriendlyName(group,
						((GerritWorkflowSubmitRuleWizard) getWizard()).getEditorInput()));
			}
		}
		Composite committerGroupButtonGroup = new Composite(committerGroupGroup, SWT.NONE);
		GridLayout committerGroupButtonLayout = new GridLayout();
		committerGroupButtonLayout.numColumns = 1;
		committerGroupButtonGroup.setLayout(committerGroupButtonLayout);
		committerGroupButtonGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		fAddCommitterGroupButton = new Button(committerGroupButtonGroup, SWT.PUSH);
		fAddCommitterGroupButton.setText("Add");
		fAddCommitterGroupButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveCommitterGroupButton = new Button(committerGroupButtonGroup, SWT.PUSH);
		fRemoveCommitterGroupButton.setText("Remove");
		fRemoveCommitterGroupButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveCommitterGroupButton.setEnabled(false);

		// Authors
		Group authorGroup = new Group(commitDetailGroup, SWT.NONE);
		authorGroup.setText("Authors:");
		GridLayout authorLayout = new GridLayout();
		authorLayout.numColumns = 2;
		authorGroup.setLayout(authorLayout);
		authorGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		fAuthorList = new List(authorGroup, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = LIST_WIDTH;
		data.heightHint = LIST_HEIGHT;
		fAuthorList.setLayoutData(data);
		if (fSubmitRule.getCommitDetailFilter() != null) {
			// Author names are listed as stored, the same handling the committer and owner lists
			// get.
			for (String user : fSubmitRule.getCommitDetailFilter().getAuthors()) {
				fAuthorList.add(user);
			}
		}
		Composite authorButtonGroup = new Composite(authorGroup, SWT.NONE);
		GridLayout authorButtonLayout = new GridLayout();
		authorButtonLayout.numColumns = 1;
		authorButtonGroup.setLayout(authorButtonLayout);
		authorButtonGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		fAddAuthorButton = new Button(authorButtonGroup, SWT.PUSH);
		fAddAuthorButton.setText("Add");
		fAddAuthorButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveAuthorButton = new Button(authorButtonGroup, SWT.PUSH);
		fRemoveAuthorButton.setText("Remove");
		fRemoveAuthorButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveAuthorButton.setEnabled(false);

		// Author groups
		Group authorGroupGroup = new Group(commitDetailGroup, SWT.NONE);
		authorGroupGroup.setText("Author groups:");
		GridLayout authorGroupLayout = new GridLayout();
		authorGroupLayout.numColumns = 2;
		authorGroupGroup.setLayout(authorGroupLayout);
		authorGroupGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		fAuthorGroupList = new List(authorGroupGroup, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = LIST_WIDTH;
		data.heightHint = LIST_HEIGHT;
		fAuthorGroupList.setLayoutData(data);
		if (fSubmitRule.getCommitDetailFilter() != null) {
			for (String group : fSubmitRule.getCommitDetailFilter().getAuthorGroups()) {
				// Friendly names again, so addGroups can detect duplicates in the same form the
				// list shows.
				fAuthorGroupList.add(GerritWorkflowGroupSelectionWizardMainPage.getFriendlyName(group,
						((GerritWorkflowSubmitRuleWizard) getWizard()).getEditorInput()));
			}
		}
		Composite authorGroupButtonGroup = new Composite(authorGroupGroup, SWT.NONE);
		GridLayout authorGroupButtonLayout = new GridLayout();
		authorGroupButtonLayout.numColumns = 1;
		authorGroupButtonGroup.setLayout(authorGroupButtonLayout);
		authorGroupButtonGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		fAddAuthorGroupButton = new Button(authorGroupButtonGroup, SWT.PUSH);
		fAddAuthorGroupButton.setText("Add");
		fAddAuthorGroupButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveAuthorGroupButton = new Button(authorGroupButtonGroup, SWT.PUSH);
		fRemoveAuthorGroupButton.setText("Remove");
		fRemoveAuthorGroupButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveAuthorGroupButton.setEnabled(false);

		return commitDetailGroup;
	}

	/**
	 * Showing the page always marks it complete, which lifts the incomplete start that
	 * createControl sets in mode 3; hiding the page leaves its completeness unchanged.
	 */
	@Override
	public void setVisible(boolean aVisible) {
		if (aVisible) {
			setPageComplete(true);
		}
		super.setVisible(aVisible);
	}

	/**
	 * Copies the current widget state into the wizard's own rule. It reads the widgets directly,
	 * so it must run while they still exist; nothing is taken from fClonedRule.
	 */
	public void performFinish() {
		updateSubmitRule(fSubmitRule);
	}

	/**
	 * Writes every widget into the given rule in four blocks matching the tabs. Non-empty input
	 * creates the needed filter object if absent and sets the value; empty input resets the value
	 * to -1, null, an empty list or false, and only on a filter that already exists. This method
	 * never removes a filter object.
	 */
	private void updateSubmitRule(SubmitRule submitRule) {
		// Commit stats filter
		if (fMinLinesInsertedText.getText().length() == 0) {
			if (submitRule.getCommitStatsFilter() != null) {
				submitRule.getCommitStatsFilter().setMinLinesInserted(-1);
			}
		} else {
			if (submitRule.getCommitStatsFilter() == null) {
				submitRule.setCommitStatsFilter(new CommitStatsFilter());
			}
			// The verify listener guarantees digits only, within int range. The empty case was handled above, so
			// parseInt never sees an empty string here.
			submitRule.getCommitStatsFilter().setMinLinesInserted(Integer.parseInt(fMinLinesInsertedText.getText()));
		}
		if (fMaxLinesInsertedText.getText().length() == 0) {
			if (submitRule.getCommitStatsFilter() != null) {
				submitRule.getCommitStatsFilter().setMaxLinesInserted(-1);
			}
		} else {
			if (submitRule.getCommitStatsFilter() == null) {
				submitRule.setCommitStatsFilter(new CommitStatsFilter());
			}
			submitRule.getCommitStatsFilter().setMaxLinesInserted(Integer.parseInt(fMaxLinesInsertedText.getText()));
		}
		if (fMinLinesDeletedText.getText().length() == 0) {
			if (submitRule.getCommitStatsFilter() != null) {
				submitRule.getCommitStatsFilter().setMinLinesDeleted(-1);
			}
		} else {
			if (submitRule.getCommitStatsFilter() == null) {
				submitRule.setCommitStatsFilter(new CommitStatsFilter());
			}
			submitRule.getCommitStatsFilter().setMinLinesDeleted(Integer.parseInt(fMinLinesDeletedText.getText()));
		}
		if (fMaxLinesDeletedText.getText().length() == 0) {
			if (submitRule.getCommitStatsFilter() != null) {
				submitRule.getCommitStatsFilter().setMaxLinesDeleted(-1);
			}
		} else {
			if (submitRule.getCommitStatsFilter() == null) {
				submitRule.setCommitStatsFilter(new CommitStatsFilter());
			}
			submitRule.getCommitStatsFilter().setMaxLinesDeleted(Integer.parseInt(fMaxLinesDeletedText.getText()));
		}
		if (fMinFilesModifiedText.getText().length() == 0) {
			if (submitRule.getCommitStatsFilter() != null) {
				submitRule.getCommitStatsFilter().setMinFilesModified(-1);
			}
		} else {
			if (submitRule.getCommitStatsFilter() == null) {
				submitRule.setCommitStatsFilter(new CommitStatsFilter());
			}
			submitRule.getCommitStatsFilter().setMinFilesModified(Integer.parseInt(fMinFilesModifiedText.getText()));
		}
		// The last of the six bounds; each one tests its own field, so any single non-empty field
		// is enough to create the stats filter.
		if (fMaxFilesModifiedText.getText().length() == 0) {
			if (submitRule.getCommitStatsFilter() != null) {
				submitRule.getCommitStatsFilter().setMaxFilesModified(-1);
			}
		} else {
			if (submitRule.getCommitStatsFilter() == null) {
				submitRule.setCommitStatsFilter(new CommitStatsFilter());
			}
			submitRule.getCommitStatsFilter().setMaxFilesModified(Integer.parseInt(fMaxFilesModifiedText.getText()));
		}

		// Change detail filter
		if (fBranchPatternText.getText().trim().length() == 0) {
			if (submitRule.getChangeDetailFilter() != null) {
				submitRule.getChangeDetailFilter().setBranchPattern(null);
			}
		} else {
			if (submitRule.getChangeDetailFilter() == null) {
				submitRule.setChangeDetailFilter(new ChangeDetailFilter());
			}
			submitRule.getChangeDetailFilter().setBranchPattern(fBranchPatternText.getText().trim());
		}
		if (fChangeTopicPatternText.getText().trim().length() == 0) {
			if (submitRule.getChangeDetailFilter() != null) {
				submitRule.getChangeDetailFilter().setChangeTopicPattern(null);
			}
		} else {
			if (submitRule.getChangeDetailFilter() == null) {
				submitRule.setChangeDetailFilter(new ChangeDetailFilter());
			}
			submitRule.getChangeDetailFilter().setChangeTopicPattern(fChangeTopicPatternText.getText().trim());
		}
		// The list's current items are copied into a new ArrayList for the setter. An empty list
		// is set only on an existing filter, so clearing all owners empties that list rather than
		// removing the filter.
		java.util.List<String> userList = new ArrayList<String>();
		for (String user : fChangeOwnerList.getItems()) {
			userList.add(user);
		}
		if (userList.size() == 0) {
			if (submitRule.getChangeDetailFilter() != null) {
				submitRule.getChangeDetailFilter().setChangeOwners(userList);
			}
		} else {
			if (submitRule.getChangeDetailFilter() == null) {
				submitRule.setChangeDetailFilter(new ChangeDetailFilter());
			}
			submitRule.getChangeDetailFilter().setChangeOwners(userList);
		}
		// Group items are friendly names; each is converted with getTechnicalName so the rule
		// stores the same form the page read in createChangeDetailPage.
		java.util.List<String> groupList = new ArrayList<String>();
		for (String group : fChangeOwnerGroupList.getItems()) {
			groupList.add(GerritWorkflowGroupSelectionWizardMainPage.getTechnicalName(group,
					((GerritWorkflowSubmitRuleWizard) getWizard()).getEditorInput()));
		}
		if (groupList.size() == 0) {
			if (submitRule.getChangeDetailFilter() != null) {
				submitRule.getChangeDetailFilter().setChangeOwnerGroups(groupList);
			}
		} else {
			if (submitRule.getChangeDetailFilter() == null) {
				submitRule.setChangeDetailFilter(new ChangeDetailFilter());
			}
			submitRule.getChangeDetailFilter().setChangeOwnerGroups(groupList);
		}

		// User filter
		userList = new ArrayList<String>();
		for (String user : fCurrentUserList.getItems()) {
			userList.add(user);
		}
		if (userList.size() == 0) {
			if (submitRule.getUserFilter() != null) {
				submitRule.getUserFilter().setCurrentUsers(userList);
			}
		} else {
			if (submitRule.getUserFilter() == null) {
				submitRule.setUserFilter(new UserFilter());
			}
			submitRule.getUserFilter().setCurrentUsers(userList);
		}
		groupList = new ArrayList<String>();
		for (String group : fCurrentUserGroupList.getItems()) {
			groupList.add(GerritWorkflowGroupSelectionWizardMainPage.getTechnicalName(group,
					((GerritWorkflowSubmitRuleWizard) getWizard()).getEditorInput()));
		}
		if (groupList.size() == 0) {
			if (submitRule.getUserFilter() != null) {
				submitRule.getUserFilter().setCurrentUserGroups(groupList);
			}
		} else {
			if (submitRule.getUserFilter() == null) {
				submitRule.setUserFilter(new UserFilter());
			}
			submitRule.getUserFilter().setCurrentUserGroups(groupList);
		}
		// A checked box creates the user filter if needed; an unchecked one resets its flag to
		// false only on an existing filter, so six unchecked boxes never create a user filter.
		if (fIgnoreAuthorButton.getSelection()) {
			if (submitRule.getUserFilter() == null) {
				submitRule.setUserFilter(new UserFilter());
			}
			submitRule.getUserFilter().setIgnoreAuthor(true);
		} else if (submitRule.getUserFilter() != null) {
			submitRule.getUserFilter().setIgnoreAuthor(false);
		}
		if (fIgnoreNonAuthorButton.getSelection()) {
			if (submitRule.getUserFilter() == null) {
				submitRule.setUserFilter(new UserFilter());
			}
			submitRule.getUserFilter().setIgnoreNonAuthor(true);
		} else if (submitRule.getUserFilter() != null) {
			submitRule.getUserFilter().setIgnoreNonAuthor(false);
		}
		if (fIgnoreCommitterButton.getSelection()) {
			if (submitRule.getUserFilter() == null) {
				submitRule.setUserFilter(new UserFilter());
			}
			submitRule.getUserFilter().setIgnoreCommitter(true);
		} else if (submitRule.getUserFilter() != null) {
			submitRule.getUserFilter().setIgnoreCommitter(false);
		}
		if (fIgnoreNonCommitterButton.getSelection()) {
			if (submitRule.getUserFilter() == null) {
				submitRule.setUserFilter(new UserFilter());
			}
			submitRule.getUserFilter().setIgnoreNonCommitter(true);
		} else if (submitRule.getUserFilter() != null) {
			submitRule.getUserFilter().setIgnoreNonCommitter(false);
		}
		// On schemas older than SCHEMA_VERSION_1_0_1 these boxes are hidden and unchecked, so this
		// pair and the next only write false there.
		if (fIgnoreOwnerButton.getSelection()) {
			if (submitRule.getUserFilter() == null) {
				submitRule.setUserFilter(new UserFilter());
			}
			submitRule.getUserFilter().setIgnoreOwner(true);
		} else if (submitRule.getUserFilter() != null) {
			submitRule.getUserFilter().setIgnoreOwner(false);
		}
		if (fIgnoreNonOwnerButton.getSelection()) {
			if (submitRule.getUserFilter() == null) {
				submitRule.setUserFilter(new UserFilter());
			}
			submitRule.getUserFilter().setIgnoreNonOwner(true);
		} else if (submitRule.getUserFilter() != null) {
			submitRule.getUserFilter().setIgnoreNonOwner(false);
		}

		// Commit detail filter details
		if (fCommitMessagePatternText.getText().trim().length() == 0) {
			if (submitRule.getCommitDetailFilter() != null) {
				submitRule.getCommitDetailFilter().setCommitMessagePattern(null);
			}
		} else {
			if (submitRule.getCommitDetailFilter() == null) {
				submitRule.setCommitDetailFilter(new CommitDetailFilter());
			}
			submitRule.getCommitDetailFilter().setCommitMessagePattern(fCommitMessagePatternText.getText());
		}
		if (fCommitDeltaFilePatternText.getText().trim().length() == 0) {
			if (submitRule.getCommitDetailFilter() != null) {
				submitRule.getCommitDetailFilter().setCommitDeltaFilePattern(null);
			}
		} else {
			if (submitRule.getCommitDetailFilter() == null) {
				submitRule.setCommitDetailFilter(new CommitDetailFilter());
			}
			// Stored trimmed, like the branch and change-topic patterns.
			submitRule.getCommitDetailFilter().setCommitDeltaFilePattern(fCommitDeltaFilePatternText.getText().trim());
		}
		userList = new ArrayList<String>();
		for (String user : fCommitterList.getItems()) {
			userList.add(user);
		}
		// Same rule as the owner lists: an empty committer list is written only into an existing
		// commit detail filter.
		if (userList.size() == 0) {
			if (submitRule.getCommitDetailFilter() != null) {
				submitRule.getCommitDetailFilter().setCommitters(userList);
			}
		} else {
			if (submitRule.getCommitDetailFilter() == null) {
				submitRule.setCommitDetailFilter(new CommitDetailFilter());
			}
			submitRule.getCommitDetailFilter().setCommitters(userList);
		}
		groupList = new ArrayList<String>();
		// Friendly names shown in the committer-group list are turned back into technical names
		// before they are stored.
		for (String group : fCommitterGroupList.getItems()) {
			groupList.add(GerritWorkflowGroupSelectionWizardMainPage.getTechnicalName(group,
					((GerritWorkflowSubmitRuleWizard) getWizard()).getEditorInput()));
		}
		if (groupList.size() == 0) {
			if (submitRule.getCommitDetailFilter() != null) {
				submitRule.getCommitDetailFilter().setCommitterGroups(groupList);
			}
		} else {
			if (submitRule.getCommitDetailFilter() == null) {
				submitRule.setCommitDetailFilter(new CommitDetailFilter());
			}
			submitRule.getCommitDetailFilter().setCommitterGroups(groupList);
		}
		userList = new ArrayList<String>();
		for (String user : fAuthorList.getItems()) {
			userList.add(user);
		}
		if (userList.size() == 0) {
			if (submitRule.getCommitDetailFilter() != null) {
				submitRule.getCommitDetailFilter().setAuthors(userList);
			}
		} else {
			if (submitRule.getCommitDetailFilter() == null) {
				submitRule.setCommitDetailFilter(new CommitDetailFilter());
			}
			submitRule.getCommitDetailFilter().setAuthors(userList);
		}
		groupList = new ArrayList<String>();
		for (String group : fAuthorGroupList.getItems()) {
			groupList.add(GerritWorkflowGroupSelectionWizardMainPage.getTechnicalName(group,
					((GerritWorkflowSubmitRuleWizard) getWizard()).getEditorInput()));
		}
		// Last block: an empty author-group list leaves a missing commit detail filter absent,
		// while a non-empty one creates it.
		if (groupList.size() == 0) {
			if (submitRule.getCommitDetailFilter() != null) {
				submitRule.getCommitDetailFilter().setAuthorGroups(groupList);
			}
		} else {
			if (submitRule.getCommitDetailFilter() == null) {
				submitRule.setCommitDetailFilter(new CommitDetailFilter());
			}
			submitRule.getCommitDetailFilter().setAuthorGroups(groupList);
		}
	}

	/**
	 * Opens the group selection wizard for one of the four group lists and appends each chosen
	 * group not yet shown. The list is identified by reference: change-owner groups map to type 0,
	 * current-user groups to 1, committer groups to 2, and any other list, here the author groups,
	 * to 3.
	 */
	private void addGroups(List groupList) {
		int type;
		if (groupList == fChangeOwnerGroupList) {
			type = 0;
		} else if (groupList == fCurrentUserGroupList) {
			type = 1;
		} else if (groupList == fCommitterGroupList) {
			type = 2;
		} else {
			type = 3;
		}
		GerritWorkflowGroupSelectionWizard wizard = new GerritWorkflowGroupSelectionWizard(
				((GerritWorkflowSubmitRuleWizard) getWizard()).getEditorInput(), type, groupList);
		// The dialog opens on the currently active shell and blocks until closed; any result other
		// than OK leaves the list as it was.
		WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
		if (wizardDialog.open() == WizardDialog.OK) {
			for (String group : wizard.getGroups()) {
				// Duplicates are detected by friendly name, the form the list shows. Example:
				// choosing three groups of which one is already listed adds two entries and
				// refreshes the summary twice.
				if (groupList.indexOf(GerritWorkflowGroupSelectionWizardMainPage.getFriendlyName(group,
						((GerritWorkflowSubmitRuleWizard) getWizard()).getEditorInput())) == -1) {
					groupList.add(GerritWorkflowGroupSelectionWizardMainPage.getFriendlyName(group,
							((GerritWorkflowSubmitRuleWizard) getWizard()).getEditorInput()));
					// The refresh runs once per added group inside the loop; when every chosen
					// group is already listed it never runs.
					updateSubmitRule(fClonedRule);
					fFiltersText.setText(fClonedRule.getFiltersAsString(((GerritWorkflowSubmitRuleWizard) getWizard())
							.getEditorInput()));
				}
			}
		}
	}

	/**
	 * Removes every selected entry by index in one call, then rewrites the clone and the summary.
	 * Example: with items 0 and 2 of a three-item list selected, only the former item 1 remains.
	 * With nothing selected the index array is empty and the list is unchanged, but the refresh
	 * still runs.
	 */
	private void removeSelection(List aList) {
		aList.remove(aList.getSelectionIndices());
		updateSubmitRule(fClonedRule);
		fFiltersText.setText(fClonedRule.getFiltersAsString(((GerritWorkflowSubmitRuleWizard) getWizard())
				.getEditorInput()));
	}

	/**
	 * Works like addGroups for the four user lists, with the same 0 to 3 type mapping by list
	 * reference, but compares and adds the raw user names, since user lists store names unchanged.
	 */
	private void addUsers(List aList) {
		int type;
		if (aList == fChangeOwnerList) {
			type = 0;
		} else if (aList == fCurrentUserList) {
			type = 1;
		} else if (aList == fCommitterList) {
			type = 2;
		} else {
			type = 3;
		}
		GerritWorkflowUserSelectionWizard wizard = new GerritWorkflowUserSelectionWizard(
				((GerritWorkflowSubmitRuleWizard) getWizard()).getEditorInput(), type, aList);
		WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
		if (wizardDialog.open() == WizardDialog.OK) {
			for (String user : wizard.getUsers()) {
				// indexOf matches exact strings, so two names that differ only in case are both
				// kept; each new name triggers its own refresh of the clone and the summary.
				if (aList.indexOf(user) == -1) {
					aList.add(user);
					updateSubmitRule(fClonedRule);
					fFiltersText.setText(fClonedRule.getFiltersAsString(((GerritWorkflowSubmitRuleWizard) getWizard())
							.getEditorInput()));
				}
			}
		}
	}
}
