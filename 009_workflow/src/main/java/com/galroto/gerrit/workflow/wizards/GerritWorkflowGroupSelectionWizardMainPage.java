/*
 * Wizard page where the user adds groups and roles, either by typing comma-separated IDs or by
 * picking from lists filled from the SOAP service (user groups, project roles) and from Gerrit
 * (groups over REST). The static getGroupsAndRoles fetches these once per site and project into
 * static caches, and fills two static maps that translate between display text such as "Name (id)"
 * and technical IDs such as "teamforge:id". getFriendlyName and getTechnicalName read those maps,
 * so they only resolve names after a fetch. setVisible builds the lists when the page is first
 * shown, skipping entries already in the wizard's current list and recording where each fixed
 * entry sits. getGroups, getRoles and getGroupsAndRoles turn the text or list selections back into
 * technical IDs using those recorded positions, so they depend on setVisible having run.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.ee.webclient.SoapClient;
import com.galroto.gerrit.workflow.Activator;
import com.galroto.gerrit.workflow.editors.WorkflowEditorInput;
import com.galroto.gerrit.workflow.rest.GerritGroup;
import com.galroto.gerrit.workflow.rest.GerritRestClient;
import com.galroto.teamforge.api.main.UserGroupRow;
import com.galroto.teamforge.api.rbac.RoleRow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Widget state and list-position bookkeeping are per instance, while the name and row caches are
 * static so the static lookups getFriendlyName and getTechnicalName can use them without a page
 * instance.
 */
public class GerritWorkflowGroupSelectionWizardMainPage extends WizardPage {
    
    private Button groupTextButton, groupListButton, roleTextButton, 
        roleListButton, refreshButton;
    
    private List groupList, roleList;
    
    private Text groupText, roleText;
    
    /**
     * User groups shown in groupList, in list order after groupStartingIndex; null means the lists
     * have not been built yet, which is what makes setVisible fill them and what Refresh resets.
     */
    private UserGroupRow[] notAlreadyIncludedUserGroups;
    
    /**
     * Roles shown in roleList, at the same positions, so getRoles maps a selection index straight
     * into this array.
     */
    private RoleRow[] notAlreadyIncludedRoles;
    
    /**
     * Plug-in dialog settings, used to remember which radio (text or list) the user last chose for
     * groups and for roles across wizard runs.
     */
    private IDialogSettings settings = Activator.getDefault().getDialogSettings();
    
    /**
     * groupStartingIndex counts every groupList entry placed before the user groups, so a
     * selection index minus it indexes notAlreadyIncludedUserGroups. The other five hold the list
     * position of a fixed entry, or -1 when that entry was skipped because it is already in the
     * wizard's current list; -1 never matches a selection index.
     */
    private int groupStartingIndex, anonymousUsersIndex = -1, projectOwnersIndex = -1, registeredUsersIndex = -1, projectAdministratorsIndex = -1, projectMembersIndex = -1;

    /**
     * Gerrit groups keyed by site URL + "." + project ID; static, so shared by every page instance
     * until Refresh clears it.
     */
    private static final Map<String, GerritGroup[]> gerritGroupMap = new HashMap<String, GerritGroup[]>();
    
    /**
     * User group rows under the same key; getGroupsAndRoles treats a missing entry here as not yet
     * fetched.
     */
    private static final Map<String, UserGroupRow[]> userGroupMap = new HashMap<String, UserGroupRow[]>();
    
    /**
     * Project roles under the same site-and-project key.
     */
    private static final Map<String, RoleRow[]> roleMap = new HashMap<String, RoleRow[]>();
    
    /**
     * Maps site URL + "." + technical ID (for example "teamforge:proj_admin:" plus project ID) to
     * the text shown in the lists.
     */
    private static final Map<String, String> friendlyNameMap = new HashMap<String, String>();
    
    /**
     * Reverse of friendlyNameMap: site URL + "." + display text to technical ID. Keys carry the
     * site URL but not the project ID.
     */
    private static final Map<String, String> technicalNameMap = new HashMap<String, String>();
    
