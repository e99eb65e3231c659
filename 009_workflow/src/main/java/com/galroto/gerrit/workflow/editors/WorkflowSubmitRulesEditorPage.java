/*
 * Provides a form editor page that lists a Gerrit workflow's submit rules in a five-column table
 * and lets the user add, edit, copy and delete them, and trigger deploy, remove and test actions
 * on the owning editor. The table reads rules straight from the workflow held by the editor input
 * through the content provider, and each successful edit goes through a rule wizard and then
 * refresh, which marks this page and the editor dirty. Change-based rules are prefilled by
 * setFilters, which turns a Gerrit change's commit data, file statistics, owner and current
 * patch-set votes into filters. People are resolved to TeamForge user names through getUserFilter
 * and a static email cache. Column widths are read from, and written back to, the plugin's dialog
 * settings.
 */
package com.galroto.gerrit.workflow.editors;

import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.gerrit.GerritSite;
import com.galroto.gerrit.workflow.Activator;
import com.galroto.gerrit.workflow.model.ChangeDetailFilter;
import com.galroto.gerrit.workflow.model.CommitDetailFilter;
import com.galroto.gerrit.workflow.model.CommitStatsFilter;
import com.galroto.gerrit.workflow.model.GerritWorkflow;
import com.galroto.gerrit.workflow.model.SubmitRule;
import com.galroto.gerrit.workflow.model.UserFilter;
import com.galroto.gerrit.workflow.model.VoteCountingFilter;
import com.galroto.gerrit.workflow.model.VoteRangeFilter;
import com.galroto.gerrit.workflow.model.VoteSummingFilter;
import com.galroto.gerrit.workflow.model.VoteVoterFilter;
import com.galroto.gerrit.workflow.model.VotingCondition;
import com.galroto.gerrit.workflow.wizards.GerritWorkflowChangeBasedRuleWizard;
import com.galroto.gerrit.workflow.wizards.GerritWorkflowSubmitRuleWizard;
import com.galroto.teamforge.api.main.UserDO;
import com.galroto.teamforge.api.main.UserGroupList;
import com.galroto.teamforge.api.main.UserGroupRow;
import com.galroto.teamforge.api.rbac.RoleList;
import com.galroto.teamforge.api.rbac.RoleRow;
import com.google.gerrit.common.data.AccountInfo;
import com.google.gerrit.common.data.AccountInfoCache;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.Patch;
import com.google.gerrit.reviewdb.client.PatchSetApproval;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.internal.gerrit.core.client.GerritChange;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class WorkflowSubmitRulesEditorPage extends FormPage {
    private ScrolledForm form;
    private FormToolkit toolkit;
    /**
     * Rule model shown in the table; it is reassigned from the editor input in createControls,
     * refreshRemoveButton and refreshWorkflow, and the content provider reads this field on every
     * refresh, so replacing it and refreshing shows the new rules.
     */
    private GerritWorkflow workflow;
    private TableViewer tableViewer;
    private Button deployToGerritButton;
    private Button removeFromGerritButton;
    private Button testButton;
    /**
     * Page-local dirty flag returned by isDirty; it is set to true only by refresh and changed
     * otherwise only through setDirty.
     */
    private boolean dirty;

    /** (IDialogSettings) The dialog settings for this view. */
    private IDialogSettings settings = Activator.getDefault().getDialogSettings();

    /**
     * Static, so the email-to-username cache is shared by every page instance for the life of the
     * class; only hits from the email lookup in getUserFilter are stored, never results of the
     * name lookup.
     */
    private static Map<String, String> emailToUserIdMap = new HashMap<String, String>();

    /** The settings key for the column width. */
    private static final String COLUMN_SIZE_KEY = "WorkflowSubmitRulesEditorPage.columnSize."; //$NON-NLS-1$

    /**
     * Default widths, indexed like columnHeaders; setColumnWidth passes them as ColumnWeightData,
     * so they act as relative weights (280 of a total of 1085) rather than pixels when no stored
     * width exists.
     */
    private static int[] columnWidths = new int[] {280, 140, 140, 265, 260};
    /**
     * The header texts are also the suffixes of the settings keys, so renaming a header loses its
     * saved width, and their order must match the case indexes in RulesLabelProvider.
     */
    private static String[] columnHeaders = new String[] {"Display Name",
    "Satisfied Action", "Not Satisfied Action", "Voting Conditions", "Filters"};

    public WorkflowSubmitRulesEditorPage(FormEditor editor, String id, String title) {
        super(editor, id, title);
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        form = managedForm.getForm();
        toolkit = getEditor().getToolkit();

        // A single-column TableWrapLayout stacks the rules table above the button row.
        TableWrapLayout formLayout = new TableWrapLayout();
        formLayout.numColumns = 1;
        form.getBody().setLayout(formLayout);

        createControls(form.getBody());
    }

    private void createControls(Composite composite) {

        // Must happen before the table is filled and before the remove button's visibility is
        // decided, since both read this field.
        workflow = ((WorkflowEditorInput) getEditorInput()).getWorkflow();

        // Create the submit rules table
        Table table = new Table(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
        // Fixes the table's preferred height at 250 pixels while FILL_GRAB lets it take the full
        // body width.
        td.heightHint = 250;
        table.setLayoutData(td);

        // create columns in the submit rules table
        TableLayout tableLayout = new TableLayout();
        table.setLayout(tableLayout);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // The viewer asks RulesContentProvider for rows and RulesLabelProvider for each cell's
        // text and icon.
        tableViewer = new TableViewer(table);
        tableViewer.setContentProvider(new RulesContentProvider());
        tableViewer.setLabelProvider(new RulesLabelProvider());

        // Listener to save column widths
        DisposeListener disposeListener = new DisposeListener() {
            // Runs once for each column when the table is disposed, storing the last width under
            // the header-based key, e.g. "WorkflowSubmitRulesEditorPage.columnSize.Filters".
            public void widgetDisposed(DisposeEvent e) {
                TableColumn col = (TableColumn) e.getSource();
                // Only columns with a positive width are stored
                if (col.getWidth() > 0) {
                    settings.put(COLUMN_SIZE_KEY + col.getText(), col.getWidth());
                }
            }
        };

        // add columns to the viewer
        for (int i = 0; i < columnHeaders.length; i++) {
            // Columns are created in columnHeaders order at explicit indexes, so column i shows
            // case i of getColumnText.
            TableColumn tc = new TableColumn(table, SWT.NONE, i);
            tc.setResizable(true);
            tc.setText(columnHeaders[i]);
            // Each column gets either its stored pixel width or its default weight, and is
            // registered with the dispose listener that saves its width later.
            setColumnWidth(tableLayout, disposeListener, tc, columnWidths[i]);
        }
        // The page itself is passed only as a placeholder input; getElements ignores it and reads
        // the workflow field.
        tableViewer.setInput(this);

        Composite buttonGroup = toolkit.createComposite(composite);
        GridLayout buttonLayout = new GridLayout();
        // Six equal-width columns put all six buttons on one row.
        buttonLayout.numColumns = 6;
        buttonLayout.makeColumnsEqualWidth = true;
        buttonGroup.setLayout(buttonLayout);
        td = new TableWrapData(TableWrapData.CENTER);
        buttonGroup.setLayoutData(td);

        final Button addButton = toolkit.createButton(buttonGroup, "Add Rule Manually",
        SWT.PUSH);
        addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        final Button addDefaultButton = toolkit.createButton(buttonGroup,
        "Add Default Policy Rules", SWT.PUSH);
        addDefaultButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        final Button addBasedOnChangeButton = toolkit.createButton(buttonGroup,
        "Add Change-Based Rule", SWT.PUSH);
        addBasedOnChangeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        testButton = toolkit.createButton(buttonGroup, "Test Against Gerrit Change",
        SWT.PUSH);
        testButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        deployToGerritButton = toolkit.createButton(buttonGroup, "Deploy to Gerrit", SWT.PUSH);
        deployToGerritButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        removeFromGerritButton = toolkit.createButton(buttonGroup, "Remove from Gerrit", SWT.PUSH);
        removeFromGerritButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // A hidden SWT button still keeps its grid cell, so the button row keeps its shape when
        // refreshRemoveButton toggles visibility.
        if (workflow.isRepositoryWorkflow()) {
            removeFromGerritButton.setVisible(true);
        } else {
            removeFromGerritButton.setVisible(false);
        }

        // One listener serves all six buttons and dispatches by comparing the event source with
        // each button reference; deploy calls saveWorkflow(true) on the editor, while remove and
        // test are also handed to the editor.
        SelectionListener selectionListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (e.getSource() == addButton) {
                    addSubmitRule(null);
                } else if (e.getSource() == addDefaultButton) {
                    addDefaultRules();
                } else if (e.getSource() == addBasedOnChangeButton) {
                    addChangeBasedRule();
                } else if (e.getSource() == deployToGerritButton) {
                    ((WorkflowEditor) getEditor()).saveWorkflow(true);
                } else if (e.getSource() == removeFromGerritButton) {
                    ((WorkflowEditor) getEditor()).removeFromGerrit();
                } else if (e.getSource() == testButton) {
                    ((WorkflowEditor) getEditor()).testGerritChange();
                }
            }
        };
        addButton.addSelectionListener(selectionListener);
        addDefaultButton.addSelectionListener(selectionListener);
        addBasedOnChangeButton.addSelectionListener(selectionListener);
        deployToGerritButton.addSelectionListener(selectionListener);
        removeFromGerritButton.addSelectionListener(selectionListener);
        testButton.addSelectionListener(selectionListener);

        // Opening a row, by double-click or Enter, edits the first selected rule.
        tableViewer.addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                changeSubmitRule();
            }
        });
        table.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent ke) {
                // Both Delete and Backspace delete the selected rules, after the confirmation
                // dialog in deleteSubmitRule.
                if (ke.keyCode == SWT.DEL || ke.keyCode == SWT.BS) {
                    deleteSubmitRule();
                }
            }
        });
        MenuManager menuMgr = new MenuManager("submitRulesPopup"); //$NON-NLS-1$
        Menu menu = menuMgr.createContextMenu(table);
        // The listener builds fresh Action objects each time the menu is about to show, because
        // setRemoveAllWhenShown empties the manager first.
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                Action addAction = new Action() {
                    @Override
                    public String getText() {
                        return "Add rule manually";
                    }

                    @Override
                    public void run() {
                        addSubmitRule(null);
                    }
                };
                manager.add(addAction);
                Action addDefaultAction = new Action() {
                    @Override
                    public String getText() {
                        return "Add default policy rules";
                    }

                    @Override
                    public void run() {
                        addDefaultRules();
                    }
                };
                manager.add(addDefaultAction);
                Action addChangeBasedAction = new Action() {
                    @Override
                    public String getText() {
                        return "Add change-based rule";
                    }

                    @Override
                    public void run() {
                        addChangeBasedRule();
                    }
                };
                manager.add(addChangeBasedAction);

                // The three add actions are always offered; change and copy need exactly one
                // selected rule, while delete applies to any non-empty selection.
                if (!tableViewer.getSelection().isEmpty()) {
                    manager.add(new Separator());
                    if (((IStructuredSelection) tableViewer.getSelection()).size() == 1) {
                        Action changeAction = new Action() {
                            @Override
                            public String getText() {
                                return "Change rule";
                            }

                            @Override
                            public void run() {
                                changeSubmitRule();
                            }
                        };
                        manager.add(changeAction);
                        Action copyAction = new Action() {
                            @Override
                            public String getText() {
                                return "Copy rule";
                            }

                            @Override
                            public void run() {
                                // If clone throws, copyRule stays null and addSubmitRule(null)
                                // opens the wizard in its new-rule mode instead of as a copy.
                                SubmitRule submitRule = (SubmitRule) ((IStructuredSelection) tableViewer.getSelection()).getFirstElement();
                                SubmitRule copyRule = null;
                                try {
                                    copyRule = (SubmitRule) submitRule.clone();
                                } catch (CloneNotSupportedException ce) {
                                }
                                addSubmitRule(copyRule);
                            }
                        };
                        manager.add(copyAction);
                    }
                    Action deleteAction = new Action() {
                        @Override
                        public String getText() {
                            return "Delete rule";
                        }

                        @Override
                        public void run() {
                            deleteSubmitRule();
                        }
                    };
                    manager.add(deleteAction);
                }
            }
            });
        // Without this the manager would keep the actions added on earlier showings and the menu
        // would grow each time.
        menuMgr.setRemoveAllWhenShown(true);
        table.setMenu(menu);

        // For change-based input the first rule is selected and its edit wizard opened at once,
        // while the page is still being built; with no rules nothing opens.
        if (((WorkflowEditorInput)getEditorInput()).isChangeBased()) {
            if (table.getItemCount() > 0) {
                table.setSelection(0);
                changeSubmitRule();
            }
        }
    }

    /**
     * Selects the column width.
     *
     * @param layout
     *            the table layout
     * @param disposeListener
     *            the dispose listener
     * @param col
     *            the created table column
     * @param defaultWidth
     *            the column width, if no
     *            {@link #COLUMN_SIZE_KEY} exists in the .setting file
     */
    private void setColumnWidth(TableLayout layout, DisposeListener disposeListener, TableColumn col, int defaultWidth) {
        // Reads the width saved by the dispose listener, stored as a string under the header-based
        // key.
        String columnWidth = settings.get(COLUMN_SIZE_KEY + col.getText());
        int width = 0;
        // A missing or "0" entry falls back to the default as a weight, e.g. Filters gets
        // ColumnWeightData(260); a stored "300" gives a fixed ColumnPixelData(300) instead.
        if (columnWidth == null || columnWidth.equals("0")) {
            width = defaultWidth;
            layout.addColumnData(new ColumnWeightData(width, true));
        } else {
            width = Integer.parseInt(columnWidth);
            layout.addColumnData(new ColumnPixelData(width, true));
        }
        col.addDisposeListener(disposeListener);
    }

    /**
     * Content provider for the table viewer
     */
    class RulesContentProvider implements IStructuredContentProvider {

        public void dispose() {
            // Do nothing
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Do nothing
        }

        /**
         * Returns a fresh array of the current workflow's rules on every call, so rule order in
         * the table follows the workflow's list order.
         */
        public Object[] getElements(Object obj) {
            return workflow.getSubmitRules().toArray();
        }
    }

    /**
     * LabelProvider for the table viewer
     */
    class RulesLabelProvider extends LabelProvider implements ITableLabelProvider {

        @Override
        public String getColumnText(Object element, int columnIndex) {
            SubmitRule submitRule = (SubmitRule) element;
            switch (columnIndex) {
            case 0:
                return submitRule.getDisplayName();
            case 1:
                return submitRule.getActionIfSatisfied();
            case 2:
                return submitRule.getActionIfNotSatisfied();
            case 3:
                // The voting-condition and filter summaries are rendered by SubmitRule with the
                // editor input passed in as context.
                return submitRule.getVotingConditionsAsString((WorkflowEditorInput)getEditorInput());
            case 4:
                return submitRule.getFiltersAsString((WorkflowEditorInput)getEditorInput());
            default:
                return "";
            }
        }

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            SubmitRule submitRule = (SubmitRule) element;
            // Only the two action columns get icons: "allow" shows allow.ico, "block" shows
            // deny.ico and "ignore" shows ignore.ico.
            if (columnIndex == 1) {
                if ("allow".equals(submitRule.getActionIfSatisfied())) {
                    return Activator.getDefault().getImage("allow.ico");
                } else if ("block".equals(submitRule.getActionIfSatisfied())) {
                    return Activator.getDefault().getImage("deny.ico");
                } else if ("ignore".equals(submitRule.getActionIfSatisfied())) {
                    return Activator.getDefault().getImage("ignore.ico");
                }
            } else if (columnIndex == 2) {
                if ("allow".equals(submitRule.getActionIfNotSatisfied())) {
                    return Activator.getDefault().getImage("allow.ico");
                } else if ("block".equals(submitRule.getActionIfNotSatisfied())) {
                    return Activator.getDefault().getImage("deny.ico");
                } else if ("ignore".equals(submitRule.getActionIfNotSatisfied())) {
                    return Activator.getDefault().getImage("ignore.ico");
                }
            }
            // Any other column, or an action value other than those three strings including null,
            // shows no icon.
            return null;
        }
    }

    public void refreshRemoveButton() {
        // Callers may reach this before createFormContent has built the button or after it has
        // been disposed, so it returns without touching the widget.
        if (removeFromGerritButton == null || removeFromGerritButton.isDisposed()) {
            return;
        }
        // Re-reads the workflow because the editor input may hold a different workflow object than
        // the one captured when the page was built.
        workflow = ((WorkflowEditorInput) getEditorInput()).getWorkflow();
        if (workflow.isRepositoryWorkflow()) {
            removeFromGerritButton.setVisible(true);
        } else {
            removeFromGerritButton.setVisible(false);
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    private void addDefaultRules() {
        // Adds the default workflow's rules directly, with no wizard, refreshing after each one;
        // if the default list is empty the page is not marked dirty.
        for (SubmitRule submitRule: GerritWorkflow.getDefaultWorkflow().getSubmitRules()) {
            workflow.addSubmitRule(submitRule);
            refresh();
        }
    }

    private void addChangeBasedRule() {
        // Two wizards run in sequence: the change-based wizard picks a Gerrit change and copy
        // options, then the regular rule wizard opens prefilled; cancelling either one adds
        // nothing.
        final GerritSite gerritSite = ((WorkflowEditorInput)getEditorInput()).getGerritSite();
        final GerritWorkflowChangeBasedRuleWizard wizard = new GerritWorkflowChangeBasedRuleWizard(gerritSite);
        WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault()
                .getActiveShell(), wizard);
        wizard.setWizardDialog(wizardDialog);
        if (wizardDialog.open() == Window.OK) {
            final SubmitRule submitRule = new SubmitRule();
            submitRule.setDisplayName(wizard.getDisplayName());
            submitRule.setActionIfSatisfied(wizard.getActionIfSatisfied());
            submitRule.setActionIfNotSatisfied(wizard.getActionIfNotSatisfied());
            // The SOAP client belongs to the site that the Gerrit site's getSourceForgeSite
            // returns and is used by setFilters for user, group and role lookups.
            final SoapClient soapClient = SoapClient.getSoapClient(gerritSite.getSourceForgeSite());
            // BusyIndicator runs setFilters on the UI thread while showing a busy cursor, so the
            // remote lookups block the UI until they finish.
            BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
                @Override
                public void run() {
                    setFilters(submitRule, wizard.getGerritChange(), soapClient,
                        gerritSite.getProjectId(), wizard.isCopyVotingDetails(),
                        wizard.isCopyCommitAndChangeDetails(),
                        wizard.isCopyCommitStats(), wizard.isCopyUserAndGroupDetails());
                }
            });
            // wizard mode 3: rule prefilled from a Gerrit change
            addSubmitRule(submitRule, 3);
        }
    }

    /**
     * Each flag adds one group of filters to the rule independently; copyUserAndGroupDetails also
     * decides whether author, committer, owner and voter entries are added inside the commit,
     * change and voting groups. The change must already carry its change detail and current
     * patch-set detail, since they are read unconditionally.
     */
    @SuppressWarnings("unchecked")
    public static void setFilters(SubmitRule submitRule, GerritChange gerritChange, SoapClient soapClient, String projectId, boolean copyVotingDetails, boolean copyCommitAndChangeDetails, boolean copyCommitStats, boolean copyUserAndGroupDetails) {
        // The account cache maps Gerrit account ids to names and emails for the change owner and
        // for each voter.
        AccountInfoCache cache = gerritChange.getChangeDetail().getAccounts();
        String commitMessage = gerritChange.getChangeDetail().getCurrentPatchSetDetail().getInfo().getMessage();
        if (copyCommitAndChangeDetails) {
            // set commit & change detail filters
            submitRule.setCommitDetailFilter(new CommitDetailFilter());
            // The whole commit message of the current patch set becomes the pattern, as is.
            submitRule.getCommitDetailFilter().setCommitMessagePattern(commitMessage);
            if (copyUserAndGroupDetails) {
                submitRule.getCommitDetailFilter().addAuthor(getUserFilter(gerritChange.getChangeDetail().getCurrentPatchSetDetail().getInfo().getAuthor().getEmail(), gerritChange.getChangeDetail().getCurrentPatchSetDetail().getInfo().getAuthor().getName(), soapClient));
                submitRule.getCommitDetailFilter().addCommitter(getUserFilter(gerritChange.getChangeDetail().getCurrentPatchSetDetail().getInfo().getCommitter().getEmail(), gerritChange.getChangeDetail().getCurrentPatchSetDetail().getInfo().getCommitter().getName(), soapClient));
            }
            submitRule.setChangeDetailFilter(new ChangeDetailFilter());
            if (copyUserAndGroupDetails) {
                // The owner is stored on the change as an account id, so the cached AccountInfo
                // supplies the email and full name for the lookup.
                Account.Id id = gerritChange.getChangeDetail().getChange().getOwner();
                AccountInfo ownerInfo = cache.get(id);
                submitRule.getChangeDetailFilter().addChangeOwner(getUserFilter(ownerInfo.getPreferredEmail(), ownerInfo.getFullName(), soapClient));
            }
            submitRule.getChangeDetailFilter().setChangeTopicPattern(gerritChange.getChangeDetail().getChange().getTopic());
            // The destination branch comes from the change's branch key through its get().
            submitRule.getChangeDetailFilter().setBranchPattern(gerritChange.getChangeDetail().getChange().getDest().get());
        }
        if (copyCommitStats) {
            // set commit stats filter
            List<Patch> patches = gerritChange.getChangeDetail().getCurrentPatchSetDetail().getPatches();
            // Counters start at zero, so a change with only the commit-message entry yields 0
            // files, 0 insertions and 0 deletions.
            int numFilesModified = 0;
            int numLinesInserted = 0;
            int numLinesDeleted = 0;
            for (Patch patch: patches) {
                // Skips the "/COMMIT_MSG" entry so it is not counted as a modified file; e.g.
                // files with +10/-3 and +5/-0 plus that entry give 2 files, 15 inserted, 3
                // deleted.
                if (!patch.getFileName().equals("/COMMIT_MSG")) {
                    numFilesModified++;
                    numLinesInserted += patch.getInsertions();
                    numLinesDeleted += patch.getDeletions();
                }
            }
            submitRule.setCommitStatsFilter(new CommitStatsFilter());
            // Minimum and maximum are set to the same counts, so the filter bounds match exactly
            // the size of the sample change.
            submitRule.getCommitStatsFilter().setMaxFilesModified(numFilesModified);
            submitRule.getCommitStatsFilter().setMaxLinesDeleted(numLinesDeleted);
            submitRule.getCommitStatsFilter().setMaxLinesInserted(numLinesInserted);
            submitRule.getCommitStatsFilter().setMinFilesModified(numFilesModified);
            submitRule.getCommitStatsFilter().setMinLinesDeleted(numLinesDeleted);
            submitRule.getCommitStatsFilter().setMinLinesInserted(numLinesInserted);
        }
        if (copyUserAndGroupDetails) {
            // add current user and groups
            submitRule.setUserFilter(new UserFilter());
            // The user filter names the connected TeamForge user and that user's groups and
            // project roles, not the change's author.
            submitRule.getUserFilter().addCurrentUser(soapClient.getConnection().getUserId());
            submitRule.getUserFilter().setCurrentUserGroups(getCurrentUserGroups(soapClient, projectId));
        }

        if (copyVotingDetails) {
            // These flags record whether any vote of each label was seen; they let the first vote
            // set both range ends regardless of the zero starting values, and decide whether the
            // aggregate conditions are added.
            boolean createdVerifiedCondition = false;
            boolean createdCodeReviewCondition = false;
            VotingCondition verifiedCondition = new VotingCondition();
            verifiedCondition.setVotingCategory("Verified");
            verifiedCondition.setVoteCountingFilter(new VoteCountingFilter());
            // Count, sum and range all start at zero and are only meaningful once a matching vote
            // updates them.
            verifiedCondition.getVoteCountingFilter().setMinCount(0);
            verifiedCondition.getVoteCountingFilter().setMaxCount(0);
            verifiedCondition.setVoteSummingFilter(new VoteSummingFilter());
            verifiedCondition.getVoteSummingFilter().setMinSum(0);
            verifiedCondition.getVoteSummingFilter().setMaxSum(0);
            verifiedCondition.setVoteRangeFilter(new VoteRangeFilter());
            verifiedCondition.getVoteRangeFilter().setLowerRange(0);
            verifiedCondition.getVoteRangeFilter().setUpperRange(0);

            VotingCondition codeReviewCondition = new VotingCondition();
            codeReviewCondition.setVotingCategory("Code-Review");
            codeReviewCondition.setVoteCountingFilter(new VoteCountingFilter());
            codeReviewCondition.getVoteCountingFilter().setMinCount(0);
            codeReviewCondition.getVoteCountingFilter().setMaxCount(0);
            codeReviewCondition.setVoteSummingFilter(new VoteSummingFilter());
            codeReviewCondition.getVoteSummingFilter().setMinSum(0);
            codeReviewCondition.getVoteSummingFilter().setMaxSum(0);
            codeReviewCondition.setVoteRangeFilter(new VoteRangeFilter());
            codeReviewCondition.getVoteRangeFilter().setLowerRange(0);
            codeReviewCondition.getVoteRangeFilter().setUpperRange(0);

            List<PatchSetApproval> approvals = gerritChange.getChangeDetail().getApprovals();
                for (PatchSetApproval patchSetApproval: approvals) {
                    // Only non-zero votes on the current patch set count; zero votes and votes on
                    // older patch sets are ignored entirely.
                    if (patchSetApproval.getValue() != 0 && patchSetApproval.getPatchSetId().equals(gerritChange.getChangeDetail().getCurrentPatchSet().getId())) {
                        // Every counted vote also becomes its own condition carrying its value;
                        // only Verified and Code-Review votes get a category set on it.
                        VotingCondition votingCondition = new VotingCondition();
                        votingCondition.setValue(patchSetApproval.getValue());
                        if (patchSetApproval.getLabel().equals("Verified")) {
                            votingCondition.setVotingCategory("Verified");
                            // Count and sum are pinned exactly: e.g. Code-Review votes +2, +1 and
                            // -1 give count 3..3 and sum 2..2.
                            verifiedCondition.getVoteCountingFilter().setMinCount(verifiedCondition.getVoteCountingFilter().getMinCount() + 1);
                            verifiedCondition.getVoteCountingFilter().setMaxCount(verifiedCondition.getVoteCountingFilter().getMinCount());
                            verifiedCondition.getVoteSummingFilter().setMinSum(verifiedCondition.getVoteSummingFilter().getMinSum() + patchSetApproval.getValue());
                            verifiedCondition.getVoteSummingFilter().setMaxSum(verifiedCondition.getVoteSummingFilter().getMinSum());
                            // Range keeps the lowest and highest vote seen; for +2, +1, -1 the
                            // first vote sets 2..2, then -1 lowers the bound, ending at -1..2.
                            if (!createdVerifiedCondition || patchSetApproval.getValue() < verifiedCondition.getVoteRangeFilter().getLowerRange()) {
                                verifiedCondition.getVoteRangeFilter().setLowerRange(patchSetApproval.getValue());
                            }
                            if (!createdVerifiedCondition || patchSetApproval.getValue() > verifiedCondition.getVoteRangeFilter().getUpperRange()) {
                                verifiedCondition.getVoteRangeFilter().setUpperRange(patchSetApproval.getValue());
                            }
                            createdVerifiedCondition = true;
                        } else if (patchSetApproval.getLabel().equals("Code-Review")) {
                            votingCondition.setVotingCategory("Code-Review");
                            codeReviewCondition.getVoteCountingFilter().setMinCount(codeReviewCondition.getVoteCountingFilter().getMinCount() + 1);
                            codeReviewCondition.getVoteCountingFilter().setMaxCount(codeReviewCondition.getVoteCountingFilter().getMinCount());
                            codeReviewCondition.getVoteSummingFilter().setMinSum(codeReviewCondition.getVoteSummingFilter().getMinSum() + patchSetApproval.getValue());
                            codeReviewCondition.getVoteSummingFilter().setMaxSum(codeReviewCondition.getVoteSummingFilter().getMinSum());
                            if (!createdCodeReviewCondition || patchSetApproval.getValue() < codeReviewCondition.getVoteRangeFilter().getLowerRange()) {
                                codeReviewCondition.getVoteRangeFilter().setLowerRange(patchSetApproval.getValue());
                            }
                            if (!createdCodeReviewCondition || patchSetApproval.getValue() > codeReviewCondition.getVoteRangeFilter().getUpperRange()) {
                                codeReviewCondition.getVoteRangeFilter().setUpperRange(patchSetApproval.getValue());
                            }
                            createdCodeReviewCondition = true;
                        }
                        // The voter filter names the account that cast this vote, resolved through
                        // getUserFilter.
                        if (copyUserAndGroupDetails) {
                            VoteVoterFilter voterFilter = new VoteVoterFilter();
                            voterFilter.addVoter(getUserFilter(cache.get(patchSetApproval.getAccountId()).getPreferredEmail(), cache.get(patchSetApproval.getAccountId()).getFullName(), soapClient));
                            votingCondition.setVoteVoterFilter(voterFilter);
                        }
                        // Per-vote conditions are added first, in approval order; the aggregate
                        // conditions follow after the loop.
                        submitRule.addVotingCondition(votingCondition);
                    }
                }
            // An aggregate condition is added only if at least one counted vote had its label, so
            // a change with no Verified votes gets no Verified aggregate.
            if (createdVerifiedCondition) {
                submitRule.addVotingCondition(verifiedCondition);
            }
            if (createdCodeReviewCondition) {
                submitRule.addVotingCondition(codeReviewCondition);
            }
        }
    }

    public static String getUserFilter(String preferredEmail,
            String fullName, SoapClient soapClient) {
        // Returns the TeamForge username when one is found, otherwise the full name given, which
        // may itself be null; with a null email no lookup happens at all.
        String userId = null;
        if (preferredEmail != null) {
            // A cached email skips both remote calls.
            userId = emailToUserIdMap.get(preferredEmail);
            if (userId == null) {
                try {
                    // The name lookup is accepted only when the found user's email equals the
                    // given email, so two users sharing a name are not confused; any exception
                    // here is swallowed and the email lookup is tried next.
                    if (fullName != null) {
                        try {
                            UserDO userDO = soapClient.getConnection().getTeamForgeClient().getUserByName(fullName);
                            if (userDO != null && userDO.getEmail().equals(preferredEmail)) {
                                userId = userDO.getUsername();
                            }
                        } catch (Exception ee) {
                        }
                    }
                    // The email lookup runs only when the name lookup found nothing; a
                    // RemoteException from it is passed to the desktop error handler and the
                    // method falls back to the full name.
                    if (userId == null) {
                        UserDO userDO = soapClient.getConnection().getTeamForgeClient().getUserByEmail(preferredEmail);
                        if (userDO != null) {
                            userId = userDO.getUsername();
                            // Only email-lookup results are cached; a user found by name is looked
                            // up remotely again on the next call.
                            emailToUserIdMap.put(preferredEmail, userId);
                        }
                    }
                } catch (RemoteException e) {
                    com.galroto.desktop.Activator.handleError(e);
                }
            }
        }
        if (userId == null) {
            return fullName;
        }
        return userId;
    }

    private static List<String> getCurrentUserGroups(SoapClient soapClient, String projectId) {
        // The result stays empty if the lookups fail, and the error is reported through the
        // desktop error handler.
        List<String> currentUserGroups = new ArrayList<String>();
        try {
            UserGroupList userGroupList = soapClient.getConnection().getTeamForgeClient().getUserGroupList(soapClient.getConnection().getUserId());
            RoleList roleList = soapClient.getConnection().getRbacClient().getUserRoleList(projectId, soapClient.getConnection().getUserId());
            // User groups become "teamforge:<groupId>" and project roles become
            // "teamforge:<projectId>:<roleId>", groups first, then roles.
            if (userGroupList.getDataRows().length > 0 || roleList.getDataRows().length > 0) {
                for (UserGroupRow userGroupRow: userGroupList.getDataRows()) {
                    currentUserGroups.add("teamforge:" + userGroupRow.getId());
                }
                for (RoleRow roleRow: roleList.getDataRows()) {
                    currentUserGroups.add("teamforge:" + projectId + ":" + roleRow.getId());
                }
            }
        } catch (RemoteException e) {
            com.galroto.desktop.Activator.handleError(e);
        }
        return currentUserGroups;
    }

    /**
     * A null rule starts an empty rule; a non-null one is the source of a copy.
     */
    private void addSubmitRule(SubmitRule submitRule) {
        // wizard mode 0 creates a new rule, mode 2 copies the given one
        int mode = submitRule == null ? 0 : 2;
        addSubmitRule(submitRule, mode);
    }

    private void addSubmitRule(SubmitRule submitRule, int mode) {
        // The wizard receives the workflow and the starting rule; on OK its result rule is
        // appended to the workflow, and on cancel nothing changes.
        GerritWorkflowSubmitRuleWizard wizard = new GerritWorkflowSubmitRuleWizard(
                (WorkflowEditorInput)getEditorInput(),
                workflow, submitRule, mode);
        WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault()
                .getActiveShell(), wizard);
        if (wizardDialog.open() == Window.OK) {
            submitRule = wizard.getSubmitRule();
            workflow.addSubmitRule(submitRule);
            refresh();
        }
    }

    private void changeSubmitRule() {
        // Takes only the first selected rule; with an empty selection the wizard is given null.
        SubmitRule submitRule = (SubmitRule) ((IStructuredSelection) tableViewer.getSelection()).getFirstElement();
        // wizard mode 1 edits the selected rule
        GerritWorkflowSubmitRuleWizard wizard = new GerritWorkflowSubmitRuleWizard(
                (WorkflowEditorInput)getEditorInput(),
                workflow, submitRule, 1);
        WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault()
                .getActiveShell(), wizard);
        // The wizard edits the rule it was given, and the table is refreshed and the page marked
        // dirty even when the dialog is cancelled.
        wizardDialog.open();
        refresh();
    }

    private void deleteSubmitRule() {
        // Deletion always asks for confirmation first; answering no leaves the rules untouched and
        // the page clean.
        if(!MessageDialog.openQuestion(Display.getDefault()
                .getActiveShell(), "Delete Submit Rule",
                "Are you sure you want to delete the selected submit rules?")) {
            return;
        }
        IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
        // Matching uses List.contains, so it follows SubmitRule's equals; with an empty selection
        // nothing is removed but refresh still marks the page dirty.
        List rulesToDelete = selection.toList();
        List<SubmitRule> newRules = new ArrayList<SubmitRule>();
        // Builds a new list of the rules to keep and installs it with setSubmitRules rather than
        // removing entries in place.
        for (SubmitRule submitRule: workflow.getSubmitRules()) {
            if (!rulesToDelete.contains(submitRule)) {
                newRules.add(submitRule);
            }
        }
        workflow.setSubmitRules(newRules);
        refresh();
    }

    public void refreshWorkflow() {
        // tableViewer is null until createFormContent runs, so a call before the page is shown
        // does nothing.
        if (tableViewer != null) {
            // Picks up a workflow object that may have been replaced in the editor input, then
            // reloads the table from it without marking anything dirty.
            workflow = ((WorkflowEditorInput) getEditorInput()).getWorkflow();
            tableViewer.refresh();
        }
    }

    private void refresh() {
        // Re-reads the rules through the content provider, so the table matches the workflow after
        // each add, change or delete.
        tableViewer.refresh();
        // Marks this page dirty and also notifies the editor, so the editor's own dirty state
        // follows.
        dirty = true;
        ((WorkflowEditor) getEditor()).setDirty();
    }
}
