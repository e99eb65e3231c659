/*
 * TeamForge stand-in (stubs/teamforge): the ScmListener SOAP service (ce-soap/services/ScmListener)
 * that Axis serves: the operations the project's ScmListenerApi calls, answered from the state.
 * Calls made with a request key are refused unless the key was made from the shared secret of the
 * data file; calls made with a session need a live session.
 *
 * Role lists hold "<projectId>:<roleId>" for project roles, ":<groupId>" for user groups and
 * ".:<roleId>" for site-wide roles.
 */
package standin.teamforge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;

public class ScmListenerEndpoint {
  static final String ENGINE_OPTION = "teamforge.standin";

  private static StandIn standIn() {
    return (StandIn) MessageContext.getCurrentContext().getAxisEngine().getOption(ENGINE_OPTION);
  }

  private static AxisFault fault(String code, String reason) {
    return new AxisFault(new QName(code), reason, null, null);
  }

  private static State checkKey(StandIn standIn, String requestKey) throws AxisFault {
    State state = standIn.state();
    if (!standIn.requestKeys().accept(state.scmSharedSecret, requestKey,
        standIn.sessions().now())) {
      throw fault("PermissionDeniedFault", "Invalid request key");
    }
    return state;
  }

  private static State.User sessionUser(StandIn standIn, String sessionId, boolean superUser)
      throws AxisFault {
    String username = standIn.sessions().user(sessionId);
    State.User user = username == null ? null : standIn.state().user(username);
    if (user == null) {
      throw fault("InvalidSessionFault", "Invalid session id");
    }
    if (superUser && !user.superUser) {
      throw fault("PermissionDeniedFault", "Permission denied: " + username
          + " is no site administrator");
    }
    return user;
  }

  private static State.User roleHolder(State state, String username, String externalSystemId)
      throws AxisFault {
    if (state.externalSystem(externalSystemId == null ? "" : externalSystemId) == null) {
      throw fault("NoSuchObjectFault", "No such external system: " + externalSystemId);
    }
    State.User user = username == null ? null : state.user(username);
    if (user == null) {
      throw fault("NoSuchObjectFault", "No such user: " + username);
    }
    return user;
  }

  /** Project roles the user holds, directly and through groups as asked, then the groups. */
  private static String[] roles(String requestKey, String username, String externalSystemId,
      boolean direct, boolean viaGroups, boolean siteWide) throws AxisFault {
    StandIn standIn = standIn();
    synchronized (standIn.state()) {
      State state = checkKey(standIn, requestKey);
      State.User user = roleHolder(state, username, externalSystemId);
      Set<String> entries = new LinkedHashSet<>();
      if (!"Active".equals(user.status)) {
        return new String[0];
      }
      for (State.Role r : state.roles) {
        boolean held = (direct && state.holdsDirectly(r, user.username))
            || (viaGroups && state.holds(r, user.username)
                && !state.holdsDirectly(r, user.username));
        if ("project".equals(r.roleType) && r.projectId != null && held) {
          entries.add(r.projectId + ":" + r.id);
        }
      }
      for (State.Group g : state.groupsOf(user.username)) {
        entries.add(":" + g.id);
      }
      if (siteWide) {
        for (State.Role r : state.rolesOfType("site_wide")) {
          if (state.holds(r, user.username)) {
            entries.add(".:" + r.id);
          }
        }
      }
      return entries.toArray(new String[0]);
    }
  }

  /** The roles the user holds in person, and the user's groups. */
  public String[] getUserRoleList(String requestKey, String username, String externalSystemId)
      throws AxisFault {
    return roles(requestKey, username, externalSystemId, true, false, false);
  }

  /** The roles the user holds through groups only, and the user's groups. */
  public String[] getUserIndirectRoleList(String requestKey, String username,
      String externalSystemId) throws AxisFault {
    return roles(requestKey, username, externalSystemId, false, true, false);
  }

  public String[] getUserAllRoleAndGroupList(String requestKey, String username,
      String externalSystemId) throws AxisFault {
    return roles(requestKey, username, externalSystemId, true, true, false);
  }

  public String[] getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(String requestKey,
      String username, String externalSystemId) throws AxisFault {
    if (standIn().state().apiLevel() < 80) {
      throw fault("Client", "No such operation "
          + "'getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles'");
    }
    return roles(requestKey, username, externalSystemId, true, true, true);
  }

  /**
   * "true" and a newline for a valid message, else "false", a newline and why it is not: the
   * author must be an active user holding a role in the repository's project (site administrators
   * may always commit), and the message must match the repository's commitMessagePattern where it
   * has one.
   */
  public String isValidCommitMessage(String requestKey, String authorUsername, String systemId,
      String scmDir, String commitComment) throws AxisFault {
    StandIn standIn = standIn();
    synchronized (standIn.state()) {
      State state = checkKey(standIn, requestKey);
      State.Repository repo = state.repositoryByPath(systemId, scmDir);
      if (repo == null) {
        return "false\nRepository " + scmDir + " is not known to TeamForge";
      }
      State.User author = authorUsername == null ? null : state.user(authorUsername);
      if (author == null || !"Active".equals(author.status)) {
        return "false\nUser " + authorUsername + " is not an active TeamForge user";
      }
      State.Project project = state.project(repo.projectId);
      if (!author.superUser && !state.memberProjects(author.username).contains(project)) {
        return "false\nUser " + authorUsername + " is not a member of project "
            + (project == null ? repo.projectId : project.path);
      }
      if (repo.commitMessagePattern != null && (commitComment == null
          || !Pattern.compile(repo.commitMessagePattern).matcher(commitComment).find())) {
        return "false\nThe commit message must contain a match of " + repo.commitMessagePattern;
      }
      return "true\n";
    }
  }

