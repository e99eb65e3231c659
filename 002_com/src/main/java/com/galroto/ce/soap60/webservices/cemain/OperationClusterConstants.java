/*
 * Holds the fixed catalogue of operation cluster names and answers membership and resource-type
 * questions about them. When the class loads, its static initializers run once in textual order.
 * They fill twenty-one per-area sets, merge those sets into one master set of 73 names, then fill
 * two name-to-resource-type maps and a set of the clusters whose specific resource type is "*".
 * Each is...App method and isValidClusterName is an exact, case-sensitive HashSet lookup.
 * getClusterResource and isStarStarCluster read the maps and the star set. The collections are
 * private and no shown method changes them after loading, so every answer depends only on the data
 * written here.
 */
package com.galroto.ce.soap60.webservices.cemain;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * All members are static and every collection is private, so callers reach the data only through
 * the lookup methods. A new cluster name must go into its area set, into both resource maps, and
 * into the star set when its specific type is "*". Missing any of these leaves the lookups
 * disagreeing about the same name.
 */
public class OperationClusterConstants {

	// Admin of indivudual apps, system tools, sitwide constants

	public static final String PROJECT_ADMIN = "project_admin";

	/**
	 * Single-entry set whose only member has the same text as PROJECT_ADMIN. isProjectAdminApp
	 * therefore accepts exactly "project_admin" and rejects any other spelling, such as
	 * "Project_Admin".
	 */
	private static Set projectAdminClusterNames = new HashSet();
	static {
		
		// The literal has the same text as PROJECT_ADMIN. If either one changes alone,
		// isProjectAdminApp(PROJECT_ADMIN) turns false, and this set no longer matches the
		// resource maps, which are keyed by the constant.
		projectAdminClusterNames.add("project_admin");
	}

	/**
	 * Validates project admin cluster name
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isProjectAdminApp(String clusterName) {
		// HashSet.contains compares with equals, so the match is exact and case-sensitive. A null
		// argument returns false because null is never added. The same holds for every membership
		// check in this class.
		return projectAdminClusterNames.contains(clusterName);
	}

	public static final String PROJECT_INFO = "project_info";

	private static Set projectInfoClusterNames = new HashSet();
	static {
		
		// Written as a literal with the same text as PROJECT_INFO, following the project admin
		// set; keep the two texts identical or the lookups and the resource maps drift apart.
		projectInfoClusterNames.add("project_info");
	}

	/**
	 * Validates project info cluster name
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isProjectInfoApp(String clusterName) {
		return projectInfoClusterNames.contains(clusterName);
	}

	public static final String SITEWIDE_PROJECT_ADMIN = "sitewide_project_admin";

	public static final String SITEWIDE_PROJECT_CREATE = "sitewide_project_create";

	public static final String SITEWIDE_PROJECT_DELETE = "sitewide_project_delete";

	public static final String SITEWIDE_PROJECT_VIEW = "sitewide_project_view";

	/**
	 * Four sitewide project clusters. The project group names share the "sitewide_project_" prefix
	 * but sit in projectGroupClusterNames, so isProjectsAdminApp("sitewide_project_group_admin")
	 * returns false.
	 */
	private static Set projectsAdminClusterNames = new HashSet();
	static {
		projectsAdminClusterNames.add(SITEWIDE_PROJECT_ADMIN);
		projectsAdminClusterNames.add(SITEWIDE_PROJECT_CREATE);
		projectsAdminClusterNames.add(SITEWIDE_PROJECT_DELETE);
		projectsAdminClusterNames.add(SITEWIDE_PROJECT_VIEW);
	}

	/**
	 * Validates all projects admin cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isProjectsAdminApp(String clusterName) {
		return projectsAdminClusterNames.contains(clusterName);
	}

	// Tracker

	public static final String TRACKER_ADMIN = "tracker_admin";

	public static final String TRACKER_CREATE = "tracker_create";

	public static final String TRACKER_EDIT = "tracker_edit";

	public static final String TRACKER_VIEW = "tracker_view";

	public static final String TRACKER_DELETE = "tracker_delete";

	/**
	 * Five tracker clusters. In the specific resource map, four of them resolve to "folder" and
	 * only TRACKER_ADMIN resolves to "*", which is why TRACKER_ADMIN is the only tracker name in
	 * the star set.
	 */
	private static Set trackerClusterNames = new HashSet();
	static {
		trackerClusterNames.add(TRACKER_ADMIN);
		trackerClusterNames.add(TRACKER_CREATE);
		trackerClusterNames.add(TRACKER_EDIT);
		trackerClusterNames.add(TRACKER_VIEW);
		trackerClusterNames.add(TRACKER_DELETE);
	}

