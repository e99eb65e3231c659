/*
 * Classifies exceptions from TeamForge SOAP calls into connection, session, missing-object,
 * invalid-path, missing-replica and unknown-operation cases. The static checks read either the
 * local part of an AxisFault's fault code or its fault reason text. The instance methods apply the
 * same checks to one held exception and answer false for anything that is not an AxisFault.
 * Connection problems also cover socket read timeouts.
 */
package com.galroto.gerrit.teamforge;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

import org.apache.axis.AxisFault;

public class ExceptionWrapper {

    static final String CONNECTION_ERROR_CODE = "HTTP";
    static final String NO_SERVICE_CODE = "Server.NoService";
    static final String MISSING_OBJECT_ERROR_CODE = "NoSuchObjectFault";
    static final String SESSION_EXPIRED_ERROR_CODE = "InvalidSessionFault";
    static final String INVALID_PATH_ERROR_CODE = "InvalidPathException";
    /**
     * These are lowercased here because faultReasonStartsWith lowercases the reason before
     * comparing, which makes both prefix checks case-insensitive; for example, a reason of
     * "INVALID SESSION ID: x" matches.
     */
    static final String MISSING_REPLICA_FAULT = "Invalid replica server object".toLowerCase();
    static final String INVALID_SESSION_FAULT = "Invalid Session ID".toLowerCase();
    /**
     * Must match the whole reason. "No such operation 'getItem'" matches, but trailing text does
     * not, and neither does a name with a hyphen, since \w excludes it.
     */
    static final Pattern NO_SUCH_OPERATION_PATTERN = Pattern.compile("^No such operation '\\w+'$");
    private static final Iterable<String> CONNECTION_ERROR_CODES = Sets.newHashSet(NO_SERVICE_CODE, CONNECTION_ERROR_CODE);

    private final Exception exception;

    ExceptionWrapper(Exception exception) {
        // Null is rejected at construction, so every query below can inspect the exception without
        // a null check.
        this.exception = Preconditions.checkNotNull(exception,
                "exception cannot be null");
    }

    public Exception get() {
        return exception;
    }

    public boolean isConnectionException() {
        if (exception instanceof AxisFault) {
            return isConnectionException((AxisFault) exception);
        } else {
            return false;
        }
    }

    public boolean isSessionException() {
        if (exception instanceof AxisFault) {
            return isSessionException((AxisFault) exception);
        } else {
            return false;
        }
    }

    public boolean isMissingObject() {
        if (exception instanceof AxisFault) {
            return isMissingObject((AxisFault) exception);
        } else {
            return false;
        }
    }

    public boolean isInvalidPath() {
        if (exception instanceof AxisFault) {
            return isInvalidPath((AxisFault) exception);
        } else {
            return false;
        }
    }

    public boolean isNoSuchOperationException() {
        if (exception instanceof AxisFault) {
            return isNoSuchOperationException((AxisFault) exception);
        } else {
            return false;
        }
    }

    public boolean isReplicaMissing() {
        if (exception instanceof AxisFault) {
            return isReplicaMissing((AxisFault) exception);
        } else {
            return false;
        }
    }

    static boolean isReplicaMissing(AxisFault fault) {
        return faultReasonStartsWith(fault, MISSING_REPLICA_FAULT);
    }

    static boolean isConnectionException(Exception e) {
        return (e instanceof AxisFault) && isConnectionException((AxisFault) e);
    }

    static boolean isConnectionProblem(Exception e) {
        // Only the exception itself and its direct cause are checked for a socket timeout; a
        // timeout nested deeper is not seen.
        return isSocketReadTimeOut(e) || isConnectionException(e);
    }

    static boolean isConnectionException(AxisFault fault) {
        String localPart = getAxisErrorCode(fault);
        // True when the local part of the fault code is HTTP or Server.NoService, or when the
        // fault detail is any class from the java.net package.
        return Iterables.contains(CONNECTION_ERROR_CODES, localPart) ||
                (fault.detail != null) && fault.detail.getClass().getName ().startsWith ("java.net.");
    }

    static boolean isSessionException(AxisFault fault) {
        String erroCode = getAxisErrorCode(fault);
        return SESSION_EXPIRED_ERROR_CODE.equals(erroCode) || faultReasonStartsWith(fault, INVALID_SESSION_FAULT);
    }

    static boolean isMissingObject(AxisFault fault) {
        String errorCode = getAxisErrorCode(fault);
        // An invalid path also counts as a missing object, so AbstractRemote returns an empty
        // Response for it too.
        return MISSING_OBJECT_ERROR_CODE.equals(errorCode) || isInvalidPath(fault);
    }

    static boolean isInvalidPath(AxisFault fault) {
        String reason = fault.getFaultReason();
        // Unlike the prefix checks, this one is case-sensitive and matches the text anywhere in
        // the reason.
        return !Strings.isNullOrEmpty(reason) && reason.contains(INVALID_PATH_ERROR_CODE);
    }

    static boolean isNoSuchOperationException(AxisFault fault) {
        String reason = fault.getFaultReason();
        return reason != null && NO_SUCH_OPERATION_PATTERN.matcher(reason).matches();
    }

    static boolean isSocketReadTimeOut(Exception e) {
        return (e instanceof SocketTimeoutException) || (e.getCause() instanceof SocketTimeoutException);
    }

    private static String getAxisErrorCode(AxisFault fault) {
        // The local part drops the namespace of the fault code QName, so codes are compared by
        // their bare names.
        return fault.getFaultCode().getLocalPart();
    }

    private static boolean faultReasonStartsWith(AxisFault fault, String startsWith) {
        String reason = fault.getFaultReason();
        // A null or empty reason never matches, so faults without reason text fall through to the
        // code-based checks.
        return !Strings.isNullOrEmpty(reason) && reason.toLowerCase().startsWith(startsWith);
    }

}
