package com.galroto.gerrit.replication.slave;

import com.google.common.collect.ImmutableSet;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.account.GroupBackend;
import com.google.gerrit.server.account.GroupBackends;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SlaveReceivePackGroupsProvider implements Provider<Set<AccountGroup.UUID>> {

    private static final Logger LOG = LoggerFactory.getLogger(SlaveReceivePackGroupsProvider.class);

    private final GroupBackend groupBackend;
    private final ReplicationSlaveConfig config;
    private Set<AccountGroup.UUID> groupIds;

    @Inject
    SlaveReceivePackGroupsProvider(final GroupBackend groupBackend, final ReplicationSlaveConfig config) {
        this.groupBackend = groupBackend;
        this.config = config;
    }

    /**
     * Group names are resolved once, on the first call, and the same immutable set is returned
     * afterwards. Later config or group changes are not picked up. The method is synchronized so
     * concurrent first calls resolve only once.
     */
    @Override
    public synchronized Set<AccountGroup.UUID> get() {
        if (this.groupIds == null) {
            this.groupIds = getGroupsFromConfig();
        }

        return this.groupIds;
    }

    /**
     * Each configured name is matched by best suggestion. Names with no match are logged and
     * skipped, so the set may be empty.
     */
    private Set<AccountGroup.UUID> getGroupsFromConfig() {
        String[] groupNames = this.config.getAllowGroup();
        ImmutableSet.Builder<AccountGroup.UUID> builder = ImmutableSet.builder();

        for (String n : groupNames) {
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
