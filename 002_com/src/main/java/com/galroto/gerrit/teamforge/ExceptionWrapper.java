/*
 * Sorts failures from Apache Axis SOAP calls into kinds: connection, session, missing object,
 * invalid path, unknown operation and missing replica. The static checks read an AxisFault's fault
 * code local part or its fault reason text. The instance methods wrap one non-null exception,
 * return false for anything that is not an AxisFault, and otherwise call the matching static
 * check. Socket read timeouts are recognised separately and are combined with connection faults
 * only in isConnectionProblem.
 */
package com.galroto.gerrit.teamforge;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

import org.apache.axis.AxisFault;

/**
 * Utility class for examining AxisFaults
 */
public class ExceptionWrapper {

  // server side fault codes
  static final String CONNECTION_ERROR_CODE = "HTTP";
  static final String NO_SERVICE_CODE = "Server.NoService";
  static final String MISSING_OBJECT_ERROR_CODE = "NoSuchObjectFault";
  static final String SESSION_EXPIRED_ERROR_CODE = "InvalidSessionFault";
  static final String INVALID_PATH_ERROR_CODE = "InvalidPathException";
  /**
   * Stored in lowercase because faultReasonStartsWith also lowercases the reason, so the match
   * ignores case; for example, INVALID REPLICA server object x matches.
   */
  static final String MISSING_REPLICA_FAULT = "Invalid replica server object".toLowerCase();
  static final String INVALID_SESSION_FAULT = "Invalid Session ID".toLowerCase();
  

  // a regular expression to match No such operation Faults
  static final Pattern NO_SUCH_OPERATION_PATTERN = 
      Pattern.compile("^No such operation '\\w+'$");

  /**
   * These two codes alone are enough to mark a connection failure.
   */
  private static final Iterable<String> CONNECTION_ERROR_CODES = 
      Sets.newHashSet(NO_SERVICE_CODE, CONNECTION_ERROR_CODE);
  
  private final Exception exception;

  ExceptionWrapper(Exception exception) {
    // A null exception fails here with a NullPointerException, so get and the instance checks
    // never see null.
    this.exception = Preconditions.checkNotNull(exception, "exception cannot be null");
  }

  public Exception get() {
    return this.exception;
  }

  public boolean isConnectionException() {
    if (exception instanceof AxisFault) {
      return isConnectionException(((AxisFault) exception));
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
  
  static boolean isReplicaMissing(final AxisFault axisFault) {
    return faultReasonStartsWith(axisFault, MISSING_REPLICA_FAULT);
  }

  static boolean isConnectionException(final Exception exception) {
    return (exception instanceof AxisFault) && isConnectionException((AxisFault) exception);
  }

  /**
   * True for a socket timeout, either directly or as the immediate cause only, or for an Axis
   * connection fault.
   */
  static boolean isConnectionProblem(final Exception exception) {
    return isSocketReadTimeOut(exception) || isConnectionException(exception);
  }

  /**
   * Besides the two codes, a fault counts if its detail object's class is in java.net, for example
   * a java.net.ConnectException; a null detail leaves only the code check.
   */
  static boolean isConnectionException(final AxisFault axisFault) {
    final String localPart = getAxisErrorCode(axisFault);
    return Iterables.contains(CONNECTION_ERROR_CODES, localPart)
        || ((axisFault.detail != null) && 
            ((axisFault.detail.getClass().getName().startsWith("java.net.")))
           );
  }
  
  static boolean isSessionException(final AxisFault axisFault) {
    final String erroCode = getAxisErrorCode(axisFault);
    // Accepts either the InvalidSessionFault code or a reason that begins with invalid session id
    // in any case.
    return "InvalidSessionFault".equals(erroCode)
        || faultReasonStartsWith(axisFault, INVALID_SESSION_FAULT);
  }
  
  /**
   * An invalid-path reason also counts as a missing object, not only the NoSuchObjectFault code.
   */
  static boolean isMissingObject(final AxisFault axisFault) {
    final String errorCode = getAxisErrorCode(axisFault);
    return MISSING_OBJECT_ERROR_CODE.equals(errorCode) ||
        isInvalidPath(axisFault);
  }
  
  /**
   * A case-sensitive substring search, unlike the lowercase prefix checks; a null or empty reason
   * gives false.
   */
  static boolean isInvalidPath(final AxisFault axisFault) {
    final String reason = axisFault.getFaultReason();
    return !Strings.isNullOrEmpty(reason) 
           && reason.contains(INVALID_PATH_ERROR_CODE);
  }

  static boolean isNoSuchOperationException(final AxisFault axisFault) {
    final String reason = axisFault.getFaultReason();
    // The whole reason must match, so No such operation 'getFoo' matches, but a trailing period or
    // a dotted name does not, because \w covers only letters, digits and underscore.
    return reason != null && NO_SUCH_OPERATION_PATTERN.matcher(reason)
        .matches();
  }
  
  static boolean isSocketReadTimeOut(final Exception exception) {
    return exception instanceof SocketTimeoutException
           || exception.getCause() instanceof SocketTimeoutException;
  }

  private static String getAxisErrorCode(final AxisFault axisFault) {
    return axisFault.getFaultCode().getLocalPart();
  }

  private static boolean faultReasonStartsWith(final AxisFault axisFault,
                                               final String startsWith) {
    final String reason = axisFault.getFaultReason();
    return !Strings.isNullOrEmpty(reason) &&
           reason.toLowerCase().startsWith(startsWith);
  }
}