  /** Keeps the commit object and answers its id. */
  public String createCommit(String requestKey, String authorUsername, String systemId,
      String scmDir, String commitComment, String[] files, String[] versions,
      String[] operations, String[] refFilenames, String[] refVersions, String diff)
      throws AxisFault {
    StandIn standIn = standIn();
    synchronized (standIn.state()) {
      State state = checkKey(standIn, requestKey);
      State.Repository repo = state.repositoryByPath(systemId, scmDir);
      if (repo == null) {
        throw fault("NoSuchObjectFault", "No such repository: " + systemId + " " + scmDir);
      }
      State.Commit commit = new State.Commit();
      commit.id = state.newId("cmmt");
      commit.systemId = systemId;
      commit.repositoryId = repo.id;
      commit.author = authorUsername;
      commit.comment = commitComment;
      commit.files = list(files);
      commit.versions = list(versions);
      commit.operations = list(operations);
      commit.refFilenames = list(refFilenames);
      commit.refVersions = list(refVersions);
      commit.diff = diff;
      state.commits.add(commit);
      return commit.id;
    }
  }

  private static List<String> list(String[] values) {
    return values == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(values));
  }

  public String getUsernameFromSession(String sessionId) throws AxisFault {
    StandIn standIn = standIn();
    synchronized (standIn.state()) {
      return sessionUser(standIn, sessionId, false).username;
    }
  }

  public String addExternalSystemReplica(String sessionId, String masterExternalSystemId,
      String name, String description, String comment, String hostname, int consolePort,
      int svnPort, boolean useSsl, String viewerContextPath) throws AxisFault {
    StandIn standIn = standIn();
    synchronized (standIn.state()) {
      State.User user = sessionUser(standIn, sessionId, true);
      State state = standIn.state();
      if (state.externalSystem(masterExternalSystemId == null ? "" : masterExternalSystemId)
          == null) {
        throw fault("NoSuchObjectFault", "No such external system: " + masterExternalSystemId);
      }
      State.Replica replica = new State.Replica();
      replica.id = state.newId("repl");
      replica.externalSystemId = masterExternalSystemId;
      replica.title = name;
      replica.description = description;
      replica.comment = comment;
      replica.hostname = hostname;
      replica.consolePort = consolePort;
      replica.sshPort = svnPort;
      replica.useSsl = useSsl;
      replica.viewerContextPath = viewerContextPath;
      replica.owner = user.username;
      state.replicas.add(replica);
      return replica.id;
    }
  }

  /** Answers the token that names this replication in notifyReplicationCompleted. */
  public String notifyReplicationStarted(String sessionId, String replicaId, String repoId)
      throws AxisFault {
    StandIn standIn = standIn();
    synchronized (standIn.state()) {
      sessionUser(standIn, sessionId, true);
      State.Replica replica = replica(standIn.state(), replicaId);
      if (standIn.state().repository(repoId == null ? "" : repoId) == null) {
        throw fault("NoSuchObjectFault", "No such repository: " + repoId);
      }
      String token = replicaId + "-" + standIn.sessions().randomKey();
      replica.running.put(token, repoId);
      replica.log.add("started " + repoId);
      return token;
    }
  }

  public void notifyReplicationCompleted(String sessionId, String replicaId,
      String replicationToken, boolean succeeded) throws AxisFault {
    StandIn standIn = standIn();
    synchronized (standIn.state()) {
      sessionUser(standIn, sessionId, true);
      State.Replica replica = replica(standIn.state(), replicaId);
      String repoId = replicationToken == null ? null : replica.running.remove(replicationToken);
      if (repoId == null) {
        throw fault("IllegalArgumentFault", "No replication running as " + replicationToken);
      }
      State.ReplicaRepository entry = null;
      for (State.ReplicaRepository rr : replica.repositories) {
        if (rr.repositoryId.equals(repoId)) {
          entry = rr;
        }
      }
      if (entry == null) {
        entry = new State.ReplicaRepository();
        entry.repositoryId = repoId;
        replica.repositories.add(entry);
      }
      entry.status = succeeded ? "ACTIVE" : "FAILED";
      replica.log.add((succeeded ? "completed " : "failed ") + repoId);
    }
  }

  public void notifyReplicationReset(String sessionId, String replicaId) throws AxisFault {
    StandIn standIn = standIn();
    synchronized (standIn.state()) {
      sessionUser(standIn, sessionId, true);
      State.Replica replica = replica(standIn.state(), replicaId);
      replica.running.clear();
      replica.log.add("reset");
    }
  }

  private static State.Replica replica(State state, String replicaId) throws AxisFault {
    State.Replica replica = replicaId == null ? null : state.replica(replicaId);
    if (replica == null) {
      throw fault("NoSuchObjectFault", "Invalid replica server object: " + replicaId);
    }
    return replica;
  }
}
