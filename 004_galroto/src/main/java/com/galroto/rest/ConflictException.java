/*
 * Turns a clash with the resource's state into a WebApplicationException whose response is HTTP
 * 409 Conflict with a JSON error body.
 */
package com.galroto.rest;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

public class ConflictException extends RestException {

    private static final long serialVersionUID = 1L;

    /**
     * A single shared instance, for requests that try to choose the resource identifier
     * themselves.
     */
    public static final ConflictException CANNOT_CHOOSE_ID =
            new ConflictException("cannotChooseId", "The client must not choose the resource identifier");

    public ConflictException(ErrorEntity error) {
        super(Status.CONFLICT.getStatusCode(), error);
    }

    public ConflictException(String errorCode, String errorMessage) {
        super(Status.CONFLICT.getStatusCode(), errorCode, errorMessage);
    }

    public ConflictException(String errorCode) {
        super(Status.CONFLICT.getStatusCode(), errorCode);
    }

    /**
     * Sets the expected ETag on the 409 response, so the client receives the current tag with the
     * fixed etagMismatch error.
     */
    public ConflictException(EntityTag expectedEtag) {
        super(Response.status(Status.CONFLICT).tag(expectedEtag),
                new ErrorEntity("etagMismatch", "ETag mismatch"));
    }
}
