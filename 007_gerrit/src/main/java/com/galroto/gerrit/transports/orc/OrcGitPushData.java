/*
 * Carries one Git push event in the field layout of the "git-push" custom schema, and describes
 * that layout for schema creation. Builder collects the values and resolves the pusher's identity
 * through the account cache or the server's own identity. It also maps an Operation onto action,
 * before and head. build() then copies everything into the immutable public fields.
 * getFieldNames() derives the schema field names from those public fields by reflection, and
 * getRequiredFieldNames() lists the subset that must be filled. Adding, renaming or removing a
 * public field therefore changes the schema that OrcGitPushSchemaEnsurer registers.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.google.common.base.CaseFormat;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.inject.Inject;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * Holds all fields needed for "git-push" schema with associated custom tool.
 * Instead of assignments, use {@link OrcGitPushData.Builder} to pass data for
 * instance creation.
 */
public class OrcGitPushData implements  OrcData {
    /**
     * Every public field here becomes a schema field through getFieldNames(), its camel-case name
     * turned into lower_underscore (for example createdByAccount becomes created_by_account), so
     * renaming a field renames the schema field.
     */
    public final String schemaId;
    public final int schemaVersion;
    public final String eventTime;
    public final String statusName;
    public final String statusType;
    public final String remoteId;
    public final String createdBy;
    public final String createdByName;
    public final String createdByAccount;
    public final String server;
    public final String action;
    public final String repositoryPath;
    public final String repositoryId;
    public final String ref;
    public final String[] linkTo;
    public final String size;
    public final String distinctSize;
    public final String head;
    public final String before;
    public final String description;
    public final List<String> associatedRemoteId;

    /**
     * Mutable accumulator created by Guice, so the account cache and the server identity are at
     * hand for withCreatedBy. Fields never set reach the constructor as null, or as 0 for
     * schemaVersion.
     */
    static class Builder {
        private final AccountCache accountCache;
        private final PersonIdent gerritUser;

        String schemaId;
        int schemaVersion;
        String eventTime;
        Status status;
        String remoteId;
        String createdBy;
        String createdByName;
        String createdByAccount;
        String server;
        String action;
        String repositoryPath;
        String repositoryId;
        String ref;
        String[] linkTo;
        String size;
        String distinctSize;
        String head;
        String before;
        String description;
        List<String> associatedRemoteId;

        @Inject
        Builder(AccountCache accountCache, @GerritPersonIdent PersonIdent
                gerritUser) {
            this.accountCache = accountCache;
            this.gerritUser = gerritUser;
        }

        /**
         * withStatus must have been called, since status is dereferenced here and a null status
         * throws NullPointerException. The constructor takes statusName and statusType before
         * eventTime, unlike the field order, and this call matches it by position, so keep the two
         * argument lists aligned.
         */
        OrcGitPushData build() {
            return new OrcGitPushData(schemaId, schemaVersion, status
                    .statusName, status.statusType, eventTime, remoteId,
                    createdBy, createdByName, createdByAccount, server,
                    action, repositoryPath, repositoryId, ref, linkTo, size,
                    distinctSize, head, before, description,
                    associatedRemoteId);
        }

        /**
         * Takes both id and version from the given schema object rather than from the constants in
         * OrcGitPushSchemaEnsurer.
         */
        Builder withSchema(OrcSchema schema) {
            this.schemaId = schema.schemaId;
            this.schemaVersion = schema.schemaVersion;
            return this;
        }

        Builder withEventTime(String eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        Builder withStatus(Status status) {
            this.status = status;
            return this;
        }

        Builder withRemoteId(String remoteId) {
            this.remoteId = remoteId;
            return this;
        }

        /**
         * Resolves email, display name and account for the pusher through getUserData, which may
         * query the account cache.
         */
        Builder withCreatedBy(SerializableGerritRevUpdateEvent refEvent) {
            getUserData(refEvent.username, refEvent.email, refEvent.name);
            return this;
        }

        Builder withServer(String server) {
            this.server = server;
            return this;
        }

        /**
         * The ref name always comes from the event. With repository metadata present, path and id
         * come from it; otherwise both fall back to the event's project name, so project
         * "tools/build" gives repositoryPath and repositoryId "tools/build".
         */
        Builder withRepository(Optional<TeamForgeRepoMetaData> repoDataOpt,
                SerializableGerritRevUpdateEvent refEvent) {
            this.ref = refEvent.refName;

            if (repoDataOpt.isPresent()) {
                TeamForgeRepoMetaData repoData = repoDataOpt.get();
                this.repositoryPath = repoData.getPath();
                this.repositoryId = repoData.getRepoId();
            } else {
                this.repositoryPath = refEvent.project;
                this.repositoryId = refEvent.project;
            }
            return this;
        }

        Builder withLinkTo(String[] linkTo) {
            this.linkTo = linkTo;
            return this;
        }

        Builder withSize(String size) {
            this.size = size;
            return this;
        }

        Builder withDistinctSize(String distinctSize) {
            this.distinctSize = distinctSize;
            return this;
        }

        /**
         * withOperation also sets head, so whichever of the two runs last decides the value.
         */
        Builder withHead(String head) {
            this.head = head;
            return this;
        }

        /**
         * An absent before or head becomes null. action gets the lower-case wire value, such as
         * "fast-forward" for FAST_FORWARD, not the enum name.
         */
        Builder withOperation(Operation operation) {
            this.before = operation.before.orNull();
            this.head = operation.head.orNull();
            this.action = operation.action.getValue();

            return this;
        }

        Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        Builder withAssociatedRemoteId(List<String> associatedRemoteId) {
            this.associatedRemoteId = associatedRemoteId;
            return this;
        }

        /**
         * Fills createdBy, createdByName and createdByAccount. A non-empty email is kept together
         * with the given name. With neither email nor username, the server identity supplies both
         * email and name. With only a username, a cached account supplies its preferred email and
         * full name. If the cache has no entry, the username itself becomes the email and the
         * given name is kept. createdByAccount is always the username as passed, which may be null
         * or empty. Example: email null and username "user1" unknown to the cache gives createdBy
         * "user1".
         */
        void getUserData(String username, String email, String name) {
            AccountState state;
            if (Strings.isNullOrEmpty(email)) {
                if (Strings.isNullOrEmpty(username)) {
                    email = gerritUser.getEmailAddress();
                    name = gerritUser.getName();
                } else {
                    state = accountCache.getByUsername(username);
                    if (state != null) {
                        Account account = state.getAccount();
                        email = account.getPreferredEmail();
                        name = account.getFullName();
                    } else {
                        email = username;
                    }
                }
            }

            this.createdBy = email;
            this.createdByName = name;
            this.createdByAccount = username;
        }
    }

