/*
 * Works out which TeamForge API level the server offers and caches the answer in the shared status
 * object. get() returns the cached version when there is one. On a miss it builds a standalone
 * Guice injector from three modules: one local module that re-binds the site path, server config,
 * server identity, secure store and a local disk repository manager, then the configuration
 * module, then RemoteModule. It asks that injector for a DiscoveryPerformer, whose constructor
 * runs the remote probes from newest to oldest feature. The result is written back to the shared
 * status, so later calls skip the injector and the remote calls.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.annotations.ConfigurationModule;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.google.common.base.Optional;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.config.SitePath;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.LocalDiskRepositoryManager;
import com.google.gerrit.server.securestore.SecureStore;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.nio.file.Path;
import java.util.LinkedList;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.PersonIdent;

@Singleton
public class TeamForgeVersionDiscoverer {
  private final Config config;
  private final Path sitePath;
  private final SecureStore secureStore;
  private final ConfigurationModule configModule;
  private final Provider<PersonIdent> serverIdent;
  private final SharedTeamForgeStatus sharedStatus;

  /**
   * Message of the exception thrown when the API version call answers but the user extended API
   * check gives no answer.
   */
  public static final String TF_API_VERSION_CANT_BE_DETERMINED =
      "TF API version can't be determined";
  /**
   * Message of the exception thrown when the API version call itself gives no payload.
   */
  public static final String TF_API_VERSION_CALL_FAILED =
      "TF API version call failed";

  @Inject
  TeamForgeVersionDiscoverer(SecureStore secureStore,
      ConfigurationModule configModule,
      SharedTeamForgeStatus sharedStatus,
      @SitePath Path sitePath,
      @GerritServerConfig Config config,
      @GerritPersonIdent Provider<PersonIdent> serverIdent) {
    this.config = config;
    this.sitePath = sitePath;
    this.serverIdent = serverIdent;
    this.configModule = configModule;
    this.sharedStatus = sharedStatus;
    this.secureStore = secureStore;
  }

  /**
   * Codes rise with each release, so callers can compare them numerically; for example VERSION_81
   * has code 81, which passes a check of code >= 80.
   */
  public enum Version {
    VERSION_62(62),
    VERSION_70(70),
    VERSION_80(80),
    VERSION_81(81);
    public final int code;

    Version(int code) {
      this.code = code;
    }
  }

  /**
   * Version detection - version is fetched from TeamForge if it's not
   * loaded yet, otherwise reuses already cached value .
   *
   * @return properly discovered TeamForge version
   */
  public Version get() {
    // When another component has already stored a version in the shared status, no injector is
    // built and no remote call is made.
    Optional<Version> savedVersion = sharedStatus.getVersion();
    if (savedVersion.isPresent()) {
      return savedVersion.get();
    }

    LinkedList<Module> modules = new LinkedList<>();

    // Guice.createInjector builds a standalone injector, not a child one, so every server binding
    // the remote classes need must be supplied here.
    Module additionalConfigurationModule = new AbstractModule() {
      @Override
      protected void configure() {
        install(new LocalDiskRepositoryManager.Module());
        // Binds the DISABLED instance, so this injector does not dispatch reference-update events.
        bind(GitReferenceUpdated.class).toInstance(GitReferenceUpdated.DISABLED);
        bind(Path.class).annotatedWith(SitePath.class).toInstance(sitePath);
        bind(Config.class).annotatedWith(GerritServerConfig.class)
            .toInstance(config);
        bind(PersonIdent.class).annotatedWith(GerritPersonIdent.class)
            .toProvider(serverIdent);
        bind(SecureStore.class).toInstance(secureStore);
        // The identity provider is called while the module is configured, during injector
        // creation. When it yields null, the new injector gets the NoOp status instead of the real
        // one.
        if (serverIdent.get() == null) {
          // PersonIdent not set
          bind(SharedTeamForgeStatus.class).to(SharedTeamForgeStatus.NoOp.class);
        }
        // Registers an empty multibinding, so anything in this injector that injects the listener
        // set receives an empty set rather than failing.
        DynamicSet.setOf(binder(), GitReferenceUpdatedListener.class);
      }
    };

    modules.add(additionalConfigurationModule);
    modules.add(configModule);
    modules.add(new com.galroto.gerrit.teamforge.RemoteModule());

    // A fresh injector is built on every cache miss, so the remote module's bindings are not
    // shared with the server injector.
    Injector configurator = Guice.createInjector(modules);

    // Asking for the instance runs the probes in its constructor. Guice wraps any RuntimeException
    // from discoverVersion in a ProvisionException, which propagates out of get() without caching
    // anything.
    DiscoveryPerformer performed =
        configurator.getInstance(DiscoveryPerformer.class);

    // The version is stored in this object's own shared status, not in the NoOp binding that the
    // new injector may hold.
    sharedStatus.setVersion(performed.version);
    return performed.version;
  }

  private static class DiscoveryPerformer {
    private final Version version;

    @Inject
    DiscoveryPerformer(UserSoap userSoap, PrivateApi api, ScmSoap scmSoap,
        @TeamForgeIntegrationUser String intUser) {
      version = discoverVersion(userSoap, api, scmSoap, intUser);
    }

    /**
     * Determines TeamForge version by doing several checks:
     * - version of GalroTo SOAP
     * - extended replication API availability
     * - site-wide extended API availability for integration user
     * - extended user API availability for integration user
     *
     * @param userSoap soap for calling getApiVersion
     * @param api      for checking extended API availability
     * @param intUser  integration user name
     * @param scmSoap  for calling extended replication api availability
     * @return returns Version
     * @throws RuntimeException If the API version call or the user extended
     *                          API check gives no answer
     */
    private Version discoverVersion(UserSoap userSoap, PrivateApi api,
        ScmSoap scmSoap, String intUser) {
      // For example, if the version payload is present, the replication check answers false and
      // the site-wide check gives no answer, the code falls through to the user extended API
      // check.
      if (userSoap.getApiVersion().payload().isPresent()) {
        final Optional<Boolean> extendedReplicationApi =
            scmSoap.isReplicationExtendedApiAvailable();
        // A missing answer counts as false, so the code falls through to the next, older feature
        // check.
        if (extendedReplicationApi.or(false)) {
          return Version.VERSION_81;
        }
        final Optional<Boolean>
            siteWideExtendedApi = api.isSiteWideExtendedApiAvailable(intUser);
        if (siteWideExtendedApi.or(false)) {
          return Version.VERSION_80;
        }
        final Optional<Boolean> userExtendedApi =
            api.isUserExtendedApiAvailable(intUser);

        // Only this last check must answer: true means VERSION_70, false means VERSION_62, and no
        // answer means the version cannot be determined.
        if (userExtendedApi.isPresent()) {
          if (userExtendedApi.get()) {
            return Version.VERSION_70;
          } else {
            return Version.VERSION_62;
          }
        } else {
          throw new RuntimeException(TF_API_VERSION_CANT_BE_DETERMINED);
        }
      } else {
        throw new RuntimeException(TF_API_VERSION_CALL_FAILED);
      }
    }
  }
}
