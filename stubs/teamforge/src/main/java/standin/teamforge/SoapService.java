/*
 * TeamForge stand-in (stubs/teamforge): what every SOAP service of the stand-in shares: the state,
 * the sessions, and the faults for a bad session, a missing object and a refused call.
 */
package standin.teamforge;

import com.galroto.ce.soap60.fault.IllegalArgumentFault;
import com.galroto.ce.soap60.fault.InvalidSessionFault;
import com.galroto.ce.soap60.fault.NoSuchObjectFault;
import com.galroto.ce.soap60.fault.PermissionDeniedFault;

abstract class SoapService {
  protected final State state;
  protected final Sessions sessions;

  SoapService(State state, Sessions sessions) {
    this.state = state;
    this.sessions = sessions;
  }

  /** The user of a live session. */
  protected State.User caller(String sessionId) throws InvalidSessionFault {
    String username = sessions.user(sessionId);
    State.User user = username == null ? null : state.user(username);
    if (user == null || !"Active".equals(user.status)) {
      throw new InvalidSessionFault("Invalid session id");
    }
    return user;
  }

  protected State.User superUser(String sessionId) throws InvalidSessionFault,
      PermissionDeniedFault {
    State.User user = caller(sessionId);
    if (!user.superUser) {
      throw new PermissionDeniedFault("Permission denied: " + user.username
          + " is no site administrator");
    }
    return user;
  }

  protected static <T> T found(T object, String what, String id) throws NoSuchObjectFault {
    if (object == null) {
      throw new NoSuchObjectFault("No such " + what + ": " + id);
    }
    return object;
  }

  protected static void require(boolean condition, String message) throws IllegalArgumentFault {
    if (!condition) {
      throw new IllegalArgumentFault(message);
    }
  }

  protected State.Project project(String projectId) throws NoSuchObjectFault {
    return found(projectId == null ? null : state.project(projectId), "project", projectId);
  }

  protected State.User user(String username) throws NoSuchObjectFault {
    return found(username == null ? null : state.user(username), "user", username);
  }

  /** Site administrators see every project; others those they hold a role in. */
  protected boolean mayUse(State.User user, State.Project project) {
    return user.superUser || !user.restrictedUser
        || state.memberProjects(user.username).contains(project);
  }
}