	/**
	 * Validates all trackers cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isTrackerApp(String clusterName) {
		// A name from another area returns false here even though it is a valid cluster; for
		// example, "docman_view" passes isValidClusterName but not isTrackerApp.
		return trackerClusterNames.contains(clusterName);
	}

	// Docman

	public static final String DOCMAN_ADMIN = "docman_admin";

	public static final String DOCMAN_CREATE = "docman_create";

	public static final String DOCMAN_EDIT = "docman_edit";

	public static final String DOCMAN_VIEW = "docman_view";

	public static final String DOCMAN_DELETE = "docman_delete";

	/**
	 * Docman item clusters only. The three docman folder names are kept in their own set, so
	 * isDocumentsApp("docman_folder_create") is false and isDocumentFoldersApp must be used for
	 * them.
	 */
	private static Set documentsClusterNames = new HashSet();
	static {
		documentsClusterNames.add(DOCMAN_ADMIN);
		documentsClusterNames.add(DOCMAN_CREATE);
		documentsClusterNames.add(DOCMAN_EDIT);
		documentsClusterNames.add(DOCMAN_VIEW);
		documentsClusterNames.add(DOCMAN_DELETE);
	}

	/**
	 * Validates all documents cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isDocumentsApp(String clusterName) {
		return documentsClusterNames.contains(clusterName);
	}

	// Docman folders

	public static final String DOCMAN_FOLDER_CREATE = "docman_folder_create";

	public static final String DOCMAN_FOLDER_EDIT = "docman_folder_edit";

	public static final String DOCMAN_FOLDER_DELETE = "docman_folder_delete";

	/**
	 * The folder area has no admin or view cluster of its own. All three names resolve to the
	 * specific type "folder", and none of them is in the star set.
	 */
	private static Set documentFoldersClusterNames = new HashSet();
	static {
		documentFoldersClusterNames.add(DOCMAN_FOLDER_CREATE);
		documentFoldersClusterNames.add(DOCMAN_FOLDER_EDIT);
		documentFoldersClusterNames.add(DOCMAN_FOLDER_DELETE);
	}

	/**
	 * Validates all document folders cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isDocumentFoldersApp(String clusterName) {
		// Only the three folder constants return true; a plausible-looking name that is not
		// defined, such as "docman_folder_view", returns false.
		return documentFoldersClusterNames.contains(clusterName);
	}

	// Taskmgr

	public static final String TASKMGR_ADMIN = "taskmgr_admin";

	public static final String TASKMGR_CREATE = "taskmgr_create";

	public static final String TASKMGR_EDIT = "taskmgr_edit";

	public static final String TASKMGR_VIEW = "taskmgr_view";

	public static final String TASKMGR_DELETE = "taskmgr_delete";

	/**
	 * Five task clusters. Every one except TASKMGR_ADMIN resolves to the specific type
	 * "taskGroup", the only area that uses that type.
	 */
	private static Set tasksClusterNames = new HashSet();
	static {
		tasksClusterNames.add(TASKMGR_ADMIN);
		tasksClusterNames.add(TASKMGR_CREATE);
		tasksClusterNames.add(TASKMGR_EDIT);
		tasksClusterNames.add(TASKMGR_VIEW);
		tasksClusterNames.add(TASKMGR_DELETE);
	}

	/**
	 * Validates all tasks cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isTasksApp(String clusterName) {
		return tasksClusterNames.contains(clusterName);
	}

	// SCM

	public static final String SCM_ADMIN = "scm_admin";

	public static final String SCM_COMMIT = "scm_commit";

	public static final String SCM_VIEW = "scm_view";

	public static final String SCM_FGP = "scm_fgp";

	public static final String SCM_DELETE = "scm_delete";

	/**
	 * Five SCM clusters. All but SCM_ADMIN resolve to the specific type "folder"; SCM_ADMIN
	 * resolves to "*" and is a star cluster.
	 */
	private static Set scmClusterNames = new HashSet();
	static {
		scmClusterNames.add(SCM_ADMIN);
		scmClusterNames.add(SCM_COMMIT);
		scmClusterNames.add(SCM_VIEW);
		scmClusterNames.add(SCM_FGP);
		scmClusterNames.add(SCM_DELETE);
	}

	/**
	 * Validates all SCM cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isScmApp(String clusterName) {
		// isScmApp("sitewide_integration_scm_admin") is false, because that name belongs to the
		// integration set even though it contains "scm".
		return scmClusterNames.contains(clusterName);
	}

	// Discussion

	public static final String DISCUSSION_ADMIN = "discussion_admin";

	public static final String DISCUSSION_PARTICIPATE = "discussion_participate";

	public static final String DISCUSSION_VIEW = "discussion_view";

	public static final String DISCUSSION_DELETE = "discussion_delete";

	public static final String DISCUSSION_PRIVATE_DELETE = "discussion_private_delete";

	public static final String DISCUSSION_PRIVATE_PARTICIPATE = "discussion_private_participate";

	public static final String DISCUSSION_PRIVATE_VIEW = "discussion_private_view";

	/**
	 * Seven discussion clusters, the largest area set. The three private variants share this set
	 * with the public ones, so isDiscussionsApp cannot tell them apart; a caller needing that
	 * distinction has to compare against the constants. Every name except DISCUSSION_ADMIN
	 * resolves to "forum".
	 */
	private static Set discussionsClusterNames = new HashSet();
	static {
		discussionsClusterNames.add(DISCUSSION_ADMIN);
		discussionsClusterNames.add(DISCUSSION_PARTICIPATE);
		discussionsClusterNames.add(DISCUSSION_VIEW);
		discussionsClusterNames.add(DISCUSSION_DELETE);
		discussionsClusterNames.add(DISCUSSION_PRIVATE_DELETE);
		discussionsClusterNames.add(DISCUSSION_PRIVATE_PARTICIPATE);
		discussionsClusterNames.add(DISCUSSION_PRIVATE_VIEW);
	}

