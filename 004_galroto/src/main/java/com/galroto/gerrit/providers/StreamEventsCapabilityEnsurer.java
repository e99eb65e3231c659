/*
 * Grants the stream-events global capability to the system Registered Users group, but only when
 * the injected flag is true. The class fills in the hooks of its base ensurer: the group to grant,
 * an access section that carries the rule, the commit message and error logging. ensure() is the
 * gate, and it hands over to the inherited ensure step only when the flag is set.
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
 * Grants the event streaming capability to "Registered Users" group when
 * enabled by {@link TeamForgeEnsureStreamEventsForRegisteredUsers}.
 */
public class StreamEventsCapabilityEnsurer extends AbstractAllProjectsEnsurer {
  private static final Logger LOG = LoggerFactory.getLogger(StreamEventsCapabilityEnsurer.class);
  private final boolean ensure;

  @Inject
  StreamEventsCapabilityEnsurer(AllProjectsNameProvider allProjectsNameProvider,
                                ProjectConfigurationChanger.Factory configChangerFactory,
                                @GerritPersonIdent PersonIdent serverIdent,
                                @TeamForgeEnsureStreamEventsForRegisteredUsers boolean ensure) {
    super(allProjectsNameProvider, configChangerFactory, serverIdent);
    this.ensure = ensure;
  }

  @Override
  public void ensure() {
    // With the flag false, no configuration is read or changed and nothing is committed.
    if (ensure) {
      super.ensure();
    }
  }

  @Override
  protected GroupReference createGroupReference() {
    // The UUID is the fixed system-group identifier, and "Registered Users" is only the display
    // name carried by this reference and used in the commit message.
    return new GroupReference(SystemGroupBackend.REGISTERED_USERS, "Registered Users");
  }

  @Override
  protected AccessSection createAccessSection(final ProjectConfig config, GroupReference group) {
    AccessSection globalCaps = new AccessSection(AccessSection.GLOBAL_CAPABILITIES);
    // A freshly built section has no permissions, so passing true lets getPermission create the
    // stream-events permission rather than return null.
    Permission stream = globalCaps.getPermission(GlobalCapability.STREAM_EVENTS, true);
    // The rule is bound to the group reference that the config resolves, so it points at a group
    // entry the project config knows, not at the bare reference passed in.
    PermissionRule rule = new PermissionRule(config.resolve(group));
    stream.add(rule);
    return globalCaps;
  }

  @Override
  protected String formatCommitMessage(GroupReference group) {
    return String.format("\"%s\" capability granted to \"%s\"%n", GlobalCapability.STREAM_EVENTS, group.getName());
  }

  @Override
  protected void logEnsureError(String projectName, GroupReference group, Exception e) {
    // The exception is given after the two placeholder arguments, so SLF4J logs its stack trace
    // instead of formatting it into the message.
    LOG.error("Cannot setup \"{}\" capability for project: {}", GlobalCapability.STREAM_EVENTS, projectName, e);
  }
}
