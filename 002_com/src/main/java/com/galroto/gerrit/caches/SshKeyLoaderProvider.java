/*
 * Supplies the SshKeyLoader implementation. It hands the TeamForge version provider, the web
 * environment and both loader classes to AbstractProviderProvider, which chooses between them.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.providers.AbstractProviderProvider;
import com.galroto.gerrit.providers.TeamForgeVersionProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class SshKeyLoaderProvider extends AbstractProviderProvider<SshKeyLoader> {
  @Inject
  SshKeyLoaderProvider(TeamForgeVersionProvider versionProvider, WebEnv env) {
    super(versionProvider, env, SshKeyLoader62.class, SshKeyLoader70.class);
  }
}
