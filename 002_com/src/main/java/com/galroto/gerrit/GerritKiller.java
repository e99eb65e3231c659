package com.galroto.gerrit;

import com.galroto.gerrit.teamforge.Response;
import com.google.inject.Singleton;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kills Gerrit.
 */
@Singleton
public class GerritKiller  {
  private static final Logger LOG =
      LoggerFactory.getLogger(GerritKiller.class);

  /**
   * Alert users and kill Gerrit.
   * @param message kill message
   */
  public void execute(String message) {
    // The cast picks the (String, Exception) overload; a bare null would be ambiguous with the
    // Response<?> overload.
    execute(message, (Exception) null);
  }

  /**
   * Alert users and kill Gerrit.
   * @param message kill message
   * @param code termination code
   */
  public void execute(String message, int code) {
    execute(message, (Exception) null, code);
  }

  /**
   * Alert users and kill Gerrit.
   * @param message kill message
   * @param response remote procedure call response
   */
  public void execute(String message, Response<?> response) {
    // With no exception in the response, only the message is logged; either way the process exits
    // with code 1.
    if (response.exception().isPresent()) {
      execute(message, response.exception().get().get());
    } else {
      execute(message);
    }
  }

  /**
   * Alert users and kill Gerrit.
   * @param message kill message
   * @param e exception to be logged
   */
  public void execute(String message, Exception e) {
    execute(message, e, 1);
  }

  /**
   * Alert users and kill Gerrit.
   * @param message kill message
   * @param e exception to be logged
   * @param code termination code
   */
  @SuppressFBWarnings("DM_EXIT")
  public void execute(String message, Exception e, int code) {
    if (e != null) {
      LOG.error(message, e);
    } else {
      LOG.error(message);
    }
    // Ends the JVM; nothing after this call runs. Logging comes first so the reason is recorded
    // before exit.
    System.exit(code);
  }
}
