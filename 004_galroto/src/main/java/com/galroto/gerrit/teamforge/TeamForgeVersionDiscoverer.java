/*
 * Determines which TeamForge API generation the server talks to, first from the shared status and
 * otherwise by probing the remote services. Probing builds a standalone Guice injector with
 * database, cache, repository, configuration and remote bindings. Asking that injector for a
 * DiscoveryPerformer runs the probes inside its constructor. The result is written back through
 * the shared status, so later calls under the same id skip the injector. A second, smaller
 * injector exists only to look up the DataSourceType named by the server config.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.annotations.ConfigurationModule;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.gerrit.extensions.registration.DynamicMap;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.metrics.DisabledMetricMaker;
import com.google.gerrit.metrics.MetricMaker;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.account.AccountCacheImpl;
import com.google.gerrit.server.account.GroupCacheImpl;
import com.google.gerrit.server.cache.h2.DefaultCacheFactory;
import com.google.gerrit.server.config.AllUsersName;
import com.google.gerrit.server.config.AllUsersNameProvider;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.config.GerritServerConfigModule;
import com.google.gerrit.server.config.SitePath;
import com.google.gerrit.server.git.LocalDiskRepositoryManager;
import com.google.gerrit.server.notedb.ConfigNotesMigration;
import com.google.gerrit.server.schema.DataSourceModule;
import com.google.gerrit.server.schema.DataSourceProvider;
import com.google.gerrit.server.schema.DataSourceType;
import com.google.gerrit.server.schema.DatabaseModule;
import com.google.gerrit.server.securestore.SecureStore;
import com.google.gerrit.server.securestore.SecureStoreClassName;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.google.inject.util.Providers;

import java.nio.file.Path;
import java.util.LinkedList;

import javax.sql.DataSource;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.PersonIdent;

@Singleton
public class TeamForgeVersionDiscoverer {
  /**
   * These are the messages of the RuntimeExceptions thrown when the connectivity check fails or
   * when no version probe gives an answer.
   */
  public final static String TF_API_VERSION_CANT_BE_DETERMINED = "TF API version can't be determined";
  public final static String TF_API_VERSION_CALL_FAILED = "TF API version call failed";

  /**
   * Each generation's numeric code equals the number in its name; for example, VERSION_81 has code
   * 81.
   */
  public enum Version {
    VERSION_62(62), VERSION_70(70), VERSION_80(80), VERSION_81(81);

    public final int code;

    Version(int code) {
      this.code = code;
    }
  }

  private final Config config;
  private final Path sitePath;
  private final SecureStore secureStore;
  private final ConfigurationModule configModule;
  private final Provider<PersonIdent> serverIdent;
  private final SharedTeamForgeStatus sharedStatus;

  @Inject
  TeamForgeVersionDiscoverer(SecureStore secureStore, ConfigurationModule configModule,
      SharedTeamForgeStatus sharedStatus, @SitePath Path sitePath, @GerritServerConfig Config config,
      @GerritPersonIdent Provider<PersonIdent> serverIdent) {
    this.config = config;
    this.sitePath = sitePath;
    this.serverIdent = serverIdent;
    this.configModule = configModule;
    this.sharedStatus = sharedStatus;
    this.secureStore = secureStore;
  }

  /**
   * Returns the saved version when one exists for the current id. Otherwise a fresh injector is
   * built on every call, so calls made before a save succeeds repeat the whole probe.
   */
  public Version get() {
    Optional<Version> savedVersion = sharedStatus.getVersion();
    if (savedVersion.isPresent()) {
      return savedVersion.get();
    }
    LinkedList<Module> modules = new LinkedList<>();
    Module additionalConfigurationModule = new AbstractModule() {
      @Override
      protected void configure() {
        install(new DatabaseModule());
        install(GroupCacheImpl.module());
        install(AccountCacheImpl.module());
        install(new DefaultCacheFactory.Module());
        install(new ConfigNotesMigration.Module());
        install(new LocalDiskRepositoryManager.Module());
        bind(MetricMaker.class).to(DisabledMetricMaker.class);
        bind(Path.class).annotatedWith(SitePath.class).toInstance(sitePath);
        bind(Config.class).annotatedWith(GerritServerConfig.class).toInstance(config);
        bind(PersonIdent.class).annotatedWith(GerritPersonIdent.class).toProvider(serverIdent);
        bind(SecureStore.class).toInstance(secureStore);
        bind(AllUsersName.class).toProvider(AllUsersNameProvider.class);
        bind(DataSourceProvider.Context.class).toInstance(DataSourceProvider.Context.MULTI_USER);
        bind(DataSource.class)
            .annotatedWith(Names.named("ReviewDb"))
            .toProvider(DataSourceProvider.class)
            .in(Scopes.SINGLETON);
        // When serverIdent gives no PersonIdent, the injector's own SharedTeamForgeStatus is bound
        // to NoOp, so nothing built inside it reads or writes shared state.
        if (serverIdent.get() == null) {
          bind(SharedTeamForgeStatus.class).to(SharedTeamForgeStatus.NoOp.class);
        }
        DynamicMap.mapOf(binder(), new TypeLiteral<Cache<?, ?>>() {});
        DynamicSet.setOf(binder(), GitReferenceUpdatedListener.class);
        // The data source type is resolved while this module configures, which builds the second
        // injector.
        bind(DataSourceType.class).toInstance(getTypeFromConfiguration());
      }
    };
    modules.add(additionalConfigurationModule);
    modules.add(configModule);
    modules.add(new RemoteModule());

    // Creating the injector or getting DiscoveryPerformer can throw. A RuntimeException from
    // discoverVersion reaches the caller wrapped by Guice, and no version is saved.
    Injector configurator = Guice.createInjector(modules);
    DiscoveryPerformer performed = configurator.getInstance(DiscoveryPerformer.class);

    // The save goes to the outer sharedStatus, not to the one bound inside configurator. Its
    // failures are only logged, and the probed version is returned either way.
    sharedStatus.setVersion(performed.version);
    return performed.version;
  }

  private DataSourceType getTypeFromConfiguration() {
    // A null or empty database.type falls back to postgresql. The name is lowercased before
    // lookup, so 'PostgreSQL' resolves to the same key as the default.
    String dbType = config.getString("database", null, "type");
    if (Strings.isNullOrEmpty(dbType)) {
      dbType = "postgresql";
    }
    Module dataSourceConfigModule = new AbstractModule() {
      @Override
      protected void configure() {
        bind(Path.class).annotatedWith(SitePath.class).toInstance(sitePath);
        // The secure store class name is computed from sitePath as this module configures.
        bind(String.class).annotatedWith(SecureStoreClassName.class)
            .toProvider(Providers.of(GerritServerConfigModule.getSecureStoreClassName(sitePath)));
        bind(Config.class).annotatedWith(GerritServerConfig.class).toInstance(config);
      }
    };
    Injector injectorDS = Guice.createInjector(new DataSourceModule(), dataSourceConfigModule);
    // Looks up the DataSourceType bound under the lowercased type name. A name with no such
    // binding makes getInstance fail.
    DataSourceType dst = injectorDS.getInstance(Key.get(DataSourceType.class, Names.named(dbType.toLowerCase())));
    return dst;
  }

  /**
   * Does all its work in the constructor, so getting an instance from the injector performs
   * discovery. Only the resulting version is kept.
   */
  private static class DiscoveryPerformer {
    private final Version version;

    @Inject
    DiscoveryPerformer(UserSoap userSoap, PrivateApi api, ScmSoap scmSoap,
        @TeamForgeIntegrationUser String intUser) {
      version = discoverVersion(userSoap, api, scmSoap, intUser);
    }

    /**
     * Checks run from the newest generation to the oldest and return at the first true answer:
     * extended replication means 81, and the site-wide extended API means 80. For those two an
     * absent answer counts as false. For the user-extended check, true gives 70, false gives 62,
     * and absent throws, since the version cannot be determined.
     */
    private Version discoverVersion(UserSoap userSoap, PrivateApi api, ScmSoap scmSoap, String intUser) {
      // Check if we can connect to TeamForge
      if (!userSoap.getApiVersion().payload().isPresent()) {
        throw new RuntimeException(TF_API_VERSION_CALL_FAILED);
      }
      Optional<Boolean> extendedReplicationApi = scmSoap.isReplicationExtendedApiAvailable();
      if (extendedReplicationApi.or(Boolean.FALSE)) {
        return Version.VERSION_81;
      }
      Optional<Boolean> siteWideExtendedApi = api.isSiteWideExtendedApiAvailable(intUser);
      if (siteWideExtendedApi.or(Boolean.FALSE)) {
        return Version.VERSION_80;
      }
      Optional<Boolean> optional = api.isUserExtendedApiAvailable(intUser);
      if (optional.isPresent()) {
        if (optional.get()) {
          return Version.VERSION_70;
        } else {
          return Version.VERSION_62;
        }
      } else {
        throw new RuntimeException(TF_API_VERSION_CANT_BE_DETERMINED);
      }
    }
  }
}
