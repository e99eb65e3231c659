/*
 * Carries the outcome of a remote call in one of three states: a payload, a wrapped exception, or
 * neither, which counts as missing. Factory methods build each state, and static helpers log or
 * rethrow a failed response while telling an error apart from a plain missing result. A response
 * never holds both a payload and an exception, because each constructor fills one Optional and
 * leaves the other absent.
 */
package com.galroto.gerrit.teamforge;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.security.InvalidParameterException;

import org.slf4j.Logger;

public class Response<T> {

    /**
     * One shared error response for null arguments. The unchecked cast in npe() works because it
     * holds no payload, so its type parameter is never read.
     */
    private final static Response<?> NPE = new Response<>(new NullPointerException(
            "null parameter was passed"));
    private final Optional<T> payload;
    private final Optional<ExceptionWrapper> exception;

    @SuppressWarnings("unchecked")
    public static final <T> Response<T> npe() {
        return (Response<T>) NPE;
    }

    public static final <T> Response<T> missing() {
        return new Response<>(Optional.<T> absent());
    }

    /**
     * Rejects null so that a present payload is never null; use missing() when there is no result.
     */
    public static final <T> Response<T> withPayload(T payload) {
        Preconditions.checkNotNull(payload, "payload cannot be null");
        return new Response<>(Optional.of(payload));
    }

    @SuppressWarnings("unchecked")
    public static final <T> Response<T> toErrorResponseOfType(Response<?> resp) {
        // Only failed or missing responses can change type, since a payload of one type cannot be
        // carried into another. A response with a payload raises InvalidParameterException.
        if (resp.payload.isPresent()) {
            throw new InvalidParameterException(
                    "Given response object contains payload. It cannot be converted "
                            + "to error response.");
        } else if (resp.exception().isPresent()) {
            return new Response(resp.exception.get().get());
        } else {
            // missing object does not have any payload or exception to log
            return new Response(Optional.absent());
        }
    }

    public static final void logError(Logger log, Response<?> resp, String msg) {
        logError(log, resp, msg, "");
    }

    public static final void logError(Logger log, Response<?> resp, String format, String parameter) {
        if (resp.exception.isPresent()) {
            // The wrapped throwable goes last, so SLF4J logs it with its stack trace instead of
            // using it to fill a placeholder.
            log.error(format, parameter, resp.exception.get().get());
        } else {
            // With no exception, " Object is missing." is appended to the format. For example,
            // "Role {} not found." with r1 logs "Role r1 not found. Object is missing."
            log.error(format + " Object is missing.", parameter);
        }
    }

    public static final void logInfo(Logger log, Response<?> resp, String msg) {
        logInfo(log, resp, msg, "");
    }

    public static final void logInfo(Logger log, Response<?> resp, String format, String parameter) {
        if (resp.exception.isPresent()) {
            log.info(format, parameter, resp.exception.get().get());
        } else {
            log.info(format + " Object is missing.", parameter);
        }
    }

    public static final void throwRuntimeException(String msg, Response<?> resp) {
        if (resp.exception.isPresent()) {
            throw new RuntimeException(msg, resp.exception.get().get());
        }
        // A missing response still throws, only without a cause.
        throw new RuntimeException(msg);
    }

    public Response(ExceptionWrapper exceptionWrapper) {
        this.payload = Optional.absent();
        this.exception = Optional.of(exceptionWrapper);
    }

    public Response(Optional<T> payload) {
        this.payload = Preconditions.checkNotNull(payload, "Payload object should not be null");
        this.exception = Optional.absent();
    }

    public Response(Exception e) {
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

    public boolean isPayloadAbsentOrHasError() {
        // True for both errors and missing results, unlike isMissing, which is false once an
        // exception is present.
        return exception.isPresent() || !payload.isPresent();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("payload", payload)
                .add("exception", exception).toString();
    }
}