	/**
	 * Validates all discussions cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isDiscussionsApp(String clusterName) {
		// A private name such as "discussion_private_view" returns true here, the same as its
		// public counterpart.
		return discussionsClusterNames.contains(clusterName);
	}

	// File Release

	public static final String FRS_ADMIN = "frs_admin";

	public static final String FRS_CREATE = "frs_create";

	public static final String FRS_VIEW = "frs_view";

	public static final String FRS_DELETE = "frs_delete";

	/**
	 * File release clusters. All but FRS_ADMIN resolve to the specific type "package", which no
	 * other area uses.
	 */
	private static Set fileReleasesClusterNames = new HashSet();
	static {
		fileReleasesClusterNames.add(FRS_ADMIN);
		fileReleasesClusterNames.add(FRS_CREATE);
		fileReleasesClusterNames.add(FRS_VIEW);
		fileReleasesClusterNames.add(FRS_DELETE);
	}

	/**
	 * Validates all file release cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isFileReleasesApp(String clusterName) {
		return fileReleasesClusterNames.contains(clusterName);
	}

	// Wiki

	public static final String WIKI_ADMIN = "wiki_admin";

	public static final String WIKI_CREATE = "wiki_create";

	public static final String WIKI_VIEW = "wiki_view";

	public static final String WIKI_DELETE = "wiki_delete";

	/**
	 * All four wiki clusters, view and create included, resolve to "*" in both maps and are all
	 * star clusters. Tracker and docman differ, since there view and edit narrow to "folder".
	 */
	private static Set wikiClusterNames = new HashSet();
	static {
		wikiClusterNames.add(WIKI_ADMIN);
		wikiClusterNames.add(WIKI_CREATE);
		wikiClusterNames.add(WIKI_VIEW);
		wikiClusterNames.add(WIKI_DELETE);
	}

	/**
	 * Validates all wikis cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isWikiApp(String clusterName) {
		return wikiClusterNames.contains(clusterName);
	}

	// Page

	public static final String PAGE_ADMIN = "page_admin";

	public static final String HTML_EDIT = "html_edit";

	public static final String PAGE_VIEW = "page_view";

	public static final String PAGE_DELETE = "page_delete";

	/**
	 * HTML_EDIT belongs to the page area despite its prefix, so isPageApp("html_edit") is true.
	 * HTML_EDIT, PAGE_VIEW and PAGE_DELETE resolve to "folder"; PAGE_ADMIN resolves to "*".
	 */
	private static Set pageClusterNames = new HashSet();
	static {
		pageClusterNames.add(PAGE_ADMIN);
		pageClusterNames.add(HTML_EDIT);
		pageClusterNames.add(PAGE_VIEW);
		pageClusterNames.add(PAGE_DELETE);
	}

	/**
	 * Validates all pages cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isPageApp(String clusterName) {
		return pageClusterNames.contains(clusterName);
	}

	// user

	public static final String SITEWIDE_USER_ADMIN = "sitewide_user_admin";

	public static final String SITEWIDE_USER_CREATE = "sitewide_user_create";

	public static final String SITEWIDE_USER_DELETE = "sitewide_user_delete";

	/**
	 * Three sitewide user clusters with no view entry. Every one resolves to "*" and is in the
	 * star set.
	 */
	private static Set userClusterNames = new HashSet();
	static {
		userClusterNames.add(SITEWIDE_USER_ADMIN);
		userClusterNames.add(SITEWIDE_USER_CREATE);
		userClusterNames.add(SITEWIDE_USER_DELETE);
	}

	/**
	 * Validates all users cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isUserApp(String clusterName) {
		return userClusterNames.contains(clusterName);
	}

	// group

	public static final String SITEWIDE_GROUP_ADMIN = "sitewide_group_admin";

	public static final String SITEWIDE_GROUP_CREATE = "sitewide_group_create";

	public static final String SITEWIDE_GROUP_DELETE = "sitewide_group_delete";

	public static final String SITEWIDE_GROUP_VIEW = "sitewide_group_view";

	/**
	 * Like the user, role, category and project group sets, every sitewide group name resolves to
	 * "*" in both maps and appears in the star set.
	 */
	private static Set groupClusterNames = new HashSet();
	static {
		groupClusterNames.add(SITEWIDE_GROUP_ADMIN);
		groupClusterNames.add(SITEWIDE_GROUP_CREATE);
		groupClusterNames.add(SITEWIDE_GROUP_DELETE);
		groupClusterNames.add(SITEWIDE_GROUP_VIEW);
	}

