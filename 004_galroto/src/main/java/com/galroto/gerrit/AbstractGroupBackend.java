/*
 * Maps Gerrit group UUIDs whose string starts with "teamforge" onto TeamForge groups and roles,
 * for Gerrit's group backend. get sorts a UUID through a chain of AccountGroupUtil checks and
 * turns it into a GroupDescription.Basic. It takes display names from the role, user-group,
 * project-path and site-wide-role caches and builds the result with the injected factory.
 * membershipsOf looks up memberships by user name, but only for users who hold an external ID with
 * the same prefix. Subclasses pass the collaborators in through the protected constructor, and
 * every group is reported as visible to all.
 */
package com.galroto.gerrit;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.backends.TeamForgeGroupDescription;
import com.galroto.gerrit.backends.TeamForgeRoleName;
import com.galroto.gerrit.caches.SiteWideRolesCache;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.providers.TeamForgeGroupMembership;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.gerrit.common.Nullable;
import com.google.gerrit.common.data.GroupDescription;
import com.google.gerrit.common.data.GroupDescription.Basic;
import com.google.gerrit.reviewdb.client.AccountExternalId;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.GroupBackend;
import com.google.gerrit.server.account.GroupMembership;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGroupBackend implements GroupBackend {

    /**
     * Matches an external ID whose string starts with "teamforge"; null entries are rejected
     * rather than dereferenced.
     */
    private static final Predicate<AccountExternalId> HAS_TEAMFORGE_ACCOUNT = new Predicate<AccountExternalId>() {
        @Override
        public boolean apply(@Nullable final AccountExternalId input) {
            return input != null && isTeamForgeAccount(input.getExternalId());
        }
    };
    private static final Logger LOG = LoggerFactory.getLogger(AbstractGroupBackend.class);
    private final TeamForgeGroupMembership membershipCache;
    /**
     * To describe Groups with names that most resemble TeamForge user groups's
     * (so we need names instead of IDs).
     */
    private final TeamForgeGroupDescription groupDescription;
    /**
     * To describes Project-Roles, which Gerrit treats as groups
     */
    private final TeamForgeRoleName roleDescriptionCache;
    /**
     * To enable the creation of Group Descriptions guicewise
     */
    private final TeamForgeGroupDescriptionBasic.Factory basicFactory;
    /**
     * For Project Paths of project-admin and project-member roles
     */
    private final TeamForgeProjectCache projCache;
    /**
     * For descriptions of site-wide roles
     */
    private final SiteWideRolesCache siteWideRolesCache;

    /**
     * Stores the collaborators only; basicCache becomes roleDescriptionCache, the source of
     * project-role names.
     */
    protected AbstractGroupBackend(
            final TeamForgeGroupDescriptionBasic.Factory basicFactory,
            final TeamForgeGroupDescription groupDescription, final TeamForgeGroupMembership membershipCache,
            final TeamForgeRoleName basicCache,
            final SiteWideRolesCache siteWideRolesCache, final TeamForgeProjectCache projCache) {
        this.basicFactory = basicFactory;
        this.siteWideRolesCache = siteWideRolesCache;
        this.membershipCache = membershipCache;
        this.roleDescriptionCache = basicCache;
        this.groupDescription = groupDescription;
        this.projCache = projCache;
    }

    @Override
    public boolean handles(final AccountGroup.UUID uuid) {
        // Ownership is decided by the prefix alone, so a UUID such as "teamforge..." is claimed
        // here even when get later cannot resolve it and returns null.
        return isTeamForgeAccount(uuid.get());
    }

    @Override
    @Nullable
    public GroupDescription.Basic get(final AccountGroup.UUID uuid) {
        // The checks run in order and the first match wins, so a UUID that satisfies more than one
        // predicate is described by the earliest branch; reordering the branches changes which
        // name is shown.
        if (!handles(uuid)) {
            return null;
        } else if (AccountGroupUtil.isProjectRole(uuid)) {
            return getDescriptionForRole(uuid);
        } else if (AccountGroupUtil.isUserGroup(uuid)) {
            final AccountGroupUtil.TeamForgeUserGroupUUID tfUserGroupUUID = AccountGroupUtil
                    .getTeamForgeUserGroupUUID(uuid);
            return getGroupDescription(uuid, tfUserGroupUUID.getUserGroupId());
        } else if (AccountGroupUtil.isProjectAdminRole(uuid)) {
            return getProjAdminRoleDescription(uuid);
        } else if (AccountGroupUtil.isProjectMemberRole(uuid)) {
            return getProjectMemberRoleDescription(uuid);
        } else if (AccountGroupUtil.isDirectProjectMemberRole(uuid)) {
            return getDirectProjectMemberRoleDescription(uuid);
        } else if (AccountGroupUtil.isSiteAdminRole(uuid)) {
            return getSiteAdminRoleDescription();
        } else if (AccountGroupUtil.isNonRestrictedUserRole(uuid)) {
            return getNonRestrictedUserRoleDescription(uuid);
        } else if (AccountGroupUtil.isSiteWideRole(uuid)) {
            return getSiteWideRoleDescription(uuid);
        } else if (AccountGroupUtil.isSiteWideVirtualRole(uuid)) {
            return getSiteWideVirtualRoleDescription(uuid);
        } else if (AccountGroupUtil.isReplicationRole(uuid)) {
            return getReplicationRoleDescription();
        } else {
            // Reached for a prefixed UUID of no known kind; the error is logged and null is
            // returned, so callers of get must cope with null for handled UUIDs too.
            LOG.error("Cannot resolve role description {}", uuid.get());
            return null;
        }
    }

    @Override
    public GroupMembership membershipsOf(final IdentifiedUser user) {
        final Collection<AccountExternalId> externalIds = user.state().getExternalIds();
        // tryFind returns the first external ID that passes HAS_TEAMFORGE_ACCOUNT; only whether
        // one exists matters, because the membership lookup itself is keyed by the Gerrit user
        // name.
        final Optional<AccountExternalId> teamForgeId = Iterables.tryFind(externalIds, HAS_TEAMFORGE_ACCOUNT);

        if (teamForgeId.isPresent()) {
            return membershipCache.get(user.getUserName());
        }

        // Users without a TeamForge-linked external ID belong to no group of this backend.
        return GroupMembership.EMPTY;
    }

    @Override
    public boolean isVisibleToAll(final AccountGroup.UUID uuid) {
        // Visibility is not restricted for any UUID, including ones this backend does not handle.
        return true;
    }

    private GroupDescription.Basic getDescriptionForRole(final AccountGroup.UUID uuid) {
        final AccountGroupUtil.TeamForgeRoleUUID tfRole = AccountGroupUtil.getTeamForgeRoleUUID(uuid);
        // The role name depends on both the project ID and the role ID parsed out of the UUID.
        final String name = roleDescriptionCache.get(tfRole.getProjectId(), tfRole.getRoleId());

        // A missing name yields null instead of a description with a null name.
        if (name == null) {
            LOG.error("Cannot resolve role name for {}", uuid.get());
            return null;
        }

        return basicFactory.create(uuid, name);
    }

    /**
     * teamForgeId is the user-group ID parsed from the UUID; the name returned by the lookup is
     * passed to the factory without a null check.
     */
    private Basic getGroupDescription(final AccountGroup.UUID uuid, final String teamForgeId) {
        final String groupName = groupDescription.get(teamForgeId);
        return basicFactory.create(uuid, groupName);
    }

    private Basic getProjAdminRoleDescription(final AccountGroup.UUID uuid) {
        // Returns null when no project ID can be parsed; otherwise the name combines the project
        // ID with the project path from projCache.
        final Optional<String> projId = AccountGroupUtil.getProjIdFromProjAdminRole(uuid);
        if (projId.isPresent()) {
            final String name = AccountGroupUtil.formatProjectAdminGroupName(projId.get(), projCache
                    .getProjectPath(projId.get()));
            return basicFactory.create(uuid, name);
        }
        return null;
    }

    private Basic getSiteAdminRoleDescription() {
        final String name = "TF: Site Admins";
        // The description carries the UUID from newSiteAdminsUUID rather than the one passed to
        // get, together with a fixed name.
        return basicFactory.create(AccountGroupUtil.newSiteAdminsUUID(), name);
    }

    private Basic getSiteWideVirtualRoleDescription(final AccountGroup.UUID uuid) {
        final String name = AccountGroupUtil.formatSiteWideVirtualRoleName(uuid);
        return basicFactory.create(uuid, name);
    }

    private Basic getNonRestrictedUserRoleDescription(final AccountGroup.UUID uuid) {
        final String name = AccountGroupUtil.formatNonRestrictedUsersVirtualRoleName();
        return basicFactory.create(uuid, name);
    }

    private Basic getSiteWideRoleDescription(final AccountGroup.UUID uuid) {
        // Returns null only when no role ID can be parsed from the UUID.
        final Optional<String> roleId = AccountGroupUtil.getRoleIdFromSiteWideRole(uuid);
        if (roleId.isPresent()) {
            final Response<RoleSoapRow> roleResp = siteWideRolesCache.get(roleId.get());
            // A present payload supplies the role title for the display name.
            if (roleResp.payload().isPresent()) {
                final String name = AccountGroupUtil.formatSiteWideRoleName(roleResp.payload().get().getTitle());
                return basicFactory.create(uuid, name);
            } else {
                // fall back to the role id when the title is unavailable
                return basicFactory.create(uuid, AccountGroupUtil.formatSiteWideRoleName(roleId.get()));
            }
        }
        return null;
    }

    private Basic getReplicationRoleDescription() {
        final String name = AccountGroupUtil.formatReplicationGroupName();
        // As in the site-admin case, the UUID comes from AccountGroupUtil, not from the caller.
        return basicFactory.create(AccountGroupUtil.newReplicationUUID(), name);
    }

    private Basic getProjectMemberRoleDescription(final AccountGroup.UUID uuid) {
        // Same shape as the project-admin case, differing only in the parse and format helpers for
        // member roles.
        final Optional<String> projId = AccountGroupUtil.getProjIdFromProjectMemberRole(uuid);
        if (projId.isPresent()) {
            final String name = AccountGroupUtil.formatProjectMemberGroupName(projId.get(), projCache
                    .getProjectPath(projId.get()));
            return basicFactory.create(uuid, name);
        }
        return null;
    }

    private Basic getDirectProjectMemberRoleDescription(final AccountGroup.UUID uuid) {
        // Direct members follow the same pattern, with their own parse and format helpers.
        final Optional<String> projId = AccountGroupUtil.getProjIdFromDirectProjectMemberRole(uuid);
        if (projId.isPresent()) {
            final String name = AccountGroupUtil.formatDirectProjectMemberGroupName(projId.get(), projCache
                    .getProjectPath(projId.get()));
            return basicFactory.create(uuid, name);
        }
        return null;
    }

    private static boolean isTeamForgeAccount(final String externalUiid) {
        // Case-sensitive prefix test shared by handles and HAS_TEAMFORGE_ACCOUNT; a null argument
        // would throw a NullPointerException.
        return externalUiid.startsWith("teamforge");
    }
}
