/*
 * A wizard page that collects user names in one of two ways: typed as a comma-separated list, or
 * picked from the project's members who are not yet in the wizard's current user list.
 * createControl builds two radio buttons that switch between a text field and a multi-select list,
 * and restores the last mode used from the plugin's dialog settings. The first time the page
 * becomes visible, setVisible loads the project members and caches them in a static map keyed by
 * site URL and project id. It then fills the list with the members that are not yet included.
 * Every edit and selection recomputes page completion through canFinish, and getUsers reads back
 * the names for whichever mode is active.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.ee.webclient.SoapClient;
import com.galroto.gerrit.workflow.Activator;
import com.galroto.teamforge.api.main.ProjectMemberRow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class GerritWorkflowUserSelectionWizardMainPage extends WizardPage {

	/**
	 * Holds the rows behind userList in the same order, so list selection indices index straight
	 * into it in getUsers; it stays null until the page is first shown, which is how setVisible
	 * knows it still has to load.
	 */
	private ProjectMemberRow[] notAlreadyIncludedMembers;
	private Button textButton;
	private Button listButton;
	private List userList;
	private Text userText;
	/**
	 * Persists which input mode was last chosen, so the next wizard opens in the same mode.
	 */
	private IDialogSettings settings = Activator.getDefault()
			.getDialogSettings();
	/**
	 * Static, so a member list fetched once is reused by every later page instance; the key is the
	 * site URL, a dot, then the project id, e.g. site "s" and project "p" give "s.p".
	 */
	private static final Map<String, ProjectMemberRow[]> projectMemberMap = new HashMap<String, ProjectMemberRow[]>();
	private static final String PREVIOUS_METHOD = "GerritWorkflowUserSelectionWizardMainPage.previous_method";
	private static final String TEXT = "text";
	private static final String LIST = "list";

	public GerritWorkflowUserSelectionWizardMainPage() {
		super("mainPage", "Select Users", Activator.getDefault()
				.getImageDescriptor("gerrit_workflow_wizban.png"));
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		composite.setLayoutData(data);

		Group groupGroup = new Group(composite, SWT.NONE);
		groupGroup.setText("Add users:");
		GridLayout groupLayout = new GridLayout();
		groupLayout.numColumns = 1;
		groupGroup.setLayout(groupLayout);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL);
		groupGroup.setLayoutData(data);

		textButton = new Button(groupGroup, SWT.RADIO);
		textButton.setText("Enter comma-separated user names no add:");
		userText = new Text(groupGroup, SWT.BORDER);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL);
		userText.setLayoutData(data);
		userText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setPageComplete(canFinish());
			}
		});
		listButton = new Button(groupGroup, SWT.RADIO);
		listButton.setText("Or select users to add:");
		userList = new List(groupGroup, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI
				| SWT.V_SCROLL | SWT.H_SCROLL);
		data = new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		data.heightHint = 400;
		userList.setLayoutData(data);

		// Only a stored "text" selects the text mode; a missing or any other value falls back to
		// the list.
		String previousMethod = settings.get(PREVIOUS_METHOD);
		if (previousMethod != null && previousMethod.equals(TEXT)) {
			textButton.setSelection(true);
		} else {
			listButton.setSelection(true);
		}

		// Shared by both radio buttons and the list, so switching mode or changing the list
		// selection re-enables the widgets, recomputes completion and saves the chosen mode.
		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setEnablement();
				setPageComplete(canFinish());
				// SWT also sends a selection event to the radio button that loses selection, so
				// focus moves to the text field only when text mode is being switched on.
				if (e.getSource() == textButton && textButton.getSelection()) {
					userText.selectAll();
					userText.setFocus();
				}
				if (textButton.getSelection()) {
					settings.put(PREVIOUS_METHOD, TEXT);
				} else if (listButton.getSelection()) {
					settings.put(PREVIOUS_METHOD, LIST);
				}
			}		    
		};
		textButton.addSelectionListener(selectionListener);
		listButton.addSelectionListener(selectionListener);
		userList.addSelectionListener(selectionListener);

		// Enables the widget that matches the restored mode; the page starts incomplete because
		// nothing has been typed or selected yet.
		setEnablement();
		setPageComplete(false);
		String message;
		// Selection type of the wizard: owners, current users, committers, authors, voters
		switch(((GerritWorkflowUserSelectionWizard) getWizard()).getType()) {
			case 0:
				message = "Select change owners.";
				break;
			case 1:
				message = "Select current users.";
				break;
			case 2:
				message = "Select committers.";
				break;
			case 3:
				message = "Select authors.";
				break;
			case 4:
				message = "Select voters.";
				break;
			default:
				// An unrecognised wizard type leaves the message empty.
				message = "";
				break;
		}
		setMessage(message);
		setControl(composite);
	}

	public void setVisible(boolean visible) {
		// Loading happens only on the first show; later shows skip it, so the list is not filled
		// twice.
		if (visible && notAlreadyIncludedMembers == null) {
			ProjectMemberRow[] projectMembers = projectMemberMap
					.get(((GerritWorkflowUserSelectionWizard) getWizard())
							.getEditorInput().getGerritSite()
							.getSourceForgeSite().getSiteUrl()
							+ "."
							+ ((GerritWorkflowUserSelectionWizard) getWizard())
									.getEditorInput().getGerritSite()
									.getProjectId());
			// On a cache miss the member list is fetched synchronously under a busy cursor; if the
			// remote call throws, the error is handled and nothing is cached, so the next new page
			// tries the fetch again.
			if (projectMembers == null) {
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						try {
							ProjectMemberRow[] projectMembers = SoapClient
									.getSoapClient(
											((GerritWorkflowUserSelectionWizard) getWizard())
													.getEditorInput()
													.getGerritSite()
													.getSourceForgeSite())
									.getConnection()
									.getTeamForgeClient()
									.getProjectMemberList(
											((GerritWorkflowUserSelectionWizard) getWizard())
													.getEditorInput()
													.getGerritSite()
													.getProjectId())
									.getDataRows();
							projectMemberMap
									.put(((GerritWorkflowUserSelectionWizard) getWizard())
											.getEditorInput()
											.getGerritSite()
											.getSourceForgeSite()
											.getSiteUrl()
											+ "."
											+ ((GerritWorkflowUserSelectionWizard) getWizard())
													.getEditorInput()
													.getGerritSite()
													.getProjectId(),
											projectMembers);
						} catch (RemoteException e) {
							com.galroto.desktop.Activator.handleError(e);
						}
					}
				});
			}
			// The map is read again because the runnable stores its result there instead of
			// returning it; after a failed fetch this is still null and becomes an empty array,
			// giving an empty list.
			projectMembers = projectMemberMap
					.get(((GerritWorkflowUserSelectionWizard) getWizard())
							.getEditorInput().getGerritSite()
							.getSourceForgeSite().getSiteUrl()
							+ "."
							+ ((GerritWorkflowUserSelectionWizard) getWizard())
									.getEditorInput().getGerritSite()
									.getProjectId());
			if (projectMembers == null) {
				projectMembers = new ProjectMemberRow[0];
			}

			java.util.List<ProjectMemberRow> notAlreadyIncludedMemberList = new ArrayList<ProjectMemberRow>();
			// A member is skipped when its user name is already in the wizard's current user list,
			// matched exactly by indexOf.
			for (ProjectMemberRow projectMember : projectMembers) {
				if (((GerritWorkflowUserSelectionWizard) getWizard())
						.getCurrentUserList().indexOf(
								projectMember.getUserName()) == -1) {
					notAlreadyIncludedMemberList.add(projectMember);
				}
			}
			notAlreadyIncludedMembers = new ProjectMemberRow[notAlreadyIncludedMemberList
					.size()];
			notAlreadyIncludedMemberList.toArray(notAlreadyIncludedMembers);
			// Each entry reads as the full name followed by the user name in parentheses, in the
			// same order as notAlreadyIncludedMembers.
			for (ProjectMemberRow projectMember : notAlreadyIncludedMembers) {
				userList.add(projectMember.getFullName() + " ("
						+ projectMember.getUserName() + ")");
			}

		}
		super.setVisible(visible);
	}

	/**
	 * In text mode the text is split on commas and each part is trimmed, e.g. "a, b ,c" gives "a",
	 * "b", "c"; in list mode the selected indices are mapped back to user names.
	 */
	public String[] getUsers() {
		if (textButton.getSelection()) {
			String[] users = userText.getText().split(",");
			for(int i=0; i<users.length; i++){
				users[i]=users[i].trim();
			}
			return users;
		} else {
			int[] selectionIndices = userList.getSelectionIndices();
			String[] users = new String[selectionIndices.length];
			for (int i = 0; i < selectionIndices.length; i++) {
				users[i] = notAlreadyIncludedMembers[selectionIndices[i]]
						.getUserName();
			}
			return users;
		}
	}

	/**
	 * Only the widget for the selected mode accepts input.
	 */
	private void setEnablement() {
		userText.setEnabled(textButton.getSelection());
		userList.setEnabled(listButton.getSelection());
	}

	/**
	 * The page is complete when the active mode has input: any text in text mode, or at least one
	 * selected entry in list mode.
	 */
	private boolean canFinish() {
		if (textButton.getSelection()) {
			if (userText.getText().length() > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			if (userList.getSelectionCount() > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

}