    /**
     * Kinds of ref update: value is the string written into the action field, and status is a
     * longer human-readable label.
     */
    enum Action {
        CREATE("create", "Ref creation"),
        DELETE("delete", "Ref deletion"),
        FAST_FORWARD("fast-forward", "Fast-forward"),
        REWRITE("rewrite", "History rewrite"),
        REWIND("rewind", "History rewrite - rewind");

        private final String value;
        private final String status;

        Action(String value, String status) {
            this.value = value;
            this.status = status;
        }

        public String getValue() {
            return value;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Pair of status strings; build() reads both, so a Status must be supplied before building.
     */
    static class Status {
        public final String statusName;
        public final String statusType;

        public Status(String statusName, String statusType) {
            this.statusName = statusName;
            this.statusType = statusType;
        }
    }

    /**
     * Action plus the commit ids around the update; withOperation turns absent ids into null
     * fields.
     */
    static class Operation {
        public final Action action;
        public final Optional<String> before;
        public final Optional<String> head;

        Operation(Action action, Optional<String> before,
                Optional<String> head) {
            this.action = action;
            this.before = before;
            this.head = head;
        }
    }


    /**
     * Private, so instances come only from Builder.build().
     */
    private OrcGitPushData(String schemaId, int schemaVersion,
            String statusName, String statusType, String eventTime,
            String remoteId, String createdBy, String createdByName,
            String createdByAccount, String server, String action,
            String repositoryPath, String repositoryId, String ref,
            String[] linkTo, String size, String distinctSize,
            String head, String before, String description,
            List<String> associatedRemoteId) {
        this.schemaId = schemaId;
        this.schemaVersion = schemaVersion;
        this.statusName = statusName;
        this.statusType = statusType;
        this.eventTime = eventTime;
        this.remoteId = remoteId;
        this.createdBy = createdBy;
        this.createdByName = createdByName;
        this.createdByAccount = createdByAccount;
        this.server = server;
        this.action = action;
        this.repositoryPath = repositoryPath;
        this.repositoryId = repositoryId;
        this.ref = ref;
        this.linkTo = linkTo;
        this.size = size;
        this.distinctSize = distinctSize;
        this.head = head;
        this.before = before;
        this.description = description;
        this.associatedRemoteId = associatedRemoteId;
    }

    /**
     * Prints only remoteId, action and eventTime.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("remoteId", remoteId)
                .add("action", action)
                .add("eventTime", eventTime)
                .toString();
    }

    /**
     * OrcGitPushTask uses this as its task name; remoteId "abc123" gives "gitPushEvent(abc123)".
     */
    @Override
    public String getDataDescription() {
        return String.format("gitPushEvent(%s)", remoteId);
    }

    /**
     * Reflects over public fields only, so builder state and nested types are left out, and maps
     * each name to lower_underscore, for example distinctSize to distinct_size. Class.getFields()
     * promises no order, so nothing should rely on the order of this list.
     */
    static List<String> getFieldNames() {
        return FluentIterable.from(Lists.newArrayList(OrcGitPushData.class
                .getFields())).transform(
                    new Function<Field, String>() {
                        @Override
                        public String apply(Field field) {
                            if (field == null) {
                                return null;
                            }
                            return CaseFormat.LOWER_CAMEL
                                    .to(CaseFormat.LOWER_UNDERSCORE,
                                            field.getName());
                        }
                    }
                ).toList();
    }

    /**
     * Hand-written subset of getFieldNames(); each name must equal a converted field name exactly,
     * so a renamed field needs this list updated too. size, distinct_size, head, before,
     * description, created_by_name and created_by_account are optional.
     */
    static List<String> getRequiredFieldNames() {
        return Lists.newArrayList("schema_id", "schema_version",
                "event_time", "status_name", "status_type",
                "remote_id", "created_by", "server", "action",
                "associated_remote_id", "repository_path", "repository_id",
                "ref", "link_to");
    }
}
