/*
 * Runs the replica's startup steps when the Gerrit lifecycle starts, in a fixed order. First
 * internal group references are restored, then the integration user ensurer runs, then replication
 * permissions are ensured. After that the replication user is ensured, and finally registration is
 * scheduled. If the replication user step fails, GerritKiller receives a message with the failing
 * Status name. stop does nothing.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.GerritKiller;
import com.galroto.gerrit.providers.IntegrationUserEnsurer;
import com.galroto.gerrit.providers.ReplicationPermissionsEnsurer;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.inject.Inject;

class SlaveLifecycleListener implements LifecycleListener {
    private final GerritKiller gerritKiller;
    private final ReplicaRegistrator registrator;
    private final InternalGroupRestorer internalGroupRestorer;
    private final IntegrationUserEnsurer integrationUserEnsurer;
    private final ReplicationUserEnsurer replicationUserEnsurer;
    private final ReplicationPermissionsEnsurer replicationPermissionEnsurer;

    @Inject
    SlaveLifecycleListener(
            final GerritKiller gerritKiller,
            final ReplicaRegistrator registrator,
            final InternalGroupRestorer internalGroupRestorer,
            final IntegrationUserEnsurer integrationUserEnsurer,
            final ReplicationUserEnsurer replicationUserEnsurer,
            final ReplicationPermissionsEnsurer replicationPermissionEnsurer) {
        this.registrator = registrator;
        this.gerritKiller = gerritKiller;
        this.internalGroupRestorer = internalGroupRestorer;
        this.integrationUserEnsurer = integrationUserEnsurer;
        this.replicationUserEnsurer = replicationUserEnsurer;
        this.replicationPermissionEnsurer = replicationPermissionEnsurer;
    }

    @Override
    public void start() {
        // restore internal group references
        this.internalGroupRestorer.restoreAllProjects();
        this.integrationUserEnsurer.run();
        this.replicationPermissionEnsurer.ensure();

        ensureReplicaUser();

        // Registration is the last step, after the integration user, the permissions and the
        // replication user have been handled above.
        this.registrator.delayledRegister();
    }

    @Override
    public void stop() {
        // no need to stop
    }

    /**
     * Only SUCCESS passes. For example, a missing key yields the message "Ensuring replication
     * user failed: NO_PUBLIC_KEY".
     */
    private void ensureReplicaUser() {
        ReplicationUserEnsurer.Status status = this.replicationUserEnsurer.ensure();
        if (ReplicationUserEnsurer.Status.SUCCESS != status) {
            this.gerritKiller.execute(
                    String.format("Ensuring replication user failed: %s",
                    status.name()));
        }
    }
}
