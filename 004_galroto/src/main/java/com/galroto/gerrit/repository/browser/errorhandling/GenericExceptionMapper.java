/*
 * JAX-RS provider for any Throwable without a closer mapper, since AppException goes to
 * AppExceptionMapper as the nearer type. It logs the throwable as an error and replies with JSON
 * code 5001 and the exception message.
 */
package com.galroto.gerrit.repository.browser.errorhandling;

import com.galroto.rest.ErrorEntity;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class GenericExceptionMapper implements ExceptionMapper<Throwable> {

  private static Logger logger = LoggerFactory.getLogger("GitApplication");

  @Override
  public Response toResponse(Throwable ex) {
    logger.error(ex.getMessage(), ex);
    ErrorEntity errorEntity = new ErrorEntity("5001", ex.getMessage());
    return Response.status(getStatus(ex)).entity(errorEntity)
        .type("application/json").build();
  }

  private int getStatus(Throwable ex) {
    // A WebApplicationException keeps the status of its own response, such as 404, and anything
    // else becomes 500.
    if (ex instanceof WebApplicationException) {
      return ((WebApplicationException) ex).getResponse().getStatus();
    } else {
      return Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
    }
  }
}
