/*
 * Resolves the group names from ReplicationSlaveConfig.getAllowGroup to group UUIDs once and then
 * returns the same set. get is synchronized and fills groupIds on its first call inside a one-off
 * request context. Names with no matching group are logged and skipped, so the set can be smaller
 * than the configured list, or empty. Because the class is a singleton and the set is never reset
 * after it is built, configuration changes are not picked up by this instance.
 */
package com.galroto.gerrit.replication.slave;

import com.google.common.collect.ImmutableSet;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.account.GroupBackend;
import com.google.gerrit.server.account.GroupBackends;
import com.google.gerrit.server.util.ManualRequestContext;
import com.google.gerrit.server.util.OneOffRequestContext;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.ProvisionException;
import com.google.inject.Singleton;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SlaveReceivePackGroupsProvider implements Provider<Set<AccountGroup.UUID>> {

    private static final Logger LOG = LoggerFactory.getLogger(SlaveReceivePackGroupsProvider.class);

    private final GroupBackend groupBackend;
    private final ReplicationSlaveConfig config;
    private final OneOffRequestContext requestContext;
    /**
     * Null until the first successful get; after that it holds an immutable set that is never
     * replaced.
     */
    private Set<AccountGroup.UUID> groupIds;

    @Inject
    SlaveReceivePackGroupsProvider(final GroupBackend groupBackend, final ReplicationSlaveConfig config,
            final OneOffRequestContext requestContext) {
        this.groupBackend = groupBackend;
        this.config = config;
        this.requestContext = requestContext;
    }

    @Override
    public synchronized Set<AccountGroup.UUID> get() {
        // Because get is synchronized, only one caller resolves the groups. If an OrmException
        // becomes a ProvisionException, groupIds stays null and the next call tries again.
        if (this.groupIds == null) {
            // As Gerrit's internal user, who sees every group: the push's own context holds the
            // pushing user over SSH but the anonymous user over HTTP, who sees no internal group
            // unless it is visible to all.
            try (ManualRequestContext ctx = this.requestContext.open()) {
                this.groupIds = getGroupsFromConfig();
            } catch (OrmException e) {
                throw new ProvisionException("Cannot resolve the receive groups", e);
            }
        }

        return this.groupIds;
    }

    private Set<AccountGroup.UUID> getGroupsFromConfig() {
        String[] groupNames = this.config.getAllowGroup();
        ImmutableSet.Builder<AccountGroup.UUID> builder = ImmutableSet.builder();

        for (String n : groupNames) {
            // Returns null when the backend has no suggestion for the name, which sends that name
            // to the warning branch.
            GroupReference g = GroupBackends.findBestSuggestion(this.groupBackend, n);
            if (g != null) {
                builder.add(g.getUUID());
            } else {
                LOG.warn("Group \"{}\" not in database, skipping.", n);
            }
        }
        return builder.build();
    }
}
