/*
 * A JAX-RS provider that maps NotSupportedException to an HTTP 415 Unsupported Media Type response
 * with a JSON "notsupported" error body.
 */
package com.galroto.rest;

import java.net.HttpURLConnection;

import javax.ws.rs.NotSupportedException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class NotSupportedExceptionMapper implements ExceptionMapper<NotSupportedException> {

    @Override
    public Response toResponse(NotSupportedException exception) {
        return Response.status(HttpURLConnection.HTTP_UNSUPPORTED_TYPE).entity(new ErrorEntity("notsupported"))
                .type(MediaType.APPLICATION_JSON).build();
    }

}
