/*
 * Supplies TeamForge integration settings to Guice as singleton values, each read from Gerrit's
 * server configuration and bound under its own binding annotation. Most values come from the
 * "teamforge" section, through getTeamForgeConfigOption or through Config.getInt and getBoolean
 * with a fallback default. The password and shared secret are also passed through
 * SharedkeyAesEncrypter.decrypt. Because every provider is a singleton, each setting is read once
 * per injector, so an edited configuration only takes effect when a new injector is built.
 */
package com.galroto.gerrit.annotations;

import com.tornevan.crypto.SharedkeyAesEncrypter;
import com.google.common.base.Strings;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Singleton;

import org.eclipse.jgit.lib.Config;

public class ConfigurationModule extends AbstractModule {

  @Override
  protected void configure() {
  }

  @Provides
  @Singleton
  @TeamForgeUrl
  String getTeamFrogeUrl(@GerritServerConfig Config config) {

    // Yields null when teamforge.url is not set, since JGit's getString returns null for a missing
    // key.
    return getTeamForgeConfigOption(config, "url");
  }

  @Provides
  @Singleton
  @TeamForgeIntegrationUser
  String getTeamForgeIntertationUser(@GerritServerConfig Config config) {

    return getTeamForgeConfigOption(config, "username");
  }

  @Provides
  @Singleton
  @TeamForgeExternalSystemId
  String getTeamForgeExternalSystemId(@GerritServerConfig Config config) {
    return getTeamForgeConfigOption(config, "externalSystemId");
  }

  @Provides
  @Singleton
  @TeamForgeIntegrationPassword
  String getTeamForgeIntegrationPassword(@GerritServerConfig Config config) {
    // The raw configuration value goes to SharedkeyAesEncrypter.decrypt, and only the result of
    // that call is bound.
    return getTeamForgeSecureOption(config, "password");
  }

  @Provides
  @Singleton
  @TeamForgeSharedSecret
  String getTeamForgeSharedSecret(@GerritServerConfig Config config) {
    return getTeamForgeSecureOption(config, "scmSharedSecret");
  }

  @Provides
  @Singleton
  @FullSyncTimeOut
  int getFullSyncTimeout(@GerritServerConfig Config config) {
    // Falls back to 3600 when teamforge.refreshTimeout is absent; JGit's getInt throws
    // IllegalArgumentException for a value it cannot parse as an integer.
    return config.getInt("teamforge", "refreshTimeout", 3600);
  }
  
  @Provides
  @Singleton
  @MaximumRemoteCallRetry
  int getMaximumRetmoteCallRetry(@GerritServerConfig Config config) {
    return config.getInt("teamforge", "maxRemoteCallRetry", 3);
  }

  @Provides
  @Singleton
  @ParallelRemoteCallLimit
  int getParallerlRemoteCallLimit(@GerritServerConfig Config config) {
    return config.getInt("teamforge", "parallelRemoteCallLimit", 9);
  }

  @Provides
  @Singleton
  @CredentialCache
  boolean getCredentialCache(@GerritServerConfig Config config) {
    // Defaults to false, so the credential cache stays off unless teamforge.credentialsCache is
    // set to true.
    return config.getBoolean("teamforge", "credentialsCache",
        false);
  }

  @Provides
  @Singleton
  @CredentialCacheTimeOut
  int getCredentialCacheTimeOut(@GerritServerConfig Config config) {
    return config.getInt("teamforge", "credentialsCacheTimeOut",
        3600);
  }

  @Provides
  @Singleton
  @ReconnectInterval
  int getReconnectInterval(@GerritServerConfig Config config) {
    return config.getInt("teamforge", "reconnectInterval", 30);
  }

  /**
   * Returns a URI upon which the local HTTP daemon should accept
   * synchronization requests. Default is http://*:9081/.
   */
  @Provides
  @Singleton
  @SyncServerListenUri
  URI getSynServerListenUrl(@GerritServerConfig Config config) {
    // The null subsection makes the key be read directly under [teamforge].
    String listenUrl = config.getString("teamforge", null,
        "syncListenUrl");
    if (Strings.isNullOrEmpty(listenUrl)) {
      listenUrl = String.format("http://*:%d/", Integer.valueOf(9081));
    }
    try {
      return new URI(listenUrl);
    } catch (URISyntaxException e) {
      final String msg = String.format("Invalid teamforge.syncListenUrl: %s",
          listenUrl);
      // Wraps the syntax error together with the offending value, so a bad setting fails
      // provisioning with a readable message.
      throw new IllegalArgumentException(msg, e);
    }
  }

  /**
   * Returns the jumbo push threshold. Default is 30.
   */
  @Provides
  @Singleton
  @TeamForgeJumboPushThreshold
  Integer getJumboPushThreshold(@GerritServerConfig Config config) {
    return config.getInt("teamforge", "jumboPushThreshold", 30);
  }

  /**
   * Returns the maximum diff size. Default is 25000.
   */
  @Provides
  @Singleton
  @TeamForgeMaxDiffSize
  Integer getMaxDiffSize(@GerritServerConfig Config config) {
    return config.getInt("teamforge", "maxDiffSize", 25000);
  }

  /**
   * Returns the maximum number of files. Default is 250.
   */
  @Provides
  @Singleton
  @TeamForgeMaxFilesNumber
  Integer getMaxFilesNumber(@GerritServerConfig Config config) {
    return config.getInt("teamforge", "maxFilesNumber", 250);
  }

  @SuppressWarnings("unused")
  @Provides
  @Singleton
  @TeamForgeAllowPushIfConnectionIsDown
  Boolean getAllowPushIfTfIsDown(@GerritServerConfig Config config) {
      return config.getBoolean("teamforge", "allowPushIfTeamForgeConnectionIsDown", false);
  }

    @SuppressWarnings("unused")
    @Provides
    @Singleton
    @ForceHistoryProtection
    Boolean getForceHistoryProtection(@GerritServerConfig Config config) {
        // Read from the "gerrit" section rather than "teamforge", unlike the other options here.
        return config.getBoolean("gerrit", "forceHistoryProtection", false);
    }

    /**
     * Shared by all the string providers; the subsection is always null here.
     */
    private String getTeamForgeConfigOption(Config config, String optionName) {
    return config.getString("teamforge", null, optionName);
  }

  private String getTeamForgeSecureOption(Config config, String optionName) {
    final String cryped = getTeamForgeConfigOption(config, optionName);
    return new SharedkeyAesEncrypter().decrypt(cryped);
  }

}
