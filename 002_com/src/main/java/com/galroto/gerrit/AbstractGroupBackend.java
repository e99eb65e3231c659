/*
 * Resolves Gerrit group UUIDs that begin with "teamforge" into group descriptions and user
 * memberships. get() first rejects UUIDs this backend does not handle, then tests the UUID against
 * the AccountGroupUtil kinds in a fixed order and builds a description through the basic factory,
 * taking names from the role, group, project and site-wide role caches or from fixed formats.
 * membershipsOf returns the cached membership for users who hold a "teamforge" external id. The
 * caches and the factory are supplied by a subclass through the protected constructor and are
 * never replaced.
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
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.gerrit.common.Nullable;
import com.google.gerrit.common.data.GroupDescription;
import com.google.gerrit.reviewdb.client.AccountExternalId;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.GroupBackend;
import com.google.gerrit.server.account.GroupMembership;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base group backend which takes care of {@code TeamForge} groups.
 */
public abstract class AbstractGroupBackend implements GroupBackend {

    /**
     * Matches an external id whose string begins with "teamforge"; a null entry is rejected rather
     * than dereferenced.
     */
    private static final Predicate<AccountExternalId> HAS_TEAMFORGE_ACCOUNT =
        new Predicate<AccountExternalId>() {

            @Override
            public boolean apply(@Nullable AccountExternalId input) {
                return input != null &&
                    isTeamForgeAccount(input.getExternalId());
            }
        };

    private static final Logger LOG =
        LoggerFactory.getLogger(AbstractGroupBackend.class);

    private final TeamForgeGroupMembership membershipCache;
    private final TeamForgeGroupDescription groupDescription;
    private final TeamForgeRoleName roleDescriptionCache;
    private final TeamForgeGroupDescriptionBasic.Factory basicFactory;
    private final TeamForgeProjectCache projCache;
    private final SiteWideRolesCache siteWideRolesCache;

    /**
     * The basicCache argument is the role name cache used for project role descriptions.
     */
    protected AbstractGroupBackend(TeamForgeGroupDescriptionBasic.Factory basicFactory,
                                   TeamForgeGroupDescription groupDescription,
                                   TeamForgeGroupMembership membershipCache,
                                   TeamForgeRoleName basicCache, SiteWideRolesCache siteWideRolesCache
        , TeamForgeProjectCache projCache) {

        this.basicFactory = basicFactory;
        this.siteWideRolesCache = siteWideRolesCache;
        this.membershipCache = membershipCache;
        this.roleDescriptionCache = basicCache;
        this.groupDescription = groupDescription;
        this.projCache = projCache;
    }

    @Override
    public boolean handles(AccountGroup.UUID uuid) {

        // A plain case-sensitive prefix test: "teamforge:x" is handled, while "TeamForge:x" and
        // "ldap:x" are not.
        return isTeamForgeAccount(uuid.get());
    }

    @Override
    public @Nullable GroupDescription.Basic get(AccountGroup.UUID uuid) {
    	
        if (!handles(uuid)) {
            // not teamforge stuff, this backend passes on request to
            // the next backend
            return null;
        }

        // The tests run in this order and the first one that matches decides the description, so a
        // UUID that fits several kinds gets the earliest.
        if (AccountGroupUtil.isProjectRole(uuid)) {

            return getDescriptionForRole(uuid);

        } else if (AccountGroupUtil.isUserGroup(uuid)) {
            // The user group id is parsed out of the UUID and used as the key for the group name
            // cache.
            AccountGroupUtil.TeamForgeUserGroupUUID tfUserGroupUUID =
                AccountGroupUtil.getTeamForgeUserGroupUUID(uuid);
            return getGroupDescription(uuid, tfUserGroupUUID.getUserGroupId());

        }  else if (AccountGroupUtil.isProjectAdminRole(uuid)){
            return getProjAdminRoleDescription(uuid);
        } else if (AccountGroupUtil.isProjectMemberRole(uuid)){
            return getProjectMemberRoleDescription(uuid);
        } else if (AccountGroupUtil.isDirectProjectMemberRole(uuid)){
            return getDirectProjectMemberRoleDescription(uuid);
        } else if (AccountGroupUtil.isSiteAdminRole(uuid)){
            // The description carries a freshly built site admin UUID rather than the requested
            // one, and a fixed name.
            return getSiteAdminRoleDescription();
        } else if (AccountGroupUtil.isNonRestrictedUserRole(uuid)){
            return getNonRestrictedUserRoleDescription(uuid);
        } else if (AccountGroupUtil.isSiteWideRole(uuid)){
            return getSiteWideRoleDescription(uuid);
        }else if (AccountGroupUtil.isSiteWideVirtualRole(uuid)){
            return getSiteWideVirtualRoleDescription(uuid);
        } else if (AccountGroupUtil.isReplicationRole(uuid)) {
            return getReplicationRoleDescription();
        }


        // Reached when the UUID has the "teamforge" prefix but fits none of the known kinds;
        // callers then get null, as for a foreign UUID.
        LOG.error("Cannot resolve role description {}", uuid.get());
        return null;
    }

