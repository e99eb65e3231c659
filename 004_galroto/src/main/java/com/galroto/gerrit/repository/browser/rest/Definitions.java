/*
 * Shared constants for the REST layer: the API version string, the base API path and a JavaScript
 * media type.
 */
package com.galroto.gerrit.repository.browser.rest;

public class Definitions {

    public static final String CURRENT_VERSION = "2";

    public static final String API_PATH = "/git/api/";
    static final String MEDIA_TYPE_X_JAVASCRIPT = "application/x-javascript";

    private Definitions() {
        // NOOP
    }

}
