/*
 * Finds the site administrator group by reading the GLOBAL_CAPABILITIES section of the
 * All-Projects configuration and taking the group of the first rule on its administrateServer
 * permission. getUUID needs only that configuration. getId and getName also look the UUID up in
 * the group cache. Nothing is stored between calls, so every getter reads the configuration again.
 * A missing section, permission, rule list or cached group each ends in a RuntimeException.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.account.GroupCache;
import com.google.gerrit.server.project.ProjectCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

/**
 * This class retrieves Gerrit administrators group from Gerrit's database.
 *
 */
@Singleton
public class SiteAdminGroupProvider {

	private final GroupCache groupCache;
	private final ProjectCache projectCache;
	
	@Inject
	SiteAdminGroupProvider(GroupCache groupCache, ProjectCache projectCache) {
		this.groupCache = groupCache;
		this.projectCache = projectCache;
	}
	
	public AccountGroup.UUID getUUID() {
		return getSiteAdminGroupReference().getUUID();
	}
	
	public AccountGroup.Id getId() {
		return getFromCache().getId();
	}
	
	public String getName() {
		return getFromCache().getName();
	}

	private GroupReference getSiteAdminGroupReference() {
		AccessSection capabilitiesSection = projectCache.getAllProjects().getConfig().getAccessSection("GLOBAL_CAPABILITIES");
		if (capabilitiesSection == null) {
			throw new RuntimeException(String.format("Capabilities section was not found in configuration of %s.", projectCache.getAllProjects().getProject().getName()));
		}
		
		Permission admin = capabilitiesSection.getPermission("administrateServer");
		if (admin == null) {
			throw new RuntimeException(String.format("Administrate server capability not found in configuration. Cannot continue without Gerrit administrator."));
		}
		
		List<PermissionRule> adminRules = admin.getRules();
		if (adminRules == null || adminRules.isEmpty()) {
			throw new RuntimeException(String.format("No group was assigned to Adminstrate server capability. Cannot continue without Gerrit administrator."));
		}
		
		// Only the first rule counts. If several groups hold administrateServer, the others are
		// ignored, and which one wins depends on the order getRules returns.
		return adminRules.get(0).getGroup();
	}
	
	private AccountGroup getFromCache() {
		// The UUID comes from the configuration, so a group that is granted the capability but
		// missing from the group cache fails here, not in getUUID.
		AccountGroup.UUID uuid = getUUID();
		AccountGroup accountGroup = groupCache.get(uuid);
		if (accountGroup == null) {
			throw new RuntimeException(String.format("Administrators gorup with UUID: %s, was not found in the database.%nProbably there is a missmatch between content of groups.cfg file in refs/meta/config of All-Projects and database.", uuid));
		}
		
		return accountGroup;
	}
}