    /**
     * Dialog-settings key whose value is TEXT or LIST; any other value, or none, makes the list
     * radio the default.
     */
    private static final String PREVIOUS_GROUP_METHOD = "GerritWorkflowGroupSelectionWizardMainPage.previous_group_method";
    
    private static final String PREVIOUS_ROLE_METHOD = "GerritWorkflowGroupSelectionWizardMainPage.previous_role_method";
    
    private static final String TEXT = "text";

    private static final String LIST = "list";

    public GerritWorkflowGroupSelectionWizardMainPage() {
        // Registers the page as "mainPage" with its title and banner image; widgets are created
        // later in createControl.
        super("mainPage", "Select Groups", Activator.getDefault().getImageDescriptor("gerrit_workflow_wizban.png"));
    }
    
    @Override
    public void createControl(Composite parent) {
        // One-column layout: group box, role box, then the Refresh button centered below.
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);
        
        Group groupGroup = new Group(composite, SWT.NONE);
        groupGroup.setText("Add groups:");

        GridLayout groupLayout = new GridLayout();
        groupLayout.numColumns = 1;
        groupGroup.setLayout(groupLayout);
        data = new GridData(GridData.FILL_HORIZONTAL);
        groupGroup.setLayoutData(data);

        // The two radios in this Group form one exclusive pair; the selected one decides whether
        // getGroups reads groupText or groupList.
        groupTextButton = new Button(groupGroup, SWT.RADIO);
        groupTextButton.setText("Enter comma-separated group ID's no add:");
        
