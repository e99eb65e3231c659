/*
 * A JAX-RS provider that maps NotAllowedException to an HTTP 405 response with a JSON "notallowed"
 * error body, replacing the container's default response.
 */
package com.galroto.rest;

import java.net.HttpURLConnection;

import javax.ws.rs.NotAllowedException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class NotAllowedExceptionMapper implements ExceptionMapper<NotAllowedException> {

    @Override
    public Response toResponse(NotAllowedException exception) {
        return Response.status(HttpURLConnection.HTTP_BAD_METHOD).entity(new ErrorEntity("notallowed"))
                .type(MediaType.APPLICATION_JSON).build();
    }

}