	/**
	 * Validates all groups cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isGroupApp(String clusterName) {
		return groupClusterNames.contains(clusterName);
	}

	// role

	public static final String SITEWIDE_ROLE_ADMIN = "sitewide_role_admin";

	public static final String SITEWIDE_ROLE_CREATE = "sitewide_role_create";

	public static final String SITEWIDE_ROLE_DELETE = "sitewide_role_delete";

	public static final String SITEWIDE_ROLE_VIEW = "sitewide_role_view";

	private static Set roleClusterNames = new HashSet();
	static {
		roleClusterNames.add(SITEWIDE_ROLE_ADMIN);
		roleClusterNames.add(SITEWIDE_ROLE_CREATE);
		roleClusterNames.add(SITEWIDE_ROLE_DELETE);
		roleClusterNames.add(SITEWIDE_ROLE_VIEW);
	}

	/**
	 * Validates all roles cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isRoleApp(String clusterName) {
		return roleClusterNames.contains(clusterName);
	}

	// category

	public static final String SITEWIDE_CATEGORY_ADMIN = "sitewide_category_admin";

	public static final String SITEWIDE_CATEGORY_CREATE = "sitewide_category_create";

	public static final String SITEWIDE_CATEGORY_DELETE = "sitewide_category_delete";

	/**
	 * Three category clusters with no view entry, unlike the group, role and project group sets,
	 * which each have four.
	 */
	private static Set categoryClusterNames = new HashSet();
	static {
		categoryClusterNames.add(SITEWIDE_CATEGORY_ADMIN);
		categoryClusterNames.add(SITEWIDE_CATEGORY_CREATE);
		categoryClusterNames.add(SITEWIDE_CATEGORY_DELETE);
	}

	/**
	 * Validates all categories cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isCategoryApp(String clusterName) {
		return categoryClusterNames.contains(clusterName);
	}

	// project groups

	public static final String SITEWIDE_PROJECT_GROUP_ADMIN = "sitewide_project_group_admin";

	public static final String SITEWIDE_PROJECT_GROUP_CREATE = "sitewide_project_group_create";

	public static final String SITEWIDE_PROJECT_GROUP_DELETE = "sitewide_project_group_delete";

	public static final String SITEWIDE_PROJECT_GROUP_VIEW = "sitewide_project_group_view";

	private static Set projectGroupClusterNames = new HashSet();
	static {
		projectGroupClusterNames.add(SITEWIDE_PROJECT_GROUP_ADMIN);
		projectGroupClusterNames.add(SITEWIDE_PROJECT_GROUP_CREATE);
		projectGroupClusterNames.add(SITEWIDE_PROJECT_GROUP_DELETE);
		projectGroupClusterNames.add(SITEWIDE_PROJECT_GROUP_VIEW);
	}

	/**
	 * Validates all project groups cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isProjectGroupApp(String clusterName) {
		return projectGroupClusterNames.contains(clusterName);
	}

	// sysTools

	public static final String SITEWIDE_SYSTOOLS_VIEW = "sitewide_systools_view";

	/**
	 * Single-entry set. Only "sitewide_systools_view" passes isSysToolsApp, and it resolves to "*"
	 * and is a star cluster.
	 */
	private static Set sysToolsClusterNames = new HashSet();
	static {
		sysToolsClusterNames.add(SITEWIDE_SYSTOOLS_VIEW);
	}

	/**
	 * Validates all system tools clsuter names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isSysToolsApp(String clusterName) {
		return sysToolsClusterNames.contains(clusterName);
	}

	// planning

	public static final String PLANNING_ADMIN = "planning_admin";

	public static final String PLANNING_RANK = "planning_rank";

	public static final String PLANNING_DELETE = "planning_delete";

	/**
	 * Planning has rank, admin and delete clusters but no create or view cluster. All three
	 * resolve to "*" and are star clusters.
	 */
	private static Set planningClusterNames = new HashSet();
	static {
		planningClusterNames.add(PLANNING_ADMIN);
		planningClusterNames.add(PLANNING_RANK);
		planningClusterNames.add(PLANNING_DELETE);
	}

	/**
	 * Validates all planning cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isPlanningApp(String clusterName) {
		return planningClusterNames.contains(clusterName);
	}

	// datamart

	public static final String DATAMART_VIEW = "datamart_view";

	/**
	 * Single-entry set; DATAMART_VIEW resolves to "*" and is a star cluster.
	 */
	private static Set datamartClusterNames = new HashSet();
	static {
		datamartClusterNames.add(DATAMART_VIEW);
	}

