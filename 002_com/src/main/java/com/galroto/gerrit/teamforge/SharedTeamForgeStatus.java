/*
 * Reads and writes plugin-wide state through a TeamForgeSharedState that is stamped with the
 * current process id. A stored version or service marker counts only when its id equals
 * idProvider.get(), so values written under a different process id are ignored by the getters.
 * Each write opens a TeamForgeSharedStateUpdate, reads the config from it, changes the shared
 * state object, commits, and closes the update in every case. Any failure is logged at info level
 * and swallowed, so callers cannot tell whether a write happened. NoOp replaces all four
 * operations with inert versions.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.meta.TeamForgeSharedState;
import com.galroto.gerrit.meta.TeamForgeSharedStateConfig;
import com.galroto.gerrit.meta.TeamForgeSharedStateUpdate;
import com.google.common.base.Optional;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to the shared state of plugin, stored in the refs/meta/teamforge
 * of All-Projects.
 *
 * write values include:
 * - TeamForge version,
 * - tag for connection ensurer (to not ensure connection multiple times within one Gerrit session).
 */
@Singleton
public class SharedTeamForgeStatus {

    private static final Logger LOG = LoggerFactory.getLogger(SharedTeamForgeStatus.class);
    /**
     * Supplies the id that stamps every value written and that every read is compared against.
     */
    private final ProcessIdProvider idProvider;
    private final Provider<TeamForgeSharedState> sharedStateProvider;
    private final TeamForgeSharedStateUpdate.Server sharedStateUpdate;

    @Inject
    SharedTeamForgeStatus(ProcessIdProvider idProvider,
                          Provider<TeamForgeSharedState> sharedStateProvider,
                          TeamForgeSharedStateUpdate.Server sharedStateUpdate) {
        this.idProvider = idProvider;
        this.sharedStateProvider = sharedStateProvider;
        this.sharedStateUpdate = sharedStateUpdate;
    }

    public Optional<TeamForgeVersionDiscoverer.Version> getVersion() {
        TeamForgeSharedState sharedState = sharedStateProvider.get();
        // Example: if the stored version id is A while this process id is B, the result is absent
        // even though a version is stored.
        if (sharedState != null && sharedState.getVersionId().equals(idProvider.get())) {
            return Optional.of(sharedState.getVersion());
        }
        return Optional.absent();
    }

    public void setVersion(TeamForgeVersionDiscoverer.Version version) {
        final TeamForgeSharedState sharedState = sharedStateProvider.get();
        // A null provider result means the state could not be read, so the method returns without
        // writing and gives callers no signal.
        if (sharedState == null) {
            LOG.info("Cannot read shared TeamForge version from refs/meta/teamforge of All-Projects. Write will not be performed.");
            return;
        }
        Optional<TeamForgeSharedStateUpdate> update = sharedStateUpdate.create(sharedState);
        if (!update.isPresent()) {
            LOG.info("Cannot create shared TeamForge version update. Write will not be performed.");
            return;
        }
        try {
            // The config is read from the update before the in-memory state changes, and it is
            // then committed through that same update.
            TeamForgeSharedStateConfig sharedStateConfig = TeamForgeSharedStateConfig.read(update.get());
            sharedState.setVersion(idProvider.get(), version);
            sharedStateConfig.commit(update.get());
        } catch (IOException | ConfigInvalidException e) {
            LOG.info("Cannot read/write shared TeamForge version from refs/meta/teamforge of All-Projects", e);
        } finally {
            // Runs after both a successful commit and a logged failure, so every path past the
            // isPresent check closes the update once.
            update.get().close();
        }
    }

    public boolean wasServiceAlreadyEnsured(String name) {
        TeamForgeSharedState state = sharedStateProvider.get();
        if (state == null) {
            return false;
        }
        Optional<String> serviceId = state.getServiceId(name);
        // Example: ensure() passes ScmAppEnsurer, and the result is true only if that name has a
        // stored id equal to this process's id; an id from another process gives false.
        return serviceId.isPresent() && serviceId.get().equals(idProvider.get());
    }

    public void setServiceEnsured(String name) {
        final TeamForgeSharedState sharedState = sharedStateProvider.get();
        if (sharedState == null) {
            LOG.info("Cannot read shared TeamForge state of service {} from refs/meta/teamforge of All-Projects. " +
                    "Write will not be performed.", name);
            return;
        }
        Optional<TeamForgeSharedStateUpdate> update = sharedStateUpdate.create(sharedState);
        if (!update.isPresent()) {
            LOG.info("Cannot create shared TeamForge service {} update. Write will not be performed.", name);
            return;
        }
        try {
            TeamForgeSharedStateConfig sharedStateConfig = TeamForgeSharedStateConfig.read(update.get());
            // Stamps the service name with the current process id, which is the value
            // wasServiceAlreadyEnsured compares later.
            sharedState.setServiceId(name, idProvider.get());
            sharedStateConfig.commit(update.get());
        } catch (IOException | ConfigInvalidException e) {
            LOG.info("Cannot read/write shared TeamForge service {} state from refs/meta/teamforge of All-Projects", name, e);
        } finally {
            update.get().close();
        }
    }

    @Singleton
    public static class NoOp extends SharedTeamForgeStatus {

        @Inject
        NoOp() {
            super(null, null, null);
        }

        @Override
        public Optional<TeamForgeVersionDiscoverer.Version> getVersion() {
            return Optional.absent();
        }

        @Override
        public void setVersion(TeamForgeVersionDiscoverer.Version version) {
            // do nothing
        }

        @Override
        public boolean wasServiceAlreadyEnsured(String name) {
            // Always false, so ensure() never takes its early return under this binding.
            return false;
        }

        @Override
        public void setServiceEnsured(String name) {
            // do nothing
        }
    }
}
