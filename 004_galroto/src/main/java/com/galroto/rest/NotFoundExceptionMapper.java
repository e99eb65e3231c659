package com.galroto.rest;

import java.net.HttpURLConnection;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps a request for an unknown resource to 404, with JSON error code "notfound" and no message.
 */
@Provider
public class NotFoundExceptionMapper implements ExceptionMapper<NotFoundException> {

    @Override
    public Response toResponse(NotFoundException exception) {
        return Response.status(HttpURLConnection.HTTP_NOT_FOUND).entity(new ErrorEntity("notfound"))
                .type(MediaType.APPLICATION_JSON).build();
    }

}
