/*
 * Classifies failed TeamForge calls by the local part of the Axis fault code into connection
 * problems, expired sessions, and missing objects. The instance methods accept any exception and
 * return false for anything that is not an AxisFault. AbstractRemote uses the static AxisFault
 * versions directly.
 */
package com.galroto.gerrit.teamforge;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import org.apache.axis.AxisFault;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to wrap around an exception and helping to introspect its characteristics.
 */
public class ExceptionWrapper {
    static final String CONNECTION_ERROR_CODE = "HTTP";
    static final String NO_SERVICE_CODE = "Server.NoService";
    static final String MISSING_OBJECT_ERROR_CODE = "NoSuchObjectFault";
    static final String SESSION_EXPIRED_ERROR_CODE = "InvalidSessionFault";

    private static final Logger LOG = LoggerFactory.getLogger(ExceptionWrapper.class);

    /**
     * A fault carrying either of these codes counts as a connection problem.
     */
    private static final Iterable<String> CONNECTION_ERROR_CODES =
            Sets.newHashSet(NO_SERVICE_CODE, CONNECTION_ERROR_CODE);

    private final Exception exception;

    ExceptionWrapper(Exception exception) {
        // Null is rejected here, so the instance checks never need a null test.
        this.exception = Preconditions.checkNotNull(exception, "exception cannot be null");
    }

    public Exception get() {
        return exception;
    }

    public boolean isConnectionException() {
        if (exception instanceof AxisFault) {
            return isConnectionException((AxisFault) exception);
        }

        return false;
    }

    public boolean isSessionException() {
        if (exception instanceof AxisFault) {
            return isSessionException((AxisFault) exception);
        }

        return false;
    }

    public boolean isMissingObject() {
        if (exception instanceof AxisFault) {
            return isMissingObject((AxisFault) exception);
        }

        return false;
    }

    /**
     * Logs a warning on every call, even when the result is false. The result is true if the code
     * is in CONNECTION_ERROR_CODES, or if the fault detail's class is in a java.net package, such
     * as a socket exception stored as detail.
     */
    static boolean isConnectionException(AxisFault fault) {
        String localPart = getAxisErrorCode(fault);
        LOG.warn("TeamForge connection problem occur: {}", fault.getMessage());

        return Iterables.contains(CONNECTION_ERROR_CODES, localPart) ||
                (fault.detail != null && fault.detail.getClass().getName().startsWith("java.net."));
    }

    /**
     * True only when the code equals SESSION_EXPIRED_ERROR_CODE; AbstractRemote uses this to
     * refresh the session and retry.
     */
    static boolean isSessionException(AxisFault fault) {
        final String erroCode = getAxisErrorCode(fault);
        return SESSION_EXPIRED_ERROR_CODE.equals(erroCode);
    }

    /**
     * True only for MISSING_OBJECT_ERROR_CODE; AbstractRemote turns such a fault into an empty
     * Response.
     */
    static boolean isMissingObject(AxisFault fault) {
        final String errorCode = getAxisErrorCode(fault);
        return MISSING_OBJECT_ERROR_CODE.equals(errorCode);
    }

    /**
     * The fault code is a QName; only its local part is compared, and its namespace is ignored.
     */
    private static String getAxisErrorCode(AxisFault fault) {
        return fault.getFaultCode().getLocalPart();
    }
}
