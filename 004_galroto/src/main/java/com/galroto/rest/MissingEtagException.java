/*
 * Rejects a request that lacks a required ETag with HTTP 412 Precondition Failed. The expected tag
 * goes in the response's ETag header and an etagMissing error goes in the body.
 */
package com.galroto.rest;

import java.net.HttpURLConnection;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

public class MissingEtagException extends RestException {

    private static final long serialVersionUID = 1L;

    public MissingEtagException(EntityTag expectedEtag) {
        super(Response.status(HttpURLConnection.HTTP_PRECON_FAILED).tag(expectedEtag),
                new ErrorEntity("etagMissing", "ETag missing"));
    }
}
