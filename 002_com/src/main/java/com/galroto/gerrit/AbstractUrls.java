/*
 * Holds a base URI for subclasses and resolves relative paths against it; an unresolvable path
 * becomes a RuntimeException naming the path and base.
 */
package com.galroto.gerrit;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public abstract class AbstractUrls {

    private final URI baseUri;

    protected AbstractUrls(URI baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * @return the base uri as a string
     */
    public final String root() {
        return baseUri.toString();
    }

    protected String buildUrlTo(String url) {
        try {
            return new URL(baseUri.toURL(), url).toString();
        } catch (MalformedURLException e) {
            String msg = String.format(
                "Cannot create url to '%s' on host '%s' gerrit sync plugin string", url, baseUri);
            throw new RuntimeException(msg, e);
        }
    }
}
