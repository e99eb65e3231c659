/*
 * Picks a version-specific implementation of T on each get call. The constructors bind one class
 * per TeamForge version into a VersionSpecific callback, and TeamForgeVersionProvider.runOnVersion
 * chooses which callback method runs. The chosen class is then built through the web injector held
 * by WebEnv.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Provider;

public abstract class AbstractProviderProvider<T> implements Provider<T> {
  private final TeamForgeVersionProvider.VersionSpecific<T> versionSpecific;
  private final TeamForgeVersionProvider versionProvider;

  protected AbstractProviderProvider(TeamForgeVersionProvider versionProvider,
                                     final WebEnv env, final Class<? extends T> tf62Provider,
                                     final Class<? extends T> tf70Provider) {
    // With two classes, the 7.0 class also serves the 8.0 and next-version slots.
    this(versionProvider, env, tf62Provider, tf70Provider, tf70Provider, tf70Provider);
  }

  protected AbstractProviderProvider(TeamForgeVersionProvider versionProvider,
                                     final WebEnv env, final Class<? extends T> tf62Provider,
                                     final Class<? extends T> tf70Provider,
                                     final Class<? extends T> tf80Provider) {
    // With three classes, the 8.0 class also serves the next-version slot.
    this(versionProvider, env, tf62Provider, tf70Provider, tf80Provider, tf80Provider);
  }

  protected AbstractProviderProvider(TeamForgeVersionProvider versionProvider,
                                     final WebEnv env, final Class<? extends T> tf62Provider,
                                     final Class<? extends T> tf70Provider,
                                     final Class<? extends T> tf80Provider,
                                     final Class<? extends T> tf81Provider) {
    this.versionProvider = versionProvider;
    // env.webInjector is read inside each callback rather than at construction, so the injector
    // present at get time builds the instance.
    versionSpecific = new TeamForgeVersionProvider.VersionSpecific<T>() {
      @Override
      public T runOn62Version() {
        return env.webInjector.getInstance(tf62Provider);
      }

      @Override
      public T runOn70Version() {
        return env.webInjector.getInstance(tf70Provider);
      }

      @Override
      public T runOn80Version() {
        return env.webInjector.getInstance(tf80Provider);
      }

      @Override
      public T runOnNextVersion() {
        return env.webInjector.getInstance(tf81Provider);
      }
    };
  }

  @Override
  public T get() {
    return versionProvider.runOnVersion(versionSpecific);
  }
}
