package com.galroto.rest;

import java.net.HttpURLConnection;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps a refused request to 403, with JSON error code "forbidden" and the exception's message.
 */
@Provider
public class ForbiddenExceptionMapper implements ExceptionMapper<ForbiddenException> {

    @Override
    public Response toResponse(ForbiddenException exception) {
        return Response.status(HttpURLConnection.HTTP_FORBIDDEN)
                .entity(new ErrorEntity("forbidden", exception.getMessage()))
                .type(MediaType.APPLICATION_JSON).build();
    }

}