        groupText = new Text(groupGroup, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        groupText.setLayoutData(data);
        // Typing re-evaluates canFinish so the wizard's Finish button follows the field's content.
        groupText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                setPageComplete(canFinish());
            } } );
        
        groupListButton = new Button(groupGroup, SWT.RADIO);
        groupListButton.setText("Or select groups to add:");
        
        // Multi-select list left empty here; setVisible fills it when the page is shown.
        groupList = new List(groupGroup, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        data = new GridData(GridData.FILL_BOTH);
        data.heightHint = 100;
        groupList.setLayoutData(data);

        // Restore the last group input method; anything but "text", including no saved value,
        // selects the list.
        String previousMethod = settings.get(PREVIOUS_GROUP_METHOD);
        if (previousMethod != null && previousMethod.equals(TEXT)) {
            groupTextButton.setSelection(true);
        } else {
            groupListButton.setSelection(true);
        }

        Group roleGroup = new Group(composite, SWT.NONE);
        roleGroup.setText("Add roles:");

        GridLayout roleLayout = new GridLayout();
        roleLayout.numColumns = 1;
        roleGroup.setLayout(roleLayout);
        data = new GridData(GridData.FILL_HORIZONTAL);
        roleGroup.setLayoutData(data);

        roleTextButton = new Button(roleGroup, SWT.RADIO);
        roleTextButton.setText("Enter comma-separated role ID's no add:");
        
        roleText = new Text(roleGroup, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        roleText.setLayoutData(data);
        roleText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                setPageComplete(canFinish());
            } } );
        
        roleListButton = new Button(roleGroup, SWT.RADIO);
        roleListButton.setText("Or select roles to add:");
        
        // Filled by setVisible with roles not already in the wizard's current list; its positions
        // map one to one onto notAlreadyIncludedRoles.
        roleList = new List(roleGroup, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        data = new GridData(GridData.FILL_BOTH);
        data.heightHint = 100;
        roleList.setLayoutData(data);

        previousMethod = settings.get(PREVIOUS_ROLE_METHOD);
        if (previousMethod != null && previousMethod.equals(TEXT)) {
            roleTextButton.setSelection(true);
        } else {
            roleListButton.setSelection(true);
        }
        
        refreshButton = new Button(composite, SWT.PUSH);
        refreshButton.setText("Refresh");
        refreshButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
        
        // Shared by both radio pairs and both lists: any change re-enables inputs, re-checks
        // completion, moves focus into a newly chosen text field with its content selected, and
        // saves the radio choices so the next wizard run starts with them.
        SelectionListener selectionListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setEnablement();
                setPageComplete(canFinish());
                if (e.getSource() == groupTextButton && groupTextButton.getSelection()) {
                    groupText.selectAll();
                    groupText.setFocus();
                } else if (e.getSource() == roleTextButton && roleTextButton.getSelection()) {
                    roleText.selectAll();
                    roleText.setFocus();
                }
                // Only one radio per pair can be on, so at most one value is written per key; if
                // neither is on, the stored setting is left as it was.
                if (groupTextButton.getSelection()) {
                    settings.put(PREVIOUS_GROUP_METHOD, TEXT);
                } else if (groupListButton.getSelection()) {
                    settings.put(PREVIOUS_GROUP_METHOD, LIST);
                }
                if (roleTextButton.getSelection()) {
                    settings.put(PREVIOUS_ROLE_METHOD, TEXT);
                } else if (roleListButton.getSelection()) {
                    settings.put(PREVIOUS_ROLE_METHOD, LIST);
                }
            }
        };

        groupTextButton.addSelectionListener(selectionListener);
        groupListButton.addSelectionListener(selectionListener);
        groupList.addSelectionListener(selectionListener);
        roleTextButton.addSelectionListener(selectionListener);
        roleListButton.addSelectionListener(selectionListener);
        roleList.addSelectionListener(selectionListener);
        
        refreshButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Because the caches are static, this drops what was fetched for every site, not
                // just this one. The index fields return to their initial values so the rebuilt
                // list counts from 0 and no stale position matches a new selection.
                groupList.removeAll();
                roleList.removeAll();
                
                notAlreadyIncludedRoles = null;
                notAlreadyIncludedUserGroups = null;
                groupStartingIndex = 0;
                anonymousUsersIndex = -1;
                projectOwnersIndex = -1;
                registeredUsersIndex = -1;
                projectAdministratorsIndex = -1;
                projectMembersIndex = -1;
                gerritGroupMap.clear();
                userGroupMap.clear();
                roleMap.clear();
                friendlyNameMap.clear();
                technicalNameMap.clear();
                
                // With notAlreadyIncludedUserGroups null and the user-group cache cleared,
                // setVisible(true) fetches again from both servers and refills both lists.
                setVisible(true);
                setEnablement();
                setPageComplete(canFinish());
            } });
        
        // Inputs are enabled to match the restored radios; the page starts incomplete since
        // nothing is typed and the lists are still empty.
        setEnablement();
        setPageComplete(false);
        String message;
        // The wizard's type picks the prompt; types outside 0 to 4 get an empty message.
        switch (((GerritWorkflowGroupSelectionWizard) getWizard()).getType()) {
        case 0:
                message = "Select change owner groups and roles.";
                break;
        case 1:
                message = "Select current user groups and roles.";
                break;
        case 2:
                message = "Select committer groups and roles.";
                break;
        case 3:
                message = "Select author groups and roles.";
                break;
        case 4:
            message = "Select voter groups and roles.";
            break;
        default:
            message = "";
            break;
        }
        setMessage(message);
        setControl(composite);
    }
    
    /**
     * Fetches user groups, project roles and Gerrit groups for the editor's site and project,
     * filling the static caches and both name maps. It runs only when no user-group entry is
     * cached for that site and project, and that entry is the only one it checks. Each source is
     * loaded in its own try block, so a source that throws is reported through handleError while
     * the later ones still load.
     */
    public static void getGroupsAndRoles(final WorkflowEditorInput editorInput) {
        UserGroupRow[] userGroups = userGroupMap.get(
                editorInput.getGerritSite().getSourceForgeSite().getSiteUrl()
                + "."
                + editorInput.getGerritSite().getProjectId());
        if (userGroups == null) {
            // The project administrator and member names are recorded before any network call.
            // Their display text is the text of the site's parent, the project ID in parentheses,
            // then the role word.
            friendlyNameMap.put(
                    editorInput.getGerritSite().getSourceForgeSite().getSiteUrl() 
                    + ".teamforge:proj_admin:"
                    + editorInput.getGerritSite().getProjectId(),
                    editorInput.getGerritSite().getParent().getText() 
                    + " (" 
                    + editorInput.getGerritSite().getProjectId() 
                    + ") project administrators" );
            technicalNameMap.put(
                    editorInput.getGerritSite().getSourceForgeSite().getSiteUrl() 
                    + "." 
                    + editorInput.getGerritSite().getParent().getText() 
                    + " (" 
                    + editorInput.getGerritSite().getProjectId() 
                    + ") project administrators",
                    "teamforge:proj_admin:" 
                    + editorInput.getGerritSite().getProjectId() );
            friendlyNameMap.put(
                    editorInput.getGerritSite().getSourceForgeSite().getSiteUrl() 
                    + ".teamforge:proj_member:"
                    + editorInput.getGerritSite().getProjectId(),
                    editorInput.getGerritSite().getParent().getText() 
                    + " (" 
                    + editorInput.getGerritSite().getProjectId() 
                    + ") project members" );
            technicalNameMap.put(
                    editorInput.getGerritSite().getSourceForgeSite().getSiteUrl() 
                    + "." 
                    + editorInput.getGerritSite().getParent().getText() 
                    + " (" 
                    + editorInput.getGerritSite().getProjectId() 
                    + ") project members",
                    "teamforge:proj_member:" 
                    + editorInput.getGerritSite().getProjectId() );
            // showWhile runs the loader on the calling thread under a busy cursor, so the caches
            // are filled before this method returns and setVisible can read them right after.
            BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
                public void run() {
                    UserGroupRow[] userGroupRows = null;
                    try {
                        // The full user group list is tried first; a RemoteException falls back to
                        // the list for the site's stored user. The cache entry is written only
                        // after a call returns.
                        userGroupRows = SoapClient.getSoapClient(editorInput.getGerritSite().getSourceForgeSite()).getConnection().getTeamForgeClient().getUserGroupList().getDataRows();
                        userGroupMap.put(
                                editorInput.getGerritSite().getSourceForgeSite().getSiteUrl()
                                + "."
                                + editorInput.getGerritSite().getProjectId(),
                                userGroupRows );
                    } catch (RemoteException e) {
                        try {
                            userGroupRows = SoapClient.getSoapClient(
                                    editorInput.getGerritSite().getSourceForgeSite()).getConnection().getTeamForgeClient().getUserGroupList(
                                            editorInput.getGerritSite().getSourceForgeSite().getUser()).getDataRows();
                            userGroupMap.put(
                                    editorInput.getGerritSite().getSourceForgeSite().getSiteUrl()
                                    + "."
                                    + editorInput.getGerritSite().getProjectId(),
                                    userGroupRows );
                        } catch (Exception e1) {
                            com.galroto.desktop.Activator.handleError(e1);
                        }
                    }
                    // Null when both calls failed; then no names are recorded and the user-group
                    // entry stays missing, so the next call to getGroupsAndRoles fetches again.
                    if (userGroupRows != null) {
                        for (UserGroupRow userGroupRow : userGroupRows) {
                            // Each user group is registered both ways, keyed under the site URL.
                            // For example, ID g7 with full name Build maps "teamforge:g7" to
                            // "Build (g7)" and back.
                            friendlyNameMap.put(
                                    editorInput.getGerritSite().getSourceForgeSite().getSiteUrl() 
                                    + ".teamforge:"
                                    + userGroupRow.getId(),
                                    userGroupRow.getFullName() 
                                    + " ("
                                    + userGroupRow.getId()
                                    + ")");
                            technicalNameMap.put(
                                    editorInput.getGerritSite().getSourceForgeSite().getSiteUrl() 
                                    + "."
                                    + userGroupRow.getFullName() 
                                    + " ("
                                    + userGroupRow.getId()
                                    + ")",
                                    "teamforge:"
                                    + userGroupRow.getId());
                        }
                    }
                    try {
                        // Roles are listed per project, and their technical IDs embed it:
                        // "teamforge:" + project ID + ":" + role ID, shown as "Title (roleID)".
                        RoleRow[] roles = SoapClient.getSoapClient(
                                editorInput.getGerritSite().getSourceForgeSite()).getConnection().getRbacClient().getRoleList(
                                        editorInput.getGerritSite().getProjectId()).getDataRows();
                        roleMap.put(
                                editorInput.getGerritSite().getSourceForgeSite().getSiteUrl()
                                + "."
                                + editorInput.getGerritSite().getProjectId(),
                                roles );
                        for (RoleRow role : roles) {
                            friendlyNameMap.put(
                                    editorInput.getGerritSite().getSourceForgeSite().getSiteUrl() 
                                    + ".teamforge:"
                                    + editorInput.getGerritSite().getProjectId() 
                                    + ":"
                                    + role.getId(),
                                    role.getTitle() 
                                    + " (" 
                                    + role.getId()
                                    + ")");
                            technicalNameMap.put(
                                    editorInput.getGerritSite().getSourceForgeSite().getSiteUrl() 
                                    + "."
                                    + role.getTitle()
                                    + " (" 
                                    + role.getId()
                                    + ")",
                                    "teamforge:"
                                    + editorInput.getGerritSite().getProjectId() 
                                    + ":" + role.getId() );
                        }
                    } catch (Exception e1) {
                        com.galroto.desktop.Activator.handleError(e1);
                    }
                    // The REST client uses the Gerrit site URL and its platform proxy but the user
                    // and password stored on the site returned by getSourceForgeSite.
                    GerritRestClient restClient = GerritRestClient.getClient(
                            Activator.getPlatformProxy(editorInput.getGerritSite().getSiteUrl()),
                            editorInput.getGerritSite().getSiteUrl(),
                            editorInput.getGerritSite().getSourceForgeSite().getUser(),
                            editorInput.getGerritSite().getSourceForgeSite().getPassword());
                    try {
                        GerritGroup[] gerritGroups = restClient.getGroups();
                        gerritGroupMap.put(
                                editorInput.getGerritSite().getSourceForgeSite().getSiteUrl()
                                + "."
                                + editorInput.getGerritSite().getProjectId(),
                                gerritGroups );
                        // A Gerrit group's technical ID is its bare ID with no prefix. Both map
                        // keys still start with the URL of the getSourceForgeSite site, not the
                        // Gerrit URL.
                        for (GerritGroup gerritGroup : gerritGroups) {
                            friendlyNameMap.put(
                                    editorInput.getGerritSite().getSourceForgeSite().getSiteUrl()
                                    + "."
                                    + gerritGroup.getId(),
                                    gerritGroup.getName()
                                    + " (" 
                                    + gerritGroup.getId()
                                    + ")");
                            technicalNameMap.put(
                                    editorInput.getGerritSite().getSourceForgeSite().getSiteUrl()
                                    + "."
                                    + gerritGroup.getName() 
                                    + " (" 
                                    + gerritGroup.getId()
                                    + ")",
                                    gerritGroup.getId());
                        }
                    } catch (Exception e) {
                        com.galroto.desktop.Activator.handleError(e);
                    }
                } } );
        }
    }
    
    /**
     * Turns display text back into the ID stored in the workflow. The three global groups map to
     * fixed strings; other text is looked up under site URL + "." + text, and unknown text comes
     * back unchanged. Example: "Build (g7)" on a fetched site yields "teamforge:g7".
     */
    public static String getTechnicalName(String friendlyName, WorkflowEditorInput editorInput) {
        if (friendlyName.equals("Anonymous Users")) {
            return "global:Anonymous-Users";
        } else if (friendlyName.equals("Project Owners")) {
            return "global:Project-Owners";
        } else if (friendlyName.equals("Registered Users")) {
            return "global:Registered-Users";
        }
        String technicalName = technicalNameMap.get(editorInput.getGerritSite().getSourceForgeSite().getSiteUrl() 
                + "."
                + friendlyName);
        if (technicalName != null) {
            return technicalName;
        } else {
            return friendlyName;
        }
    }

    /**
     * Inverse of getTechnicalName with the same fallback: global IDs map to fixed labels, known
     * IDs to their display text, and anything else is returned as given.
     */
    public static String getFriendlyName(String technicalName, WorkflowEditorInput editorInput) {
        if (technicalName.equals("global:Anonymous-Users")) {
            return "Anonymous Users";
        } else if (technicalName.equals("global:Project-Owners")) {
            return "Project Owners";
        } else if (technicalName.equals("global:Registered-Users")) {
            return "Registered Users";
        }
        String friendlyName = friendlyNameMap.get(editorInput.getGerritSite().getSourceForgeSite().getSiteUrl() 
                + "."
                + technicalName);
        if (friendlyName != null) {
            return friendlyName;
        } else {
            return technicalName;
        }
    }
    
    @Override
    public void setVisible(boolean visible) {
        // The lists are built once per page (until Refresh), when it first becomes visible. The
        // wizard's current list is compared by display text, so each candidate is turned into its
        // friendly name before indexOf.
        if (visible && notAlreadyIncludedUserGroups == null) {
            UserGroupRow[] userGroups = userGroupMap.get(
                    ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getSourceForgeSite().getSiteUrl()
                    + "."
                    + ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getProjectId());
            if (userGroups == null) {  // Not cached, e.g. after a refresh
                getGroupsAndRoles(
                        ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput());
            }
            // The fixed global entries come first, each only if its label is not already in the
            // current list; when one is added its position is recorded and groupStartingIndex
            // advances.
            if (((GerritWorkflowGroupSelectionWizard) getWizard()).getCurrentList().indexOf("Anonymous Users") == -1) {
                groupList.add("Anonymous Users");
                anonymousUsersIndex = groupStartingIndex;
                groupStartingIndex++;
            }
            if (((GerritWorkflowGroupSelectionWizard) getWizard()).getCurrentList().indexOf("Project Owners") == -1) {
                groupList.add("Project Owners");
                projectOwnersIndex = groupStartingIndex;
                groupStartingIndex++;
            }
            if (((GerritWorkflowGroupSelectionWizard) getWizard()).getCurrentList().indexOf("Registered Users") == -1) {
                groupList.add("Registered Users");
                registeredUsersIndex = groupStartingIndex;
                groupStartingIndex++;
            }
            GerritGroup[] gerritGroups = gerritGroupMap.get(
                    ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getSourceForgeSite().getSiteUrl()
                    + "."
                    + ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getProjectId());
            if (gerritGroups == null) {
                gerritGroups = new GerritGroup[0];
            }
            // Gerrit groups advance groupStartingIndex but record no position.
            for (GerritGroup gerritGroup : gerritGroups) {
                if (((GerritWorkflowGroupSelectionWizard) getWizard()).getCurrentList().indexOf(gerritGroup.getName() + " (" + gerritGroup.getId() + ")") == -1) {
                    groupList.add(gerritGroup.getName() + " (" + gerritGroup.getId() + ")");
                    groupStartingIndex++;
                }
            }
            // Project administrators and members come last among the counted entries. Example: if
            // "Project Owners" is already in the current list and two Gerrit groups exist,
            // Anonymous Users is 0, Registered Users 1, the Gerrit groups 2 and 3, administrators
            // 4, members 5, and groupStartingIndex ends at 6.
            if (((GerritWorkflowGroupSelectionWizard) getWizard()).getCurrentList().indexOf(getFriendlyName("teamforge:proj_admin:" + ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getProjectId(), ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput())) == -1) {
                groupList.add(getFriendlyName("teamforge:proj_admin:" + ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getProjectId(), ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput()));
                projectAdministratorsIndex = groupStartingIndex;
                groupStartingIndex++;
            }
            if (((GerritWorkflowGroupSelectionWizard) getWizard()).getCurrentList().indexOf(getFriendlyName("teamforge:proj_member:" + ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getProjectId(), ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput())) == -1) {
                groupList.add(getFriendlyName("teamforge:proj_member:" + ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getProjectId(), ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput()));
                projectMembersIndex = groupStartingIndex;
                groupStartingIndex++;
            }
            userGroups = userGroupMap.get(
                    ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getSourceForgeSite().getSiteUrl()
                    + "."
                    + ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getProjectId());
            if (userGroups == null) {
                userGroups = new UserGroupRow[0];
            }
            // Present user groups are filtered out first, so list position groupStartingIndex + k
            // holds notAlreadyIncludedUserGroups[k]; in the example above, position 7 is element
            // 1.
            java.util.List<UserGroupRow> notAlreadyIncludedUserGroupList = new ArrayList<UserGroupRow>();
            for (UserGroupRow userGroup : userGroups) {
                if (((GerritWorkflowGroupSelectionWizard) getWizard()).getCurrentList().indexOf(getFriendlyName("teamforge:" + userGroup.getId(), ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput())) == -1) {
                    notAlreadyIncludedUserGroupList.add(userGroup);
                }
            }
            notAlreadyIncludedUserGroups = new UserGroupRow[notAlreadyIncludedUserGroupList.size()];
            notAlreadyIncludedUserGroupList.toArray(notAlreadyIncludedUserGroups);
            for (UserGroupRow userGroup : notAlreadyIncludedUserGroups) {
                groupList.add(userGroup.getFullName() + " (" + userGroup.getId() + ")");
            }
            RoleRow[] roles = roleMap.get(
                    ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getSourceForgeSite().getSiteUrl()
                    + "."
                    + ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getProjectId());
            if (roles == null) {
                roles = new RoleRow[0];
            }
            // Roles get the same filter, with IDs scoped to this project before the friendly-name
            // lookup.
            java.util.List<RoleRow> notAlreadyIncludedRoleList = new ArrayList<RoleRow>();
            for (RoleRow role : roles) {
                if (((GerritWorkflowGroupSelectionWizard) getWizard()).getCurrentList().indexOf(getFriendlyName("teamforge:" + ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getProjectId() + ":" + role.getId(), ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput())) == -1) {
                    notAlreadyIncludedRoleList.add(role);
                }
            }
            notAlreadyIncludedRoles = new RoleRow[notAlreadyIncludedRoleList.size()];
            notAlreadyIncludedRoleList.toArray(notAlreadyIncludedRoles);
            for (RoleRow role : notAlreadyIncludedRoles) {
                roleList.add(role.getTitle() + " (" + role.getId() + ")");
            }
        }
        // Also called when hiding; only showing triggers the build.
        super.setVisible(visible);
    }
    
    public String[] getGroups() {
        // Text wins only when its radio is on and the trimmed text is non-empty; otherwise the
        // list selection is used, even with the text radio on.
        if (groupTextButton.getSelection() && groupText.getText().trim().length() > 0) {
            // Each piece is trimmed and given the "teamforge:" prefix unless it already has it:
            // "g1, teamforge:g2" gives "teamforge:g1" and "teamforge:g2".
            String[] groups = groupText.getText().split(",");
            for (int i = 0; i < groups.length; i++) {
                if (groups[i].trim().startsWith("teamforge:")) {
                    groups[i] = groups[i].trim();
                } else {
                    groups[i] = "teamforge:" + groups[i].trim();
                }
            }
            return groups;
        } else {
            int[] selectionIndices = groupList.getSelectionIndices();
            String[] groups = new String[selectionIndices.length];
            // Entries before groupStartingIndex are global/Gerrit/project groups; the rest are TeamForge user groups
            for (int i = 0; i < selectionIndices.length; i++) {
                // Fixed entries are matched by their recorded positions; markers left at -1 cannot
                // match.
                if (selectionIndices[i] == anonymousUsersIndex) {
                    groups[i] = "global:Anonymous-Users";
                } else if (selectionIndices[i] == projectOwnersIndex) {
                    groups[i] = "global:Project-Owners";
                } else if (selectionIndices[i] == registeredUsersIndex) {
                    groups[i] = "global:Registered-Users";
                } else if (selectionIndices[i] == projectAdministratorsIndex) {
                    groups[i] = "teamforge:proj_admin:" + ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getProjectId();
                } else if (selectionIndices[i] == projectMembersIndex) {
                    groups[i] = "teamforge:proj_member:" + ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getProjectId();
                } else if (selectionIndices[i] < groupStartingIndex) {
                    groups[i] = getTechnicalName(groupList.getItem(selectionIndices[i]), ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput());
                } else {
                    // Subtracting groupStartingIndex gives the index into
                    // notAlreadyIncludedUserGroups, which setVisible added in this same order.
                    groups[i] = "teamforge:" + notAlreadyIncludedUserGroups[selectionIndices[i] - groupStartingIndex].getId();
                }
            }
            return groups;
        }
    }
    
    public String[] getRoles() {
        // Same text-or-list choice as getGroups.
        if (roleTextButton.getSelection() && roleText.getText().trim().length() > 0) {
            String[] roles = roleText.getText().split(",");
            for (int i = 0; i < roles.length; i++) {
                if (roles[i].trim().startsWith("teamforge:")) {
                    roles[i] = roles[i].trim();
                } else {
                    // Typed role IDs without the prefix are scoped to this project: with project
                    // p1, "r5" becomes "teamforge:p1:r5"; a piece already starting with
                    // "teamforge:" is kept as typed.
                    roles[i] = "teamforge:" + ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getProjectId() + ":" + roles[i].trim();
                }
            }
            return roles;
        } else {
            int[] selectionIndices = roleList.getSelectionIndices();
            String[] roleStrings = new String[selectionIndices.length];
            for (int i = 0; i < selectionIndices.length; i++) {
                // roleList positions index notAlreadyIncludedRoles directly, since setVisible put
                // nothing else in that list.
                roleStrings[i] = "teamforge:" + ((GerritWorkflowGroupSelectionWizard) getWizard()).getEditorInput().getGerritSite().getProjectId() + ":" + notAlreadyIncludedRoles[selectionIndices[i]].getId();
            }
            return roleStrings;
        }
    }
    
    /**
     * Groups and roles are merged and sorted in natural String order, so the result order depends
     * on the ID strings alone, not on selection order.
     */
    public String[] getGroupsAndRoles() {
        java.util.List<String> groupsAndRoles = new ArrayList<String>();
        for (String group : getGroups()) {
            groupsAndRoles.add(group);
        }
        for (String role : getRoles()) {
            groupsAndRoles.add(role);
        }
        String[] groupAndRoleArray = new String[groupsAndRoles.size()];
        groupsAndRoles.toArray(groupAndRoleArray);
        Arrays.sort(groupAndRoleArray);
        return groupAndRoleArray;
    }

    /**
     * Only the input matching each selected radio is enabled; the other keeps its content but is
     * disabled.
     */
    private void setEnablement() {
        groupText.setEnabled(groupTextButton.getSelection());
        groupList.setEnabled(groupListButton.getSelection());
        roleText.setEnabled(roleTextButton.getSelection());
        roleList.setEnabled(roleListButton.getSelection());
    }
    
    /**
     * True when any enabled input has content: typed text or at least one selected list entry, for
     * groups or for roles.
     */
    private boolean canFinish() {
        if ((groupTextButton.getSelection() && groupText.getText().length() > 0) 
                || (groupListButton.getSelection() && groupList.getSelectionCount() > 0) 
                || (roleTextButton.getSelection() && roleText.getText().length() > 0)
                || (roleListButton.getSelection() && roleList.getSelectionCount() > 0)) {
            return true;
        } else {
            return false;
        }
    }

}
