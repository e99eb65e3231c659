/*
 * Supplies a fresh GET request for the URL given at creation, set to follow redirects; the nested
 * Factory lets Guice's assisted injection build one creator per URL.
 */
package com.galroto.gerrit.repository.browser;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

/**
 * Creates {@link HttpRequest} dynamically for given URL.
 */
public class GerritRequestCreator implements Provider<HttpRequest> {
    private final String url;

    @Inject
    GerritRequestCreator(@Assisted String url) {
        this.url = url;
    }

    @Override
    public HttpRequest get() {
        HttpRequest request = HttpRequest.get(url);
        return request.followRedirects(true);
    }

    public interface Factory {
        GerritRequestCreator create(String url);
    }
}
