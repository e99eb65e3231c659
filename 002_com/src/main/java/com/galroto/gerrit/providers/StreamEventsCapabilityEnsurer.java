/*
 * Grants the Stream Events global capability to the Registered Users system group. It supplies the
 * group, the access section, the commit message and the error logging to
 * AbstractAllProjectsEnsurer, whose ensure drives the change to the All-Projects configuration.
 * The injected flag gates the whole process: when it is false, ensure returns without calling the
 * base class.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.annotations.TeamForgeEnsureStreamEventsForRegisteredUsers;
import com.galroto.gerrit.meta.ProjectConfigurationChanger;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GlobalCapability;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.gerrit.server.group.SystemGroupBackend;
import com.google.inject.Inject;

import org.eclipse.jgit.lib.PersonIdent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grants &quot;Stream Events&quot; capability to &quot;Registered Users&quot;.
 */
public class StreamEventsCapabilityEnsurer extends AbstractAllProjectsEnsurer {

    private static final Logger LOG = LoggerFactory
            .getLogger(StreamEventsCapabilityEnsurer.class);

    private final boolean ensure;

    @Inject
    StreamEventsCapabilityEnsurer(
            AllProjectsNameProvider allProjectsNameProvider,
            ProjectConfigurationChanger.Factory configChangerFactory,
            @GerritPersonIdent PersonIdent serverIdent,
            @TeamForgeEnsureStreamEventsForRegisteredUsers boolean ensure) {
        super(allProjectsNameProvider, configChangerFactory, serverIdent);
        this.ensure = ensure;
    }

    @Override
    public void ensure() {
        // With the flag false the base-class run is skipped entirely, so none of the methods below
        // are called.
        if (ensure) {
            super.ensure();
        }
    }

    @Override
    protected GroupReference createGroupReference() {
        return new GroupReference(
                SystemGroupBackend.REGISTERED_USERS,
                "Registered Users");
    }

    @Override
    protected AccessSection createAccessSection(ProjectConfig config,
                                                GroupReference group) {
        // This builds a new GLOBAL_CAPABILITIES section that holds only the Stream Events
        // permission with one rule. How it is combined with the existing configuration is decided
        // by the base class.
        AccessSection globalCaps = new AccessSection(
                AccessSection.GLOBAL_CAPABILITIES);
        // The section is new and empty, so passing true is what creates the permission.
        Permission stream = globalCaps.getPermission(
                GlobalCapability.STREAM_EVENTS, true);
        // The group is resolved against the config's own group list before the rule is built, so
        // the rule uses that config's reference for the group.
        PermissionRule rule = new PermissionRule(
                config.resolve(group));
        stream.add(rule);
        return globalCaps;
    }

    @Override
    protected String formatCommitMessage(GroupReference group) {
        // The trailing %n ends the message with the platform line separator.
        return String.format(
                "\"%s\" capability granted to \"%s\"%n",
                GlobalCapability.STREAM_EVENTS, group.getName());
    }

    @Override
    protected void logEnsureError(String projectName, GroupReference group,
                                  Exception ex) {
        // The exception comes after the placeholder arguments, so SLF4J logs it as a throwable
        // with its stack trace.
        LOG.error("Cannot setup \"{}\" capability for project: {}",
                GlobalCapability.STREAM_EVENTS, projectName, ex);
    }

}
