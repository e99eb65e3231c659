/*
 * Holds the outcome of a remote call as two Guava Optionals, one for the payload and one for an
 * ExceptionWrapper.
 */
package com.galroto.gerrit.teamforge;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class Response<T> {

    private final Optional<T> payload;
    private final Optional<ExceptionWrapper> exception;

    /**
     * Passes whatever the wrapper's get() returns on to another constructor.
     */
    public Response(ExceptionWrapper exceptionWrapper) {
        this(exceptionWrapper.get());
    }

    /**
     * Sets no exception. A null Optional is rejected with a NullPointerException, but an absent
     * payload is allowed, which leaves both sides absent.
     */
    public Response(Optional<T> payload) {
        this.payload = Preconditions.checkNotNull(payload, "Payload object should not be null");
        this.exception = Optional.absent();
    }

    /**
     * Leaves the payload absent and wraps e.
     */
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
}
