/*
 * Registers the AddProjectCommand and RemoveProjectCommand SSH commands for the plugin, but only
 * in SLAVE replication mode; in any other mode no command is bound.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.galroto.gerrit.replication.slave.ssh.AddProjectCommand;
import com.galroto.gerrit.replication.slave.ssh.RemoveProjectCommand;
import com.google.gerrit.sshd.PluginCommandModule;
import com.google.inject.Inject;

/**
 * Enables only when the Teamforge.replicationMode parameter is set to "slave".
 *
 */
public class ReplicationSlaveSshModule extends PluginCommandModule {

    private final ConfigurationModuleHelper configurationHelper;

    @Inject
    ReplicationSlaveSshModule(ConfigurationModuleHelper configurationHelper) {
        this.configurationHelper = configurationHelper;
    }

    @Override
    protected void configureCommands() {
        // Matches the guard in the core and HTTP slave modules, so these commands exist only
        // alongside the rest of the slave bindings.
        if (ReplicationMode.SLAVE != configurationHelper.getReplicationMode()) {
            return;
        }

        command(AddProjectCommand.class);
        command(RemoveProjectCommand.class);
    }
}
