/*
 * Group backend for the replica that reuses AbstractGroupBackend with two changes. The user named
 * "gerrit", the account ReplicationUserEnsurer creates, gets a membership holding only the
 * replication group UUID from AccountGroupUtil.newReplicationUUID. suggest returns an empty list
 * for any name. Membership for every other user comes from the base class.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.AbstractGroupBackend;
import com.galroto.gerrit.AccountGroupUtil;
import com.galroto.gerrit.TeamForgeGroupDescriptionBasic;
import com.galroto.gerrit.backends.TeamForgeGroupDescription;
import com.galroto.gerrit.backends.TeamForgeRoleName;
import com.galroto.gerrit.caches.SiteWideRolesCache;
import com.galroto.gerrit.caches.TeamForgeProjectCache;
import com.galroto.gerrit.providers.TeamForgeGroupMembership;
import com.google.common.collect.Sets;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.GroupMembership;
import com.google.gerrit.server.account.ListGroupMembership;
import com.google.gerrit.server.project.ProjectControl;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Collections;

@Singleton
public class TeamForgeSlaveGroupBackend extends AbstractGroupBackend {

    @Inject
    TeamForgeSlaveGroupBackend(
        final TeamForgeGroupDescriptionBasic.Factory basicFactory,
        final TeamForgeGroupDescription groupDescription,
        final TeamForgeGroupMembership membershipCache,
        final TeamForgeRoleName basicCache,
        final SiteWideRolesCache siteWideRolesCache,
        final TeamForgeProjectCache projCache) {
        super(basicFactory, groupDescription, membershipCache, basicCache, siteWideRolesCache, projCache);
    }

    @Override
    public GroupMembership membershipsOf(final IdentifiedUser user) {
        // adding replication uuid if user is replication user
        if ("gerrit".equals(user.getUserName())) {
            // The membership set holds exactly one UUID. The base lookup is skipped for "gerrit",
            // so that user has no other memberships from this backend.
            return new ListGroupMembership(
                    Sets.newHashSet(new AccountGroup.UUID[]{AccountGroupUtil.newReplicationUUID()}));
        }
        return super.membershipsOf(user);
    }

    /**
     * Ignores both the name and the project control and returns an empty list, so this backend
     * never offers a group suggestion.
     */
    public Collection<GroupReference> suggest(
            String name,
            ProjectControl projectControl) {

        return Collections.emptyList();
    }

}