	/**
	 * Validates all datamart cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isDatamartApp(String clusterName) {
		return datamartClusterNames.contains(clusterName);
	}

	// integrations

	public static final String SITEWIDE_INTEGRATION_SCM_ADMIN = "sitewide_integration_scm_admin";

	public static final String SITEWIDE_INTEGRATION_SWLA_ADMIN = "sitewide_integration_swla_admin";

	/**
	 * Two integration clusters, both resolving to "*" and both star clusters.
	 */
	private static Set integrationClusterNames = new HashSet();
	static {
		integrationClusterNames.add(SITEWIDE_INTEGRATION_SCM_ADMIN);
		integrationClusterNames.add(SITEWIDE_INTEGRATION_SWLA_ADMIN);
	}

	/**
	 * Validates all integrations cluster names
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isIntegrationApp(String clusterName) {
		return integrationClusterNames.contains(clusterName);
	}

	/**
	 * Union of every area set. This block must stay after all the area blocks: Java runs static
	 * initializers in textual order, so an earlier position would call addAll on a still-null
	 * field and class initialization would throw. A new area set must also be added here, or
	 * isValidClusterName will reject its names.
	 */
	private static Set clusterNames = new HashSet();
	static {
		// The 21 area sets share no names, so the union holds 73 distinct entries, and the order
		// of these addAll calls does not change the result.
		clusterNames.addAll(trackerClusterNames);
		clusterNames.addAll(groupClusterNames);
		clusterNames.addAll(integrationClusterNames);
		clusterNames.addAll(tasksClusterNames);
		clusterNames.addAll(userClusterNames);
		clusterNames.addAll(categoryClusterNames);
		clusterNames.addAll(discussionsClusterNames);
		clusterNames.addAll(projectAdminClusterNames);
		clusterNames.addAll(datamartClusterNames);
		clusterNames.addAll(pageClusterNames);
		clusterNames.addAll(sysToolsClusterNames);
		clusterNames.addAll(roleClusterNames);
		clusterNames.addAll(projectsAdminClusterNames);
		clusterNames.addAll(fileReleasesClusterNames);
		clusterNames.addAll(documentsClusterNames);
		clusterNames.addAll(projectInfoClusterNames);
		clusterNames.addAll(wikiClusterNames);
		clusterNames.addAll(planningClusterNames);
		clusterNames.addAll(scmClusterNames);
		clusterNames.addAll(documentFoldersClusterNames);
		clusterNames.addAll(projectGroupClusterNames);
	}

	/**
	 * Validates all cluster name(s)
	 * @param clusterName cluster name that needs to be validated
	 * @return boolean validation indication
	 */
	public static boolean isValidClusterName(String clusterName) {
		// True for any of the 73 catalogued names. False for null and for near misses such as
		// "tracker_views" or "TRACKER_VIEW" in capitals.
		return clusterNames.contains(clusterName);
	}

	/**
	 * Generic resource type for each cluster. The block below puts "*" for all 73 names, so a
	 * non-specific lookup returns "*" for any known cluster and null for an unknown one.
	 */
	private static Map clusterResource = new HashMap();

	/**
	 * Specific resource type for each cluster, keyed by the same 73 names. Values are "folder",
	 * "package", "taskGroup", "forum" or "*": 31 names get a concrete type and 42 get "*".
	 */
	private static Map specifiedClusterResource = new HashMap();

	/**
	 * Names whose specific resource type is "*". Its 42 entries match exactly the "*" values in
	 * specifiedClusterResource, so for every catalogued name isStarStarCluster agrees with
	 * "*".equals(getClusterResource(name, true)). Any change to one of them needs the same change
	 * in the other.
	 */
	private static Set starStarClusterResource = new HashSet();

