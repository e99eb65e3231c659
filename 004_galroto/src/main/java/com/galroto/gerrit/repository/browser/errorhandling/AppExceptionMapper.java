/*
 * JAX-RS provider that turns a thrown AppException into a JSON response carrying its status, code
 * and message, logging the full exception only at debug level.
 */
package com.galroto.gerrit.repository.browser.errorhandling;

import com.galroto.rest.ErrorEntity;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class AppExceptionMapper implements ExceptionMapper<AppException> {

  private static Logger logger = LoggerFactory.getLogger("GitApplication");

  @Override
  public Response toResponse(AppException ex) {
    // Logged at debug level only, for detail info
    logger.debug(ex.getMessage(), ex);

    return Response
        .status(ex.getStatus())
        .entity(new ErrorEntity(ex.getCode(), ex.getMessage()))
        .type("application/json").build();
  }

}
