/*
 * Carries the outcome of a remote call as either an optional payload or a wrapped exception. The
 * constructors leave the payload absent whenever an exception is stored, so a Response is a
 * success, an error, or missing (neither set). The static helpers build such values, convert an
 * empty response to another type, and log or throw based on whether an exception is present.
 */
package com.galroto.gerrit.teamforge;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.security.InvalidParameterException;

import org.slf4j.Logger;

public class Response<T> {
  /**
   * One shared instance is reused for every npe() call. The unchecked cast works for any T because
   * the instance carries no payload.
   */
  private static final Response<?> NPE = new Response<>(new NullPointerException("null parameter was passed"));

  public static final <T> Response<T> npe() {
    return (Response<T>) NPE;
  }

  /**
   * Neither payload nor exception is set, so isMissing() returns true.
   */
  public static final <T> Response<T> missing() {
    return new Response<>(Optional.<T> absent());
  }

  public static final <T> Response<T> withPayload(final T payload) {
    Preconditions.checkNotNull(payload, "payload cannot be null");
    return new Response<>(Optional.of(payload));
  }

  /**
   * Changes only the type parameter. An error keeps its exception, a missing response stays
   * missing, and a response with a payload throws InvalidParameterException.
   */
  public static final <T> Response<T> toErrorResponseOfType(final Response<?> resp) {
    if (resp.payload.isPresent()) {
      // a response carrying a payload cannot be turned into an error response
      throw new InvalidParameterException("Given response object contains payload." +
          " It cannot be converted to error response.");
    } else if (resp.exception().isPresent()) {
      return new Response<>(resp.exception.get().get());
    } else {
      return new Response<>(Optional.<T> absent());
    }
  }

  public static final void logError(final Logger log, final Response<?> resp, final String msg) {
    // Passes "" as the format parameter, so msg should contain at most one placeholder.
    logError(log, resp, msg, "");
  }

  public static final void logError(final Logger log, final Response<?> resp, final String format,
      final String parameter) {
    // With an exception present it is the last argument, so SLF4J logs its stack trace; otherwise
    // " Object is missing." is appended to the format.
    if (resp.exception.isPresent()) {
      log.error(format, parameter, resp.exception.get().get());
    } else {
      log.error(format + Response.MISSING_PAYLOAD_MSG_ADDENDUM, parameter);
    }

  }

  public static final void logInfo(final Logger log, final Response<?> resp, final String msg) {
    logInfo(log, resp, msg, "");
  }

  public static final void logInfo(final Logger log, final Response<?> resp, final String format,
      final String parameter) {
    if (resp.exception.isPresent()) {
      log.info(format, parameter, resp.exception.get().get());
    } else {
      log.info(format + Response.MISSING_PAYLOAD_MSG_ADDENDUM, parameter);
    }

  }

  /**
   * Always throws and never returns normally, wrapping the stored exception as cause when there is
   * one.
   */
  public static final void throwRuntimeException(final String msg, final Response<?> resp) {
    if (resp.exception.isPresent()) {
      throw new RuntimeException(msg, resp.exception.get().get());
    }
    throw new RuntimeException(msg);
  }

  private static final String MISSING_PAYLOAD_MSG_ADDENDUM = " Object is missing.";

  private final Optional<T> payload;
  private final Optional<ExceptionWrapper> exception;

  public Response(final ExceptionWrapper exceptionWrapper) {
    this.payload = Optional.absent();
    this.exception = Optional.of(exceptionWrapper);
  }

  public Response(final Optional<T> payload) {
    this.payload = Preconditions.checkNotNull(payload, "Payload object should not be null");
    this.exception = Optional.absent();
  }

  public Response(final Exception e) {
    this.payload = Optional.absent();
    this.exception = Optional.of(new ExceptionWrapper(e));
  }

  public Optional<T> payload() {
    return payload;
  }

  public Optional<ExceptionWrapper> exception() {
    return exception;
  }

  public boolean isMissing() {
    return !payload.isPresent() && !exception.isPresent();
  }

  /**
   * Because no constructor sets both, this is true exactly when the payload is absent, for errors
   * and missing responses alike.
   */
  public boolean isPayloadAbsentOrHasError() {
    return exception.isPresent() || !payload.isPresent();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("payload", payload)
      .add("exception", exception).toString();
  }
}
