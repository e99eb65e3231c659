/*
 * A JAX-RS provider that maps RESTEasy's ReaderException, thrown when a request body can't be
 * read, to HTTP 400 with a JSON "invalidpayload" error.
 */
package com.galroto.rest;

import java.net.HttpURLConnection;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.spi.ReaderException;

@Provider
public class ReaderExceptionMapper implements ExceptionMapper<ReaderException> {

    @Override
    public Response toResponse(ReaderException exception) {
        return Response.status(HttpURLConnection.HTTP_BAD_REQUEST).entity(new ErrorEntity("invalidpayload"))
                .type(MediaType.APPLICATION_JSON).build();
    }

}
