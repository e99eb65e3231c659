/*
 * Holds the TeamForge state shared across the server: a TeamForge version with its id, and a map
 * from service name to service id. Guice obtains instances through the nested Provider. The
 * Provider creates a TeamForgeSharedStateUpdate on All-Projects and lets
 * TeamForgeSharedStateConfig fill the new object from refs/meta/teamforge.
 * TeamForgeSharedStateConfig also reads and fills the package-private serviceIds map directly.
 */
package com.galroto.gerrit.meta;

import com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.ProvidedBy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ProvidedBy(TeamForgeSharedState.Provider.class)
public class TeamForgeSharedState {
    public static class Provider implements com.google.inject.Provider<TeamForgeSharedState> {
        private final TeamForgeSharedStateUpdate.Server sharedStateUpdate;

        @Inject
        Provider(final TeamForgeSharedStateUpdate.Server sharedStateUpdate) {
            this.sharedStateUpdate = sharedStateUpdate;
        }

        @Override
        public TeamForgeSharedState get() {
            // Once the update exists, the finally block closes it on every path, including the
            // failure return. Either failure makes the provider return null instead of a partly
            // filled state.
            final TeamForgeSharedState state = new TeamForgeSharedState();

            final Optional<TeamForgeSharedStateUpdate> update = sharedStateUpdate.create(state);
            if (!update.isPresent())
                return null;

            try {
                TeamForgeSharedStateConfig.read(update.get());
            } catch (IOException | ConfigInvalidException e) {
                LOG.info("Cannot read shared TeamForge state from refs/meta/teamforge of All-Projects", e);
                return null;
            } finally {
                update.get().close();
            }

            return state;
        }
    }

    private static final Logger LOG = LoggerFactory
            .getLogger(TeamForgeSharedState.class);

    private TeamForgeVersionDiscoverer.Version version;
    /**
     * Starts empty, and setVersion turns a null id into an empty string, so getVersionId never
     * returns null.
     */
    private String versionId = "";

    final Map<String, String> serviceIds = new HashMap<>();

    private TeamForgeSharedState() {
    }

    public TeamForgeVersionDiscoverer.Version getVersion() {
        return version;
    }

    public void setVersion(String id, TeamForgeVersionDiscoverer.Version version) {
        this.version = version;
        this.versionId = Strings.nullToEmpty(id);
    }

    public String getVersionId() {
        return versionId;
    }

    public Optional<String> getServiceId(String name) {
        return Optional.fromNullable(serviceIds.get(name));
    }

    public void setServiceId(String serviceName, String serviceId) {
        serviceIds.put(serviceName, serviceId);
    }
}
