/*
 * Reads and writes TeamForge state held in a TeamForgeSharedState: the detected API version and
 * the services already ensured, each tagged with the id from ProcessIdProvider. A read accepts a
 * stored value only when its tag equals the current id, so values written under another id count
 * as absent. A write opens a TeamForgeSharedStateUpdate, reads the config through it, changes the
 * shared state, commits and closes the update; failures are logged and dropped, not thrown. NoOp
 * replaces every operation with one that stores and reports nothing.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.meta.TeamForgeSharedState;
import com.galroto.gerrit.meta.TeamForgeSharedStateConfig;
import com.galroto.gerrit.meta.TeamForgeSharedStateUpdate;
import com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer.Version;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SharedTeamForgeStatus {
  private final static Logger LOG = LoggerFactory.getLogger(SharedTeamForgeStatus.class);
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

  /**
   * Returns absent when no shared state is available or when the stored version was recorded under
   * an id other than the one idProvider now gives.
   */
  public Optional<Version> getVersion() {
    TeamForgeSharedState sharedState = sharedStateProvider.get();
    if (sharedState != null && sharedState.getVersionId().equals(idProvider.get())) {
      return Optional.of(sharedState.getVersion());
    }
    return Optional.absent();
  }

  /**
   * Gives up with an info log, without throwing, when the state or the update cannot be obtained,
   * so callers cannot tell whether the write happened.
   */
  public void setVersion(Version version) {
    TeamForgeSharedState sharedState = sharedStateProvider.get();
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
      // The config is read through the update before the version is set and is committed through
      // the same update afterwards. The finally block closes the update on success and on failure
      // alike.
      final TeamForgeSharedStateConfig sharedStateConfig = TeamForgeSharedStateConfig.read(update.get());
      sharedState.setVersion(idProvider.get(), version);
      sharedStateConfig.commit(update.get());
    } catch (IOException | ConfigInvalidException e) {
      LOG.info("Cannot read/write shared TeamForge version from refs/meta/teamforge of All-Projects", e);
    } finally {
      update.get().close();
    }
  }

  public boolean wasServiceAlreadyEnsured(String serviceName) {
    final TeamForgeSharedState state = sharedStateProvider.get();
    if (state == null) {
      return false;
    }
    // A service counts as ensured only if its stored id equals the current one. Absent state or an
    // unknown service name gives false.
    final Optional<String> serviceId = state.getServiceId(serviceName);
    return serviceId.isPresent() && serviceId.get().equals(idProvider.get());
  }

  public void setServiceEnsured(String serviceName) {
    TeamForgeSharedState sharedState = sharedStateProvider.get();
    if (sharedState == null) {
      LOG.info("Cannot read shared TeamForge state of service {} from refs/meta/teamforge of All-Projects. Write will not be performed.", serviceName);
      return;
    }
    Optional<TeamForgeSharedStateUpdate> update = sharedStateUpdate.create(sharedState);
    if (!update.isPresent()) {
      LOG.info("Cannot create shared TeamForge service {} update. Write will not be performed.", serviceName);
      return;
    }
    try {
      final TeamForgeSharedStateConfig config = TeamForgeSharedStateConfig.read(update.get());
      // Same read, change, commit and close sequence as setVersion, here recording the current id
      // against serviceName.
      sharedState.setServiceId(serviceName, idProvider.get());
      config.commit(update.get());
    } catch (IOException | ConfigInvalidException e) {
      LOG.info("Cannot read/write shared TeamForge service {} state from refs/meta/teamforge of All-Projects", serviceName, e);
    } finally {
      update.get().close();
    }
  }

  /**
   * Passes nulls to the parent constructor, so each public method must stay overridden here.
   * Falling through to a parent method would call get on a null provider.
   */
  @Singleton
  public static class NoOp extends SharedTeamForgeStatus {
    @Inject
    NoOp()   {
      super(null, null, null);
    }

    public Optional<Version> getVersion() {
      return Optional.absent();
    }

    public void setVersion(Version version) {
    }

    public boolean wasServiceAlreadyEnsured(String serviceName) {
      return false;
    }

    public void setServiceEnsured(String serviceName) {
    }
  }

}