	static {
		// Both maps get one put per cluster, in the same order. HashMap.put replaces an earlier
		// value for a repeated key, so a duplicated line would silently keep only the later value.
		clusterResource.put(DOCMAN_FOLDER_CREATE, "*");
		clusterResource.put(TRACKER_DELETE, "*");
		clusterResource.put(SITEWIDE_INTEGRATION_SWLA_ADMIN, "*");
		clusterResource.put(FRS_DELETE, "*");
		clusterResource.put(WIKI_ADMIN, "*");
		clusterResource.put(SITEWIDE_PROJECT_GROUP_DELETE, "*");
		clusterResource.put(PROJECT_ADMIN, "*");
		clusterResource.put(FRS_VIEW, "*");
		clusterResource.put(WIKI_VIEW, "*");
		clusterResource.put(TASKMGR_VIEW, "*");
		clusterResource.put(SCM_COMMIT, "*");
		clusterResource.put(SCM_FGP, "*");
		clusterResource.put(PLANNING_RANK, "*");
		clusterResource.put(SITEWIDE_USER_ADMIN, "*");
		clusterResource.put(SITEWIDE_ROLE_CREATE, "*");
		clusterResource.put(SITEWIDE_PROJECT_GROUP_ADMIN, "*");
		clusterResource.put(SITEWIDE_PROJECT_GROUP_VIEW, "*");
		clusterResource.put(TASKMGR_ADMIN, "*");
		clusterResource.put(DISCUSSION_DELETE, "*");
		clusterResource.put(SITEWIDE_ROLE_VIEW, "*");
		clusterResource.put(SITEWIDE_SYSTOOLS_VIEW, "*");
		clusterResource.put(SITEWIDE_PROJECT_ADMIN, "*");
		clusterResource.put(TRACKER_VIEW, "*");
		clusterResource.put(DOCMAN_DELETE, "*");
		clusterResource.put(TASKMGR_DELETE, "*");
		clusterResource.put(SITEWIDE_GROUP_VIEW, "*");
		clusterResource.put(SCM_VIEW, "*");
		clusterResource.put(DOCMAN_FOLDER_DELETE, "*");
		clusterResource.put(TRACKER_CREATE, "*");
		clusterResource.put(SITEWIDE_GROUP_ADMIN, "*");
		clusterResource.put(DISCUSSION_ADMIN, "*");
		clusterResource.put(TRACKER_ADMIN, "*");
		clusterResource.put(DOCMAN_FOLDER_EDIT, "*");
		clusterResource.put(SITEWIDE_CATEGORY_DELETE, "*");
		clusterResource.put(TRACKER_EDIT, "*");
		clusterResource.put(SITEWIDE_GROUP_DELETE, "*");
		clusterResource.put(SITEWIDE_ROLE_DELETE, "*");
		clusterResource.put(FRS_ADMIN, "*");
		clusterResource.put(SITEWIDE_INTEGRATION_SCM_ADMIN, "*");
		clusterResource.put(WIKI_CREATE, "*");
		clusterResource.put(SITEWIDE_USER_DELETE, "*");
		clusterResource.put(SCM_ADMIN, "*");
		clusterResource.put(DISCUSSION_PARTICIPATE, "*");
		clusterResource.put(SITEWIDE_GROUP_CREATE, "*");
		clusterResource.put(DISCUSSION_PRIVATE_DELETE, "*");
		clusterResource.put(DOCMAN_CREATE, "*");
		clusterResource.put(WIKI_DELETE, "*");
		clusterResource.put(SITEWIDE_PROJECT_CREATE, "*");
		clusterResource.put(TASKMGR_CREATE, "*");
		clusterResource.put(DATAMART_VIEW, "*");
		clusterResource.put(PAGE_ADMIN, "*");
		clusterResource.put(DOCMAN_VIEW, "*");
		clusterResource.put(FRS_CREATE, "*");
		clusterResource.put(PAGE_VIEW, "*");
		clusterResource.put(DOCMAN_ADMIN, "*");
		clusterResource.put(TASKMGR_EDIT, "*");
		clusterResource.put(PLANNING_ADMIN, "*");
		clusterResource.put(PROJECT_INFO, "*");
		clusterResource.put(PAGE_DELETE, "*");
		clusterResource.put(SITEWIDE_CATEGORY_ADMIN, "*");
		clusterResource.put(PLANNING_DELETE, "*");
		clusterResource.put(SITEWIDE_CATEGORY_CREATE, "*");
		clusterResource.put(SITEWIDE_PROJECT_VIEW, "*");
		clusterResource.put(SITEWIDE_PROJECT_DELETE, "*");
		clusterResource.put(DOCMAN_EDIT, "*");
		clusterResource.put(SCM_DELETE, "*");
		clusterResource.put(DISCUSSION_VIEW, "*");
		clusterResource.put(SITEWIDE_USER_CREATE, "*");
		clusterResource.put(HTML_EDIT, "*");
		clusterResource.put(SITEWIDE_ROLE_ADMIN, "*");
		clusterResource.put(DISCUSSION_PRIVATE_PARTICIPATE, "*");
		clusterResource.put(DISCUSSION_PRIVATE_VIEW, "*");
		clusterResource.put(SITEWIDE_PROJECT_GROUP_CREATE, "*");

		// Worked case: TRACKER_DELETE maps to "folder" here but to "*" in clusterResource. So
		// getClusterResource("tracker_delete", true) returns "folder", while the same call with
		// false returns "*".
		specifiedClusterResource.put(DOCMAN_FOLDER_CREATE, "folder");
		specifiedClusterResource.put(TRACKER_DELETE, "folder");
		specifiedClusterResource.put(SITEWIDE_INTEGRATION_SWLA_ADMIN, "*");
		specifiedClusterResource.put(FRS_DELETE, "package");
		specifiedClusterResource.put(WIKI_ADMIN, "*");
		specifiedClusterResource.put(SITEWIDE_PROJECT_GROUP_DELETE, "*");
		specifiedClusterResource.put(PROJECT_ADMIN, "*");
		specifiedClusterResource.put(FRS_VIEW, "package");
		specifiedClusterResource.put(WIKI_VIEW, "*");
		specifiedClusterResource.put(TASKMGR_VIEW, "taskGroup");
		specifiedClusterResource.put(SCM_COMMIT, "folder");
		specifiedClusterResource.put(SCM_FGP, "folder");
		specifiedClusterResource.put(PLANNING_RANK, "*");
		specifiedClusterResource.put(SITEWIDE_USER_ADMIN, "*");
		specifiedClusterResource.put(SITEWIDE_ROLE_CREATE, "*");
		specifiedClusterResource.put(SITEWIDE_PROJECT_GROUP_ADMIN, "*");
		specifiedClusterResource.put(SITEWIDE_PROJECT_GROUP_VIEW, "*");
		specifiedClusterResource.put(TASKMGR_ADMIN, "*");
		specifiedClusterResource.put(DISCUSSION_DELETE, "forum");
		specifiedClusterResource.put(SITEWIDE_ROLE_VIEW, "*");
		specifiedClusterResource.put(SITEWIDE_SYSTOOLS_VIEW, "*");
		specifiedClusterResource.put(SITEWIDE_PROJECT_ADMIN, "*");
		specifiedClusterResource.put(TRACKER_VIEW, "folder");
		specifiedClusterResource.put(DOCMAN_DELETE, "folder");
		specifiedClusterResource.put(TASKMGR_DELETE, "taskGroup");
		specifiedClusterResource.put(SITEWIDE_GROUP_VIEW, "*");
		specifiedClusterResource.put(SCM_VIEW, "folder");
		specifiedClusterResource.put(DOCMAN_FOLDER_DELETE, "folder");
		specifiedClusterResource.put(TRACKER_CREATE, "folder");
		specifiedClusterResource.put(SITEWIDE_GROUP_ADMIN, "*");
		specifiedClusterResource.put(DISCUSSION_ADMIN, "*");
		specifiedClusterResource.put(TRACKER_ADMIN, "*");
		specifiedClusterResource.put(DOCMAN_FOLDER_EDIT, "folder");
		specifiedClusterResource.put(SITEWIDE_CATEGORY_DELETE, "*");
		specifiedClusterResource.put(TRACKER_EDIT, "folder");
		specifiedClusterResource.put(SITEWIDE_GROUP_DELETE, "*");
		specifiedClusterResource.put(SITEWIDE_ROLE_DELETE, "*");
		specifiedClusterResource.put(FRS_ADMIN, "*");
		specifiedClusterResource.put(SITEWIDE_INTEGRATION_SCM_ADMIN, "*");
		specifiedClusterResource.put(WIKI_CREATE, "*");
		specifiedClusterResource.put(SITEWIDE_USER_DELETE, "*");
		specifiedClusterResource.put(SCM_ADMIN, "*");
		specifiedClusterResource.put(DISCUSSION_PARTICIPATE, "forum");
		specifiedClusterResource.put(SITEWIDE_GROUP_CREATE, "*");
		specifiedClusterResource.put(DISCUSSION_PRIVATE_DELETE, "forum");
		specifiedClusterResource.put(DOCMAN_CREATE, "folder");
		specifiedClusterResource.put(WIKI_DELETE, "*");
		specifiedClusterResource.put(SITEWIDE_PROJECT_CREATE, "*");
		specifiedClusterResource.put(TASKMGR_CREATE, "taskGroup");
		specifiedClusterResource.put(DATAMART_VIEW, "*");
		specifiedClusterResource.put(PAGE_ADMIN, "*");
		specifiedClusterResource.put(DOCMAN_VIEW, "folder");
		specifiedClusterResource.put(FRS_CREATE, "package");
		specifiedClusterResource.put(PAGE_VIEW, "folder");
		specifiedClusterResource.put(DOCMAN_ADMIN, "*");
		specifiedClusterResource.put(TASKMGR_EDIT, "taskGroup");
		specifiedClusterResource.put(PLANNING_ADMIN, "*");
		specifiedClusterResource.put(PROJECT_INFO, "*");
		specifiedClusterResource.put(PAGE_DELETE, "folder");
		specifiedClusterResource.put(SITEWIDE_CATEGORY_ADMIN, "*");
		specifiedClusterResource.put(PLANNING_DELETE, "*");
		specifiedClusterResource.put(SITEWIDE_CATEGORY_CREATE, "*");
		specifiedClusterResource.put(SITEWIDE_PROJECT_VIEW, "*");
		specifiedClusterResource.put(SITEWIDE_PROJECT_DELETE, "*");
		specifiedClusterResource.put(DOCMAN_EDIT, "folder");
		specifiedClusterResource.put(SCM_DELETE, "folder");
		specifiedClusterResource.put(DISCUSSION_VIEW, "forum");
		specifiedClusterResource.put(SITEWIDE_USER_CREATE, "*");
		specifiedClusterResource.put(HTML_EDIT, "folder");
		specifiedClusterResource.put(SITEWIDE_ROLE_ADMIN, "*");
		// One statement split over two lines. It maps DISCUSSION_PRIVATE_PARTICIPATE to "forum",
		// like every other discussion name except DISCUSSION_ADMIN.
		specifiedClusterResource
				.put(DISCUSSION_PRIVATE_PARTICIPATE, "forum");
		specifiedClusterResource.put(DISCUSSION_PRIVATE_VIEW, "forum");
		specifiedClusterResource.put(SITEWIDE_PROJECT_GROUP_CREATE, "*");

		// Worked example: WIKI_VIEW, whose specific type is "*", is listed here. TRACKER_VIEW,
		// whose specific type is "folder", is not. So isStarStarCluster returns true for the first
		// and false for the second.
		starStarClusterResource.add(SITEWIDE_USER_DELETE);
		starStarClusterResource.add(SITEWIDE_INTEGRATION_SWLA_ADMIN);
		starStarClusterResource.add(SCM_ADMIN);
		starStarClusterResource.add(WIKI_ADMIN);
		starStarClusterResource.add(SITEWIDE_PROJECT_GROUP_DELETE);
		starStarClusterResource.add(SITEWIDE_GROUP_CREATE);
		starStarClusterResource.add(PROJECT_ADMIN);
		starStarClusterResource.add(WIKI_VIEW);
		starStarClusterResource.add(WIKI_DELETE);
		starStarClusterResource.add(SITEWIDE_PROJECT_CREATE);
		starStarClusterResource.add(PLANNING_RANK);
		starStarClusterResource.add(SITEWIDE_USER_ADMIN);
		starStarClusterResource.add(SITEWIDE_ROLE_CREATE);
		starStarClusterResource.add(SITEWIDE_PROJECT_GROUP_ADMIN);
		starStarClusterResource.add(SITEWIDE_PROJECT_GROUP_VIEW);
		starStarClusterResource.add(DATAMART_VIEW);
		starStarClusterResource.add(TASKMGR_ADMIN);
		starStarClusterResource.add(SITEWIDE_ROLE_VIEW);
		starStarClusterResource.add(PAGE_ADMIN);
		starStarClusterResource.add(SITEWIDE_SYSTOOLS_VIEW);
		starStarClusterResource.add(SITEWIDE_PROJECT_ADMIN);
		starStarClusterResource.add(DOCMAN_ADMIN);
		starStarClusterResource.add(PLANNING_ADMIN);
		starStarClusterResource.add(PROJECT_INFO);
		starStarClusterResource.add(SITEWIDE_CATEGORY_ADMIN);
		starStarClusterResource.add(PLANNING_DELETE);
		starStarClusterResource.add(SITEWIDE_CATEGORY_CREATE);
		starStarClusterResource.add(SITEWIDE_GROUP_VIEW);
		starStarClusterResource.add(SITEWIDE_PROJECT_VIEW);
		starStarClusterResource.add(SITEWIDE_PROJECT_DELETE);
		starStarClusterResource.add(SITEWIDE_USER_CREATE);
		starStarClusterResource.add(SITEWIDE_GROUP_ADMIN);
		starStarClusterResource.add(DISCUSSION_ADMIN);
		starStarClusterResource.add(TRACKER_ADMIN);
		starStarClusterResource.add(SITEWIDE_CATEGORY_DELETE);
		starStarClusterResource.add(SITEWIDE_ROLE_ADMIN);
		starStarClusterResource.add(SITEWIDE_GROUP_DELETE);
		starStarClusterResource.add(SITEWIDE_ROLE_DELETE);
		starStarClusterResource.add(SITEWIDE_PROJECT_GROUP_CREATE);
		starStarClusterResource.add(FRS_ADMIN);
		starStarClusterResource.add(SITEWIDE_INTEGRATION_SCM_ADMIN);
		starStarClusterResource.add(WIKI_CREATE);
	}

	/**
	 * Returns resource type for matching cluster name
	 * @param clusterName tha cluster for which resource type is needed
	 * @param specified boolean indicates whether to lookup in specified resources
	 * 		  if both are available
	 * @return resource type string
	 */
	public static String getClusterResource(String clusterName, boolean specified) {
		// The flag alone chooses the map; a miss in the specific map does not fall back to the
		// generic one. Both maps hold the same keys, so a known name gets a non-null answer either
		// way.
		if (specified) {
			return (String) specifiedClusterResource.get(clusterName);
		}
		// With the current data this returns "*" for every known name. For an unknown or null name
		// it returns null, because HashMap.get returns null when the key is absent.
		return (String) clusterResource.get(clusterName);
	}

	/**
	 * Check to see if a particular cluster has a resouce type of *
	 * @param clusterName the cluster name to check against
	 * @return boolean indicating whether a cluster has a resource type of *
	 */
	public static boolean isStarStarCluster(String clusterName) {
		// Exact set lookup: null or any name outside the 42 returns false. That includes valid
		// clusters with a concrete specific type, such as "docman_view".
		return starStarClusterResource.contains(clusterName);
	}
}
