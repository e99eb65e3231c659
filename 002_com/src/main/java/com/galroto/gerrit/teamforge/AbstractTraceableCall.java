/*
 * Gives remote-call classes shared failure logging and timing. Each failure is logged at debug
 * with its stack trace, and at error only when the call's predicate accepts its method name.
 * RemoteTraceable supplies that name and predicate, and by default error logging is skipped for
 * methods named checkCredentials… and for null names. getVersionDiscoveryResult maps a
 * version-probe response to true, false or absent.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.StopwatchUtil;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTraceableCall {

  public abstract static class RemoteTraceable<T> {
    public abstract String name();

    Predicate<String> ignoreErrorsPredicate() {
      return IGNORE_CHECKCREDENTIALS_ERROR;
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(AbstractTraceableCall.class);

  protected static final Predicate<String> IGNORE_CHECKCREDENTIALS_ERROR =
      new Predicate<String>() {

        @Override
        public boolean apply(String input) {
          // For example, "checkCredentials2" yields false, so only the debug line is written,
          // while "getUser" yields true.
          return input != null && !input.startsWith("checkCredentials");
        }
      };

  protected void logCallFailure(
      String methodName, RemoteException e, Predicate<String> shouldError) {
    String msg = String.format(
        "Remote call %s.%s failed. Reason: %s",
        getClass().getSimpleName(),
        methodName,
        e.getMessage());
    LOG.debug(msg, e);
    if (shouldError.apply(methodName)) {
      LOG.error(msg);
    }
  }

  protected StopwatchUtil currentTime() {
    return StopwatchUtil.start(LOG);
  }

  protected void traceRemoteCall(RemoteTraceable<?> fn, StopwatchUtil stopwatch) {
    stopwatch.stop(getClass(), fn);
  }

  protected Optional<Boolean> getVersionDiscoveryResult(
      Response<?> response, String expectedVersion) {
    // A no-such-operation fault answers false. Any other exception is logged and gives absent,
    // meaning the version could not be decided. No exception means true.
    if (response.exception().isPresent()) {
      if (response.exception().get().isNoSuchOperationException()) {
        return Optional.of(false);
      } else {
        Response.logError(LOG, response, "Exception was thrown while >={} version recognition was performed.", expectedVersion);
        return Optional.absent();
      }
    }
    return Optional.of(true);
  }
}
