/*
 * Builds Gerrit GroupReference values (a group UUID plus a display name) for roles, user groups,
 * teams, per-project admin and member groups and site-wide virtual roles. AccountGroupUtil
 * produces every UUID and name string. The instance methods that need a project name, path or
 * access level look it up in the injected TeamForgeProjectCache, while the static methods need no
 * cache. The site-admin and replication references are built once and shared.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapDO;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.objects.AccessLevel;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class GroupReferenceDataProvider {
	/**
	 * Built once when the class loads, so every call to getSiteAdminsReference returns this same
	 * instance.
	 */
	private static final GroupReference SITE_ADMINS_GROUP_REFERENCE = new GroupReference(
			AccountGroupUtil.newSiteAdminsUUID(), AccountGroupUtil.formatSiteAdminGroupName());
	private static final GroupReference REPLICATION_GROUP_REFERENCE = new GroupReference(
			AccountGroupUtil.newReplicationUUID(), AccountGroupUtil.formatReplicationGroupName());

	private final TeamForgeProjectCache projectCache;

	public static GroupReference getSiteAdminsReference() {
		return SITE_ADMINS_GROUP_REFERENCE;
	}

	public static GroupReference getReplicationReference() {
		return REPLICATION_GROUP_REFERENCE;
	}

	@Inject
	public GroupReferenceDataProvider(TeamForgeProjectCache projectCache) {
		this.projectCache = projectCache;
	}

	public AccountGroup.UUID getUUID(TeamForgeRoleData role) {
		return AccountGroupUtil.newUUID(role);
	}

	public AccountGroup.UUID getUUID(UserGroupSoapRow userGroup) {
		return AccountGroupUtil.newUUID(userGroup);
	}

	public String getName(TeamForgeRoleData role) {
		String projectName = getProjectName(role);
		return AccountGroupUtil.formatRoleName(projectName, role.getTitle());
	}

	public String getName(UserGroupSoapRow userGroup) {
		return AccountGroupUtil.formatGroupName(userGroup.getFullName());
	}

	public String getName(UserGroupSoapDO userGroup) {
		return AccountGroupUtil.formatGroupName(userGroup.getFullName());
	}

	/**
	 * Pairs the role UUID with the name from getName, which may look up the project name in the
	 * cache.
	 */
	public GroupReference getReference(TeamForgeRoleData role) {
		return new GroupReference(getUUID(role), getName(role));
	}

	/**
	 * Both the UUID and the name are keyed on the project id, and the name also includes the
	 * project path read from the cache.
	 */
	public GroupReference getProjectAdminReference(String tfProjectId) {
		return new GroupReference(AccountGroupUtil.newProjectAdminUUID(tfProjectId),
				AccountGroupUtil.formatProjectAdminGroupName(tfProjectId,
						projectCache.getProjectPath(tfProjectId)));
	}

	public GroupReference getProjectMemberReference(String tfProjectId) {
		return new GroupReference(AccountGroupUtil.newProjectMemberUUID(tfProjectId),
				AccountGroupUtil.formatProjectMemberGroupName(tfProjectId,
						projectCache.getProjectPath(tfProjectId)));
	}
	
	public GroupReference getDirectProjectMemberReference(String tfProjectId) {
		return new GroupReference(AccountGroupUtil.newDirectProjectMemberUUID(tfProjectId),
				AccountGroupUtil.formatDirectProjectMemberGroupName(tfProjectId,
						projectCache.getProjectPath(tfProjectId)));
	}

	/**
	 * The "project_admin" cluster maps to one site-wide reference for every project, so it returns
	 * before any access-level lookup. Any other cluster needs the project's access level, and the
	 * result is absent when the cache response carries no payload for projId.
	 */
	public Optional<GroupReference> getSiteWideRoleReference(String projId, String clusterName) {
		if ("project_admin".equals(clusterName)) {
			return Optional.of(getSiteWideProjectAdminRoleReference());
		}

		Response<AccessLevel> response = projectCache.getAccessLevel(projId);
		if (response.payload().isPresent()) {
			AccessLevel level = response.payload().get();
			return Optional.of(getSiteWideRoleReference(level, clusterName));
		}

		return Optional.absent();
	}

	public GroupReference getTeamReference(TeamData teamData) {
		AccountGroup.UUID teamUUID = AccountGroupUtil.newTeamUUID(teamData.getProjectId(), teamData.getTeamId());
		return new GroupReference(teamUUID, teamData.getTeamName());
	}

	public static GroupReference getSiteWideProjectAdminRoleReference() {
		AccountGroup.UUID siteWideRoleUUID = AccountGroupUtil.newSiteWideVirtualRoleUUID("project_admin");
		String name = AccountGroupUtil.formatSiteWideVirtualRoleName("project_admin");
		return new GroupReference(siteWideRoleUUID, name);
	}

	/**
	 * Removes every "scm_" occurrence from the cluster name, so "scm_admin" becomes "admin". The
	 * UUID and name are then built from that permission and the level, which gives one cluster a
	 * distinct reference for each access level.
	 */
	public static GroupReference getSiteWideRoleReference(AccessLevel level, String clusterName) {
		String permissionName = clusterName.replace("scm_", "");
		AccountGroup.UUID siteWideRoleUUID = AccountGroupUtil.newSiteWideVirtualRoleUUID(permissionName, level);
		String name = AccountGroupUtil.formatSiteWideVirtualRoleName(permissionName, level);
		return new GroupReference(siteWideRoleUUID, name);
	}

	/**
	 * Global roles get the fixed name "Global Role". Otherwise the role's creating project is
	 * looked up, and a project the cache does not know gives an empty name rather than a failure.
	 */
	private String getProjectName(TeamForgeRoleData role) {
		if ("global".equalsIgnoreCase(role.getRoleType())) {
			return "Global Role";
		}

		Optional<String> projectName = projectCache.getProjectName(role.getCreatedInProjectId());
		return projectName.or("");
	}
}
