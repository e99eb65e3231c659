/*
 * Recreates or realigns Gerrit's internal account groups in the review database so they match the
 * group UUIDs referenced by a project configuration. restoreAllProjects handles the All-Projects
 * configuration, and restore(RefUpdatedEvent) reacts only to refs/meta/config updates. For each
 * internal UUID in the configuration, a group missing by name is inserted. An existing group with
 * a different UUID is rewritten only if it is Administrators or Non-Interactive Users, and caches
 * are then evicted.
 */
package com.galroto.gerrit.replication.slave;

import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.client.AccountGroupName;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.reviewdb.server.AccountGroupAccess;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.gerrit.server.account.GroupCache;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.gwtorm.server.OrmException;
import com.google.gwtorm.server.SchemaFactory;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InternalGroupRestorer {

    /**
     * These are the only two names whose existing group gets its UUID rewritten; other same-named
     * groups with a different UUID are left unchanged.
     */
    private static final String ADMINS = "Administrators";
    private static final String NON_INTERACTIVE_USERS = "Non-Interactive Users";

    private static final Logger LOG = LoggerFactory.getLogger(InternalGroupRestorer.class);

    private final GroupCache groupCache;
    private final ProjectCache projectCache;
    private final AccountCache accountCache;
    private final SchemaFactory<ReviewDb> schemaFactory;
    private final AllProjectsNameProvider allProjectsNameProvider;

    @Inject
    InternalGroupRestorer(GroupCache groupCache,
            ProjectCache projectCache,
            AccountCache accountCache,
            SchemaFactory<ReviewDb> schemaFactory,
            AllProjectsNameProvider allProjectsNameProvider) {
        this.groupCache = groupCache;
        this.projectCache = projectCache;
        this.accountCache = accountCache;
        this.schemaFactory = schemaFactory;
        this.allProjectsNameProvider = allProjectsNameProvider;
    }

    void restoreAllProjects() {
        restore(allProjectsNameProvider.get());
    }

    void restore(RefUpdatedEvent event) {
        // Other refs are ignored because the group references live in the project configuration.
        // The event must carry a ref update, since it is read twice here.
        if (!"refs/meta/config".equals(event.refUpdate.get().refName)) return;
        restore(Project.NameKey.parse(event.refUpdate.get().project));
    }

    private void restore(Project.NameKey project) {
        ProjectState projectState = projectCache.get(project);
        ProjectConfig config = projectState.getConfig();
        // Each UUID is handled independently. A failure for one is logged inside
        // insertOrUpdateInternalGroup and the loop continues with the next.
        for (AccountGroup.UUID uuid : config.getAllGroupUUIDs()) {
            insertOrUpdateInternalGroup(config, uuid);
        }
    }

    private void insertOrUpdateInternalGroup(ProjectConfig config, AccountGroup.UUID uuid) {
        GroupReference group = config.getGroup(uuid);
        // External group UUIDs are skipped. The GroupReference fetched above is used only for
        // internal groups.
        if (!AccountGroup.isInternalGroup(uuid)) return;
        try (ReviewDb db = schemaFactory.open()) {
            AccountGroup.NameKey groupName = new AccountGroup.NameKey(group.getName());
            // The lookup is by name, not UUID, so a group with the same name but a different UUID
            // counts as existing.
            AccountGroup existing = groupCache.get(groupName);
            AccountGroupAccess groups = db.accountGroups();
            if (existing == null) {
                // The new group takes the next numeric ID from the database. Both its group row
                // and its name row are upserted, and its cache entry is evicted so later lookups
                // load the new row.
                AccountGroup.Id groupId = new AccountGroup.Id(db.nextAccountGroupId());
                AccountGroup newGroup = new AccountGroup(groupName, groupId, uuid);
                groups.upsert(Collections.singleton(newGroup));
                db.accountGroupNames().upsert(Collections.singleton(new AccountGroupName(newGroup)));
                groupCache.evict(newGroup);
                return;
            }
            // If the existing group already has this UUID, nothing needs to change.
            if (uuid.equals(existing.getGroupUUID())) return;
            if (ADMINS.equals(group.getName())) {
                // Administrators is made its own owner.
                existing.setGroupUUID(uuid);
                existing.setOwnerGroupUUID(uuid);
                groups.update(Collections.singleton(existing));
                invalidateCaches(existing);
            } else if (NON_INTERACTIVE_USERS.equals(group.getName())) {
                // Non-Interactive Users is given Administrators as its owner. It gets the
                // Administrators UUID from the config when the config references that group.
                AccountGroup admins = groupCache.get(new AccountGroup.NameKey(ADMINS));
                // The owner is the internal Administrators UUID from this configuration if one
                // exists. Otherwise it is the UUID of the cached Administrators group, which is
                // fetched in either case.
                AccountGroup.UUID adminsUuid = findInternalAdminsUuid(config);
                existing.setGroupUUID(uuid);
                existing.setOwnerGroupUUID(adminsUuid != null ? adminsUuid : admins.getGroupUUID());
                groups.update(Collections.singleton(existing));
                invalidateCaches(existing);
            }
        } catch (OrmException | IOException e) {
            LOG.error(String.format("Cannot create or update group %s:%s",
                    uuid, group.getName()), e);
        }
    }

    /**
     * Returns the first internal UUID whose reference is named Administrators, in the order of
     * getAllGroupUUIDs, or null if there is none.
     */
    private static AccountGroup.UUID findInternalAdminsUuid(ProjectConfig config) {
        for (AccountGroup.UUID u : config.getAllGroupUUIDs()) {
            GroupReference ref = config.getGroup(u);
            if (ref != null && ADMINS.equals(ref.getName()) && AccountGroup.isInternalGroup(u)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Evicts the group, then the account named "gerrit" by ID and by username, so that account's
     * cached state is reloaded on next use.
     */
    private void invalidateCaches(AccountGroup existing) throws IOException {
        groupCache.evict(existing);
        final AccountState replicationAccount = accountCache.getByUsername("gerrit");
        accountCache.evict(replicationAccount.getAccount().getId());
        accountCache.evictByUsername("gerrit");
    }
}
