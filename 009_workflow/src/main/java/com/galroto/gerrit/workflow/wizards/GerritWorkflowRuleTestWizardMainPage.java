/*
 * Provides a wizard page for picking a Gerrit change from a site tree or typing a change id, and
 * shows how each submit rule treats that change in a results table. Selecting a change in the tree
 * copies its change number into the text field, and the page is complete whenever that field holds
 * non-blank text. setRuleResults replaces the ruleResults array, which the table's content
 * provider reads. It also records an outcome icon in imageMap under the field's text, and the
 * tree's label provider looks that icon up by change number. New queries made from the button or
 * the context menu are stored under the wizard's Gerrit site, and the tree is then reloaded.
 */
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
import com.galroto.gerrit.workflow.rule.RuleResult;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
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
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class GerritWorkflowRuleTestWizardMainPage extends WizardPage {

	/**
	 * Both viewers are created in createControl, so they are null before the page control exists.
	 */
	private TreeViewer treeViewer;
	private TableViewer tableViewer;
	private Text changeIdText;
	/**
	 * Starts empty so the table has no rows before the first test; setRuleResults replaces the
	 * whole array rather than adding to it.
	 */
	private RuleResult[] ruleResults = new RuleResult[] {};
	/**
	 * Keys are the text field's content when results arrive, and the tree looks icons up by change
	 * number string. A tested change therefore shows its icon only when that text equals its
	 * number, e.g. "42".
	 */
	private Map<String, Image> imageMap = new HashMap<String, Image>();
	/**
	 * Parallel to columnLayouts by index: the column loop runs over columnHeaders.length, so
	 * columnLayouts needs at least as many entries.
	 */
	private String[] columnHeaders = { "Rule", "Action" };
	/**
	 * Weights 300:100 give the Rule column three quarters of the spare width, with minimum widths
	 * of 300 and 100 pixels, and both columns resizable.
	 */
	private ColumnLayoutData[] columnLayouts = {
			new ColumnWeightData(300, 300, true),
			new ColumnWeightData(100, 100, true), };

	public GerritWorkflowRuleTestWizardMainPage() {
		super("mainPage", "Test Submit Rules", Activator.getDefault()
				.getImageDescriptor("gerrit_workflow_wizban.png"));
	}

	/**
	 * Builds three stacked groups: tree selection with a New Query button, free-text id entry, and
	 * the results table. The tree listeners use changeIdText, which is created further down; this
	 * works because they only run on later user events.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL));

		Group selectGroup = new Group(composite, SWT.NONE);
		selectGroup.setText("Select a change:");
		GridLayout selectLayout = new GridLayout();
		selectLayout.numColumns = 2;
		selectGroup.setLayout(selectLayout);
		GridData data = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL);
		selectGroup.setLayoutData(data);

		treeViewer = new TreeViewer(selectGroup);
		treeViewer.setSorter(new SiteViewSorter());
		// Tested changes show their stored outcome icon; any other node, or a change with no
		// entry, falls back to the normal site icon.
		treeViewer.setLabelProvider(new SiteViewLabelProvider() {

			@Override
			public Image getImage(Object element) {
				if (element instanceof GerritChangeSite) {
					GerritChangeSite changeSite = (GerritChangeSite) element;
					Image image = imageMap.get(getChangeId(changeSite));
					if (image != null) {
						return image;
					}
				}
				return super.getImage(element);
			}

		});
		treeViewer.setContentProvider(new SiteViewContentProvider());
		// Hash lookup lets the element-based treeViewer.refresh(element) calls in setRuleResults
		// and the Refresh action find their item directly.
		treeViewer.setUseHashlookup(true);
		GridData layoutData = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL);
		layoutData.widthHint = 300;
		layoutData.heightHint = 150;
		treeViewer.getControl().setLayoutData(layoutData);
		// The cast requires this page to belong to a GerritWorkflowRuleTestWizard; that wizard's
		// Gerrit site is the tree root.
		treeViewer.setInput(((GerritWorkflowRuleTestWizard) getWizard())
				.getGerritSite());
		// Only a change node updates the text field, and setText then also fires the modify
		// listener. Selecting a site or query leaves the typed id unchanged, but completeness is
		// still recomputed.
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (((IStructuredSelection) treeViewer.getSelection())
						.getFirstElement() instanceof GerritChangeSite) {
					GerritChangeSite change = (GerritChangeSite) ((IStructuredSelection) treeViewer
							.getSelection()).getFirstElement();
					changeIdText.setText(getChangeId(change));
				}
				setPageComplete(canFinish());
			}
		});
		// Opening a change (e.g. double-click) runs the wizard's finish logic directly, but only
		// when the field already holds text and the first selected element is a change.
		treeViewer.addOpenListener(new IOpenListener() {

			@Override
			public void open(OpenEvent event) {
				if (canFinish()
						&& ((IStructuredSelection) treeViewer.getSelection())
								.getFirstElement() instanceof GerritChangeSite) {
					GerritChangeSite change = (GerritChangeSite) ((IStructuredSelection) treeViewer
							.getSelection()).getFirstElement();
					changeIdText.setText(getChangeId(change));
					getWizard().performFinish();
				}
			}
		});

		// The menu is rebuilt on every show because setRemoveAllWhenShown is true, so Refresh
		// appears only when the first selected element is a query.
		MenuManager menuMgr = new MenuManager("queriesPopup"); //$NON-NLS-1$
		Menu menu = menuMgr.createContextMenu(treeViewer.getTree());
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				Action newQueryAction = new Action() {
					@Override
					public String getText() {
						return "New Query...";
					}

					@Override
					public void run() {
						addQuery();
					}
				};

				manager.add(newQueryAction);
				manager.add(new Separator());
				// The selection is captured when the menu opens, so Refresh acts on that node even
				// if the selection changes before it runs.
				final IStructuredSelection selection = (IStructuredSelection) treeViewer
						.getSelection();
				if (selection.getFirstElement() instanceof GerritQuerySite) {
					Action refreshAction = new Action() {
						@Override
						public ImageDescriptor getImageDescriptor() {
							return com.galroto.desktop.Activator.getDefault()
									.getImageDescriptor("refresh.gif"); //$NON-NLS-1$
						}

						@Override
						public String getText() {
							return "Refresh";
						}

						@Override
						public void run() {
							((GerritQuerySite) selection.getFirstElement())
									.refresh();
							treeViewer.refresh(selection.getFirstElement());
						}
					};
					manager.add(refreshAction);
				}
			}
		});
		menuMgr.setRemoveAllWhenShown(true);
		treeViewer.getTree().setMenu(menu);
		
		// Each contributed tree listener is attached only when it reports that it is needed. Any
		// exception is passed to handleError and the rest of the page is still built.
		try {
			ITreeListener[] listeners = com.galroto.desktop.Activator.getTreeListeners();
			for (ITreeListener listener : listeners) {
				if (listener.isNeeded()) {
					treeViewer.getTree().addListener(listener.getListenerType(),
							listener);
				}
			}
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
		}
		
		// Does the same as the context menu's New Query action.
		Button newQueryButton = new Button(selectGroup, SWT.PUSH);
		newQueryButton.setText("New Query...");
		newQueryButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		newQueryButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addQuery();
			}
		});

		Group enterGroup = new Group(composite, SWT.NONE);
		enterGroup.setText("Or enter a change ID:");
		GridLayout enterLayout = new GridLayout();
		enterLayout.numColumns = 1;
		enterGroup.setLayout(enterLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		enterGroup.setLayoutData(data);
		changeIdText = new Text(enterGroup, SWT.BORDER);
		changeIdText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Keeps page completion in step with the field, whether the user types or the tree
		// selection sets the text.
		changeIdText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				setPageComplete(canFinish());
			}
		});

		Group resultsGroup = new Group(composite, SWT.NONE);
		resultsGroup.setText("Results:");
		GridLayout resultsLayout = new GridLayout();
		resultsLayout.numColumns = 1;
		resultsGroup.setLayout(resultsLayout);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		resultsGroup.setLayoutData(data);
		// create results table
		Table table = new Table(resultsGroup, SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		data.heightHint = 150;
		table.setLayoutData(data);
		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		tableViewer = new TableViewer(table);
		tableViewer.setContentProvider(new RuleResultsContentProvider());
		tableViewer.setLabelProvider(new RuleResultsLabelProvider());
		// add columns for rule and action
		for (int i = 0; i < columnHeaders.length; i++) {
			tableLayout.addColumnData(columnLayouts[i]);
			TableColumn tc = new TableColumn(table, SWT.NONE, i);
			tc.setResizable(columnLayouts[i].resizable);
			tc.setText(columnHeaders[i]);
		}
		// The page itself is the input; the content provider ignores it and returns ruleResults,
		// so a plain refresh shows whatever array was last set.
		tableViewer.setInput(this);

		// set the page to be incomplete initially
		setPageComplete(false);
		setMessage("Select or enter a Gerrit change and click Finish to test your submit rules.");

		setControl(composite);
	}

	/**
	 * getAction() is compared with equals, so every result must have a non-null action. BLOCK,
	 * IMPOSSIBLE and ALLOW are mutually exclusive per result, while IGNORED_CANDIDATE is flagged
	 * separately.
	 */
	public void setRuleResults(RuleResult[] ruleResults) {
		this.ruleResults = ruleResults;
		boolean impossible = false;
		boolean blocks = false;
		boolean allows = false;
		boolean candidates = false;
		for (RuleResult ruleResult : ruleResults) {
			if (ruleResult.getAction().equals(RuleResult.Action.BLOCK)) {
				blocks = true;
			} else if (ruleResult.getAction().equals(
					RuleResult.Action.IMPOSSIBLE)) {
				impossible = true;
			} else if (ruleResult.getAction().equals(RuleResult.Action.ALLOW)) {
				allows = true;
			}
			if (ruleResult.getAction().equals(
					RuleResult.Action.IGNORED_CANDIDATE)) {
				candidates = true;
			}
		}
		// The allow icon needs at least one ALLOW and no BLOCK or IMPOSSIBLE; the candidate icon
		// needs candidates only. Anything else gets deny, including an empty array or only
		// IGNORE/MAY results. Example: {ALLOW, BLOCK} gives deny.
		if (!blocks && !impossible && (allows || candidates)) {
			if (allows) {
				imageMap.put(changeIdText.getText(), Activator.getDefault()
						.getImage("allow.ico"));
			} else if (candidates) {
				imageMap.put(changeIdText.getText(), Activator.getDefault()
						.getImage("ignore_candidate.ico"));
			}
		} else {
			imageMap.put(changeIdText.getText(), Activator.getDefault()
					.getImage("deny.ico"));
		}
		// Only the selected change node is refreshed to pick up its new icon; a change tested by
		// typing its id is not refreshed here.
		Object firstSelection = ((IStructuredSelection) treeViewer
				.getSelection()).getFirstElement();
		if (firstSelection != null && firstSelection instanceof GerritChangeSite) {
			treeViewer.refresh(firstSelection);
		}
		tableViewer.refresh();
		// Message priority is impossible, then blocked, then allowed, then candidate. An empty
		// array or only IGNORE/MAY results shows no dialog at all.
		if (impossible) {
			MessageDialog.openError(getShell(), getPopupTitle(),
					"Submit is not possible as no rule matches the selected change.");
		} else if (blocks) {
			MessageDialog.openError(getShell(), getPopupTitle(),
					"Submit is not possible as it is blocked by one or more rule.");
		} else if (allows) {
			MessageDialog.openInformation(getShell(), getPopupTitle(),
					"Submit is possible as it is allowed by one or more rule.");
		} else if (candidates) {
			MessageDialog.openWarning(getShell(), getPopupTitle(),
					"Submit is not yet possible but it is a candidate for one or more rule.");
		}
	}

	/**
	 * Returns the raw text untrimmed, although canFinish ignores surrounding whitespace.
	 */
	public String getChangeId() {
		return changeIdText.getText();
	}

	/**
	 * Prefers the selected change's number over the typed text, e.g. "Test Rules Against Change
	 * 42".
	 */
	private String getPopupTitle() {
		String id;
		Object selection = ((IStructuredSelection) treeViewer.getSelection())
				.getFirstElement();
		if (selection != null && selection instanceof GerritChangeSite) {
			id = ((GerritChangeSite) selection).getChangeInfo().getNumber() + "";
		} else {
			id = changeIdText.getText();
		}
		return "Test Rules Against Change " + id;
	}

	/**
	 * Returns the page's current array by reference, so the table always reflects the latest
	 * setRuleResults call.
	 */
	class RuleResultsContentProvider implements IStructuredContentProvider {
		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object obj) {
			return ruleResults;
		}
	}

	/**
	 * Column 0 shows the rule label and column 1 the action's toString(); any other index yields
	 * an empty string.
	 */
	class RuleResultsLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		@Override
		public String getColumnText(Object element, int columnIndex) {
			RuleResult ruleResult = (RuleResult) element;
			switch (columnIndex) {
			case 0:
				return ruleResult.getLabel();
			case 1:
				return ruleResult.getAction().toString();
			}
			return "";
		}

		/**
		 * Images appear only in column 0. ALLOW maps to allow, BLOCK/IMPOSSIBLE to deny, IGNORE to
		 * ignore, and MAY to no_vote. Every other action, including IGNORED_CANDIDATE, falls
		 * through to ignore_candidate.
		 */
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				RuleResult ruleResult = (RuleResult) element;
				if (ruleResult.getAction().equals(RuleResult.Action.ALLOW)) {
					return Activator.getDefault().getImage("allow.ico");
				} else if (ruleResult.getAction().equals(
						RuleResult.Action.BLOCK)
						|| ruleResult.getAction().equals(
								RuleResult.Action.IMPOSSIBLE)) {
					return Activator.getDefault().getImage("deny.ico");
				} else if (ruleResult.getAction()
						.equals(RuleResult.Action.IGNORE)) {
					return Activator.getDefault().getImage("ignore.ico");
				} else if (ruleResult.getAction().equals(RuleResult.Action.MAY)) {
					return Activator.getDefault().getImage("no_vote.gif");
				}
				return Activator.getDefault().getImage("ignore_candidate.ico");
			}
			return null;
		}
	}

	/**
	 * Returns the change number, which names one change; the Change-Id after the last '~' of the
	 * REST id does not once the change is cherry-picked to another branch.
	 */
	private String getChangeId(GerritChangeSite change) {
		return Integer.toString(change.getChangeInfo().getNumber());
	}

	/**
	 * Whitespace-only text counts as empty: "  " gives false, while " 42 " gives true.
	 */
	private boolean canFinish() {
		if (changeIdText.getText().trim().length() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Opens the query wizard on the active shell; cancelling leaves everything unchanged. On OK,
	 * the query site is built from the wizard's fields, parented to the Gerrit site and persisted
	 * through storeQuery.
	 */
	private void addQuery() {
		GerritSite gerritSite = ((GerritWorkflowRuleTestWizard) getWizard()).getGerritSite();
		GerritQueryWizard wizard = new GerritQueryWizard(null, gerritSite);
		WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault()
				.getActiveShell(), wizard);
		if (wizardDialog.open() == WizardDialog.OK) {
			GerritQuerySite querySite = new GerritQuerySite(
					wizard.getQueryTitle(), wizard.getQueryString());
			querySite.setProjectId(wizard.getProjectId());
			querySite.setServerUrl(wizard.getServerUrl());
			querySite.setRepoUrl(wizard.getRepoUrl());
			querySite.setParent(gerritSite);
			GerritQuerySite.storeQuery(querySite, gerritSite);
			GalroToSiteView view = GalroToSiteView.getView();
			// The site is always reloaded, so this page's tree shows the new query. The site view
			// is refreshed only when it is open.
			gerritSite.refresh();
			if (view != null) {
				view.refresh(gerritSite);
			}
			// Refreshes from the root so the new query node appears under the reloaded site.
			treeViewer.refresh();
		}		
	}
}
