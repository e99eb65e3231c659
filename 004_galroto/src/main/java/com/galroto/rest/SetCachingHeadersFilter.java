/*
 * Adds Cache-Control and Expires headers to responses that don't already have them. An expiry of 0
 * (the default) adds headers that forbid caching. Any other expiry allows private caching for that
 * many seconds.
 */
package com.galroto.rest;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

public class SetCachingHeadersFilter implements ContainerResponseFilter {

    public static final String EXPIRES_NO_CACHING = "0";
    public static final String EXPIRES_HEADER = "Expires";
    public static final String CACHE_CONTROL_NO_CACHING = "no-cache, no-store, must-revalidate";
    public static final String CACHE_CONTROL_HEADER = "Cache-Control";

    private final int expiry;

    public SetCachingHeadersFilter(int expiry) {
        this.expiry = expiry;
    };

    public SetCachingHeadersFilter() {
        this(0);
    };

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
            throws IOException {
        // Each header is checked on its own, so a resource that sets only one of them still gets
        // the default for the other.
        String cacheControl = responseContext.getHeaderString(CACHE_CONTROL_HEADER);
        if (cacheControl == null || cacheControl.isEmpty()) {
            // With expiry 300, the header becomes "private, max-age=300, must-revalidate".
            if (expiry == 0) {
                responseContext.getHeaders().add(CACHE_CONTROL_HEADER, CACHE_CONTROL_NO_CACHING);
            } else {
                responseContext.getHeaders().add(CACHE_CONTROL_HEADER,
                        String.format("private, max-age=%d, must-revalidate", expiry));
            }
        }

        String expiresHeader = responseContext.getHeaderString(EXPIRES_HEADER);
        if (expiresHeader == null || expiresHeader.isEmpty()) {
            if (expiry == 0) {
                responseContext.getHeaders().add(EXPIRES_HEADER, EXPIRES_NO_CACHING);
            } else {
                // The expiry number is written as it is, so 300 gives an Expires value of "300".
                responseContext.getHeaders().add(EXPIRES_HEADER, String.valueOf(expiry));
            }
        }
    }

}