    @Override
    public GroupMembership membershipsOf(final IdentifiedUser user) {
        // Collections2.transform gives a lazy view, so each external id is converted only as
        // tryFind walks the list, and the search stops at the first match.
        Collection<AccountExternalId> result = Collections2.transform(
            user.state().getExternalIds(), id -> id.asAccountExternalId());
        Optional<AccountExternalId> teamForgeId =
            Iterables.tryFind(result, HAS_TEAMFORGE_ACCOUNT);

        // Membership is looked up by the Gerrit user name, not by the matching external id; the id
        // only decides whether the cache is consulted.
        if (teamForgeId.isPresent())
            return membershipCache.get(user.getUserName());

        // Users without such an id get the empty membership and no cache lookup.
        return GroupMembership.EMPTY;
    }

    /**
     * Returns true for every UUID, including ones this backend does not handle.
     */
    @Override
    public boolean isVisibleToAll(AccountGroup.UUID uuid) {
        // role groups are visible to all
        return true;
    }

    private GroupDescription.Basic getDescriptionForRole(AccountGroup.UUID uuid) {

        String name;

        AccountGroupUtil.TeamForgeRoleUUID tfRole =
            AccountGroupUtil.getTeamForgeRoleUUID(uuid);
        // The role name is keyed by both the project id and the role id taken from the UUID; a
        // missing name is logged and yields null instead of a description.
        name = roleDescriptionCache.get(tfRole.getProjectId(),
                                        tfRole.getRoleId());

        if (name == null) {
            LOG.error("Cannot resolve role name for {}", uuid.get());
            return null;
        }

        return basicFactory.create(uuid, name);
    }

    private GroupDescription.Basic getGroupDescription(AccountGroup.UUID uuid,
                                                       String teamForgeId) {
        // The name comes from the description cache keyed by the TeamForge group id and is used as
        // returned.
        String groupName = groupDescription.get(teamForgeId);
        return basicFactory.create(uuid, groupName);
    }

    private GroupDescription.Basic getProjAdminRoleDescription(AccountGroup.UUID uuid) {

        // Empty when no project id can be read from the UUID, in which case null is returned.
        Optional<String> maybeProjId = AccountGroupUtil.getProjIdFromProjAdminRole(uuid);

        if(maybeProjId.isPresent()) {
            String projId = maybeProjId.get();
            // The display name combines the project id with the project path from the project
            // cache.
            String name  =  AccountGroupUtil.formatProjectAdminGroupName(projId, projCache.getProjectPath(projId))   ;
            return basicFactory.create(uuid, name);
        }

        // well, this should never happen
        return null;
    }

    private GroupDescription.Basic getSiteAdminRoleDescription(){
        String name =  "TF: Site Admins";
        return basicFactory.create(AccountGroupUtil.newSiteAdminsUUID(), name);
    }

    private GroupDescription.Basic getSiteWideVirtualRoleDescription(AccountGroup.UUID uuid){
        String name =  AccountGroupUtil.formatSiteWideVirtualRoleName(uuid);
        return basicFactory.create(uuid, name);
    }

    private GroupDescription.Basic getNonRestrictedUserRoleDescription(AccountGroup.UUID uuid){
        String name =  AccountGroupUtil.formatNonRestrictedUsersVirtualRoleName();
        return basicFactory.create(uuid, name);
    }

    private GroupDescription.Basic getSiteWideRoleDescription(AccountGroup.UUID uuid){

        Optional<String> maybeRoleId = AccountGroupUtil.getRoleIdFromSiteWideRole(uuid);

        if(maybeRoleId.isPresent()) {
            String roleId = maybeRoleId.get();
            // When the cache response carries a role row, its title forms the name; otherwise the
            // raw role id is formatted instead, so role "r1" without a row is named from "r1".
            Response<RoleSoapRow> roleResp = this.siteWideRolesCache.get(roleId);
            if (roleResp.payload().isPresent()) {
                String name =  AccountGroupUtil.formatSiteWideRoleName(roleResp.payload().get().getTitle());
                return basicFactory.create(uuid, name);
            } else {
                return basicFactory.create( uuid , AccountGroupUtil.formatSiteWideRoleName(roleId));
            }
        }

        // this should never occur
        return null;

    }


    private GroupDescription.Basic getReplicationRoleDescription() {
        String name = AccountGroupUtil.formatReplicationGroupName();
        // As in the site admin case, the description uses a newly built replication UUID and a
        // name that does not depend on the request.
        return basicFactory.create(AccountGroupUtil.newReplicationUUID(), name);
    }

    private GroupDescription.Basic getProjectMemberRoleDescription(AccountGroup.UUID uuid) {

        Optional<String>  maybeProjId = AccountGroupUtil.getProjIdFromProjectMemberRole(uuid);

        if(maybeProjId.isPresent()) {
            String projId = maybeProjId.get();
            // Same shape as the admin role: project id from the UUID, path from the project cache,
            // null when no id is found.
            String name  = AccountGroupUtil.formatProjectMemberGroupName(projId, projCache.getProjectPath(projId)  )  ;
            return basicFactory.create(uuid, name);
        }

        return null;
        }

    private GroupDescription.Basic getDirectProjectMemberRoleDescription(AccountGroup.UUID uuid) {

        Optional<String>  maybeProjId = AccountGroupUtil.getProjIdFromDirectProjectMemberRole(uuid);

        if(maybeProjId.isPresent()) {
            String projId = maybeProjId.get();
            // Mirrors the project member case but with the direct member parser and name format.
            String name  = AccountGroupUtil.formatDirectProjectMemberGroupName(projId, projCache.getProjectPath(projId)  )  ;
            return basicFactory.create(uuid, name);
        }

        return null;
    }





    private static boolean isTeamForgeAccount(String externalUiid) {
        return externalUiid.startsWith("teamforge");
    }
}
