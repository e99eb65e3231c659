/*
 * Provides the singleton listen URI of the repository browser from the
 * repository-browser.listenUrl setting in the Gerrit server config, and binds nothing else.
 */
package com.galroto.gerrit.repository.browser;

import com.galroto.gerrit.repository.browser.annotations.RepositoryBrowserListenUri;
import com.google.common.base.Strings;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Singleton;

import org.eclipse.jgit.lib.Config;

@Singleton
public class RepositoryBrowserConfigurationModule extends AbstractModule {
    public static final String REPOSITORY_BROWSER_SECTION = "repository-browser";
    public static final String LISTEN_URL = "listenUrl";
    public static final int DEFAULT_PORT = 9082;

    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    @RepositoryBrowserListenUri
    URI getRepositoryBrowserListenUri(@GerritServerConfig Config config) {
        String listenUrl = config.getString(REPOSITORY_BROWSER_SECTION, null,
                LISTEN_URL);
        if (Strings.isNullOrEmpty(listenUrl)) {
            listenUrl = String.format("http://*:%d/", DEFAULT_PORT);
        }
        try {
            return new URI(listenUrl);
        } catch (URISyntaxException e) {
            final String msg = String.format("Invalid repository-browser.listenUrl: %s", listenUrl);
            throw new IllegalArgumentException(msg, e);
        }
    }
}
