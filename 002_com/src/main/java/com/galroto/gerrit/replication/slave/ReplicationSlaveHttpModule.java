/*
 * Registers the slave web UI script teamforge-slave.js as a Gerrit JavaScript plugin, but only
 * when the configured replication mode is SLAVE; in any other mode this servlet module binds
 * nothing.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.ReplicationMode;
import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.webui.JavaScriptPlugin;
import com.google.gerrit.extensions.webui.WebUiPlugin;
import com.google.inject.Inject;
import com.google.inject.servlet.ServletModule;

public class ReplicationSlaveHttpModule extends ServletModule {

    private final ConfigurationModuleHelper configurationHelper;

    @Inject
    ReplicationSlaveHttpModule(ConfigurationModuleHelper configurationHelper) {
        this.configurationHelper = configurationHelper;
    }

    @Override
    protected void configureServlets() {
        // The same mode guard as the core and SSH slave modules, so UI, SSH commands and core
        // bindings are switched on together.
        if (ReplicationMode.SLAVE != configurationHelper.getReplicationMode()) {
            return;
        }

        DynamicSet.bind(binder(), WebUiPlugin.class).toInstance(new JavaScriptPlugin("teamforge-slave.js"));
    }
}
