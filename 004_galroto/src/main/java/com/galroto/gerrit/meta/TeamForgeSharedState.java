/*
 * Holds shared TeamForge state: the detected version with its id, and a map from service names to
 * service ids. Instances come only from the Guice Provider, because the constructor is private.
 * The provider creates an empty state and opens an update bound to it. It reads the stored config
 * through that update to fill the state, closes the update, and returns the filled state. It
 * returns null if no update can be created or the read fails.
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

/**
 * TeamForge state shared through refs/meta/teamforge of All-Projects.
 */
@ProvidedBy(TeamForgeSharedState.Provider.class)
public class TeamForgeSharedState {
  private static final Logger LOG = LoggerFactory.getLogger(TeamForgeSharedState.class);

  private TeamForgeVersionDiscoverer.Version version;
  /**
   * Starts as "" and setVersion turns null into "", so getVersionId never returns null.
   */
  private String versionId = "";

  /**
   * Package-private, so code in the same package can reach the map directly. setServiceId
   * overwrites any earlier id for the same name.
   */
  final Map<String, String> serviceIds = new HashMap<String, String>();

  private TeamForgeSharedState() {
  }

  public TeamForgeVersionDiscoverer.Version getVersion() {
    return version;
  }

  public void setVersion(final String id, final TeamForgeVersionDiscoverer.Version version) {
    this.version = version;
    this.versionId = Strings.nullToEmpty(id);
  }

  public String getVersionId() {
    return versionId;
  }

  /**
   * Absent when the name is unknown or maps to null.
   */
  public Optional<String> getServiceId(final String name) {
    return Optional.fromNullable(serviceIds.get(name));
  }

  public void setServiceId(final String serviceName, final String serviceId) {
    serviceIds.put(serviceName, serviceId);
  }

  public static class Provider implements com.google.inject.Provider<TeamForgeSharedState> {
    private final TeamForgeSharedStateUpdate.Server sharedStateUpdate;

    @Inject
    Provider(TeamForgeSharedStateUpdate.Server sharedStateUpdate) {
      this.sharedStateUpdate = sharedStateUpdate;
    }

    @Override
    public TeamForgeSharedState get() {
      // The empty state is handed to create before the read, and reading through the update fills
      // this same object.
      TeamForgeSharedState state = new TeamForgeSharedState();

      Optional<TeamForgeSharedStateUpdate> update = sharedStateUpdate.create(state);
      if (!update.isPresent()) {
        // With no update available, the provider yields null rather than an empty state.
        return null;
      }

      try {
        TeamForgeSharedStateConfig.read(update.get());
      } catch (IOException | ConfigInvalidException e) {
        LOG.info("Cannot read shared TeamForge state from refs/meta/teamforge of All-Projects", e);
        return null;
      } finally {
        // Runs on success and on a read failure alike, so the update is closed before either
        // return.
        update.get().close();
      }

      return state;
    }
  }
}
