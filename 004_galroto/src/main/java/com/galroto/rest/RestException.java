/*
 * Base for errors that carry their own HTTP response. Each constructor ends in the protected one,
 * which builds a JSON response from the ErrorEntity and keeps that entity.
 */
package com.galroto.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

public class RestException extends WebApplicationException {

    private static final long serialVersionUID = 1L;
    private final ErrorEntity error;

    /**
     * Sets the entity and the JSON media type before build, so subclasses can pass a builder with
     * extra headers, such as an ETag.
     */
    protected RestException(ResponseBuilder builder, ErrorEntity error) {
        super(builder.entity(error).type(MediaType.APPLICATION_JSON).build());
        this.error = error;
    }

    public RestException(int httpStatus, ErrorEntity error) {
        this(Response.status(httpStatus), error);
    }

    public RestException(int httpStatus, String errorCode, String errorMessage) {
        this(httpStatus, new ErrorEntity(errorCode, errorMessage));
    }

    public RestException(int httpStatus, String errorCode) {
        this(httpStatus, errorCode, null);
    }

    /**
     * Returns the same ErrorEntity that was placed in the response body.
     */
    public ErrorEntity toResource() {
        return error;
    }
}
