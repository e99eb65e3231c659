/*
 * TeamForge stand-in (stubs/teamforge): the GalroTo service (ce-soap60/services/GalroTo), the
 * operations of the project's IGalroToSoap that its callers call, answered from the state.
 */
package standin.teamforge;

import com.galroto.ce.soap60.fault.IllegalArgumentFault;
import com.galroto.ce.soap60.fault.InvalidSessionFault;
import com.galroto.ce.soap60.fault.LoginFault;
import com.galroto.ce.soap60.fault.NoSuchObjectFault;
import com.galroto.ce.soap60.fault.ObjectAlreadyExistsFault;
import com.galroto.ce.soap60.fault.PermissionDeniedFault;
import com.galroto.ce.soap60.webservices.cemain.LinkedApplicationSoapList;
import com.galroto.ce.soap60.webservices.cemain.LinkedApplicationSoapRow;
import com.galroto.ce.soap60.webservices.cemain.ProjectGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.ProjectGroupSoapRow;
import com.galroto.ce.soap60.webservices.cemain.ProjectMemberSoapList;
import com.galroto.ce.soap60.webservices.cemain.ProjectMemberSoapRow;
import com.galroto.ce.soap60.webservices.cemain.ProjectSoapDO;
import com.galroto.ce.soap60.webservices.cemain.ProjectSoapList;
import com.galroto.ce.soap60.webservices.cemain.ProjectSoapRow;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapDO;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GalroToService extends SoapService {
  GalroToService(State state, Sessions sessions) {
    super(state, sessions);
  }

  public String getApiVersion() {
    return state.apiVersion;
  }

  public String login(String username, String password) throws LoginFault {
    State.User user = username == null ? null : state.user(username);
    if (user == null || user.password == null || !user.password.equals(password)
        || !"Active".equals(user.status)) {
      throw new LoginFault("Error logging in. Please verify the username and password.");
    }
    return sessions.open(user.username);
  }

  public String loginWithToken(String username, String token) throws LoginFault {
    State.User user = username == null ? null : state.user(username);
    if (user == null || !"Active".equals(user.status)
        || !sessions.useLoginToken(username, token)) {
      throw new LoginFault("Error logging in with token for " + username);
    }
    return sessions.open(user.username);
  }

  /** Closes the session; the client id names who asks. */
  public void logoff(String sessionId, String clientId) {
    sessions.close(sessionId);
  }

  /** A web session of the same user, as the SSO pages would have opened. */
  public String getUserSessionBySoapId(String sessionId) throws InvalidSessionFault {
    return sessions.open(caller(sessionId).username);
  }

  public UserSoapDO getUserData(String sessionId, String username) throws InvalidSessionFault,
      NoSuchObjectFault {
    caller(sessionId);
    return userDO(user(username));
  }

  public UserSoapDO getUserByEmail(String sessionId, String email) throws InvalidSessionFault,
      NoSuchObjectFault {
    caller(sessionId);
    return userDO(found(email == null ? null : state.userByEmail(email), "user with e-mail",
        email));
  }

  /** The first user whose full name is the name. */
  public UserSoapDO getUserByName(String sessionId, String name) throws InvalidSessionFault,
      NoSuchObjectFault {
    caller(sessionId);
    for (State.User u : state.users) {
      if (u.fullName != null && u.fullName.equals(name)) {
        return userDO(u);
      }
    }
    throw new NoSuchObjectFault("No such user with name: " + name);
  }

  public UserGroupSoapDO getUserGroupData(String sessionId, String groupId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    State.Group group = found(groupId == null ? null : state.group(groupId), "group", groupId);
    UserGroupSoapDO result = new UserGroupSoapDO();
    result.setId(group.id);
    result.setFullName(group.fullName);
    return result;
  }

  public UserGroupSoapList getUserGroupList(String sessionId) throws InvalidSessionFault {
    caller(sessionId);
    return groupList(state.groups);
  }

  public UserGroupSoapList getUserGroupListForUser(String sessionId, String username)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    return groupList(state.groupsOf(user(username).username));
  }

  public ProjectGroupSoapList listProjectGroups(String sessionId) throws InvalidSessionFault {
    caller(sessionId);
    List<ProjectGroupSoapRow> rows = new ArrayList<>();
    for (State.ProjectGroup g : state.projectGroups) {
      ProjectGroupSoapRow row = new ProjectGroupSoapRow();
      row.setId(g.id);
      row.setTitle(g.title);
      rows.add(row);
    }
    ProjectGroupSoapList list = new ProjectGroupSoapList();
    list.setDataRows(rows.toArray(new ProjectGroupSoapRow[0]));
    return list;
  }

  public ProjectSoapDO getProjectData(String sessionId, String projectId)
      throws InvalidSessionFault, NoSuchObjectFault, PermissionDeniedFault {
    return projectDO(visible(caller(sessionId), project(projectId)));
  }

  public ProjectSoapDO getProjectByPath(String sessionId, String path)
      throws InvalidSessionFault, NoSuchObjectFault, PermissionDeniedFault {
    State.User user = caller(sessionId);
    return projectDO(visible(user, found(path == null ? null : state.projectByPath(path),
        "project with path", path)));
  }

  /** The users holding a role created in the project, directly or through a group. */
  public ProjectMemberSoapList getProjectMemberList(String sessionId, String projectId)
      throws InvalidSessionFault, NoSuchObjectFault, PermissionDeniedFault {
    State.Project project = visible(caller(sessionId), project(projectId));
    List<ProjectMemberSoapRow> rows = new ArrayList<>();
    for (State.User u : state.users) {
      if (state.memberProjects(u.username).contains(project)) {
        ProjectMemberSoapRow row = new ProjectMemberSoapRow();
        row.setUserName(u.username);
        row.setFullName(u.fullName);
        rows.add(row);
      }
    }
    ProjectMemberSoapList list = new ProjectMemberSoapList();
    list.setDataRows(rows.toArray(new ProjectMemberSoapRow[0]));
    return list;
  }

  public int getProjectAccessLevel(String sessionId, String projectId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    return project(projectId).accessLevel;
  }

  public ProjectSoapList getProjectList(String sessionId, boolean includeInactive)
      throws InvalidSessionFault {
    State.User user = caller(sessionId);
    List<State.Project> projects = new ArrayList<>();
    for (State.Project p : state.projects) {
      // includeInactive is never read, so the list is the same either way, unlike the real
      // service, where it decides whether inactive projects are listed; here only mayUse filters.
      if (mayUse(user, p)) {
        projects.add(p);
      }
    }
    return projectList(projects);
  }

  /** The projects the user holds a role in; with searchRecursively, their subprojects too. */
  public ProjectSoapList getProjectListForUser(String sessionId, String username,
      boolean includeInactive, boolean searchRecursively) throws InvalidSessionFault,
      NoSuchObjectFault {
    caller(sessionId);
    // includeInactive is ignored here as well; only the user's roles and, with searchRecursively,
    // descent from one of those projects pick the projects.
    Set<State.Project> projects = new LinkedHashSet<>(state.memberProjects(user(username).username));
    if (searchRecursively) {
      for (State.Project p : state.projects) {
        for (State.Project ancestor : state.ancestors(p)) {
          if (projects.contains(ancestor)) {
            projects.add(p);
          }
        }
      }
    }
    return projectList(projects);
  }

  public ProjectSoapDO createProject(String sessionId, String path, String title,
      String description) throws InvalidSessionFault, PermissionDeniedFault,
      ObjectAlreadyExistsFault, IllegalArgumentFault {
    superUser(sessionId);
    require(path != null && path.matches("[a-z0-9_.-]+"), "Invalid project path: " + path);
    if (state.projectByPath(path) != null) {
      throw new ObjectAlreadyExistsFault("Project already exists: " + path);
    }
    State.Project project = new State.Project();
    project.id = state.newId("proj");
    project.path = path;
    project.title = title;
    project.description = description;
    state.projects.add(project);
    return projectDO(project);
  }

  public String createSiteWideLinkedApp(String sessionId, String caption, String url,
      String type, boolean openNewWindow) throws InvalidSessionFault, PermissionDeniedFault,
      IllegalArgumentFault {
    superUser(sessionId);
    return addLinkedApp(null, caption, url, type, null, null, null, openNewWindow);
  }

  public String createProjectLinkedApp(String sessionId, String projectId, String appName,
      String url, String iconKey, String iconFileName, String iconMimeType, boolean singleSignOn)
      throws InvalidSessionFault, PermissionDeniedFault, NoSuchObjectFault,
      IllegalArgumentFault {
    superUser(sessionId);
    project(projectId);
    if (iconKey != null) {
      State.StoredFile icon = found(state.file(iconKey), "uploaded file", iconKey);
      require(icon.complete, "Upload not finished: " + iconKey);
    }
    return addLinkedApp(projectId, appName, url, null, iconKey, iconFileName, iconMimeType,
        singleSignOn);
  }

  public LinkedApplicationSoapList listProjectLinkedApps(String sessionId, String projectId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    project(projectId);
    List<LinkedApplicationSoapRow> rows = new ArrayList<>();
    for (State.LinkedApp app : state.linkedApps) {
      if (projectId.equals(app.projectId)) {
        LinkedApplicationSoapRow row = new LinkedApplicationSoapRow();
        row.setId(app.id);
        row.setProjectId(app.projectId);
        row.setTitle(app.title);
        row.setUrl(app.url);
        rows.add(row);
      }
    }
    LinkedApplicationSoapList list = new LinkedApplicationSoapList();
    list.setDataRows(rows.toArray(new LinkedApplicationSoapRow[0]));
    return list;
  }

  /** True for site administrators, else when a role the user holds in the project grants it. */
  public boolean hasPermission(String sessionId, String username, String permission,
      String projectId, String path) throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    State.User user = user(username);
    return user.superUser || grants(state.projectRoles(project(projectId)), user, permission);
  }

  /** Like hasPermission, and site-wide roles count as well. */
  public boolean hasGeneralPermission(String sessionId, String username, String permission,
      String projectId, String path) throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    State.User user = user(username);
    List<State.Role> roles = new ArrayList<>(state.rolesOfType("site_wide"));
    if (projectId != null && !projectId.isEmpty()) {
      roles.addAll(state.projectRoles(project(projectId)));
    }
    return user.superUser || grants(roles, user, permission);
  }

  private boolean grants(Collection<State.Role> roles, State.User user, String permission) {
    for (State.Role role : roles) {
      if (state.holds(role, user.username)) {
        for (State.Cluster c : role.clusters) {
          if (c.name.equals(permission)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private String addLinkedApp(String projectId, String title, String url, String type,
      String iconKey, String iconFileName, String iconMimeType, boolean singleSignOn)
      throws IllegalArgumentFault {
    require(title != null && !title.isEmpty() && url != null && !url.isEmpty(),
        "A linked application needs a title and a URL");
    State.LinkedApp app = new State.LinkedApp();
    app.id = state.newId("plapp");
    app.projectId = projectId;
    app.title = title;
    app.url = url;
    app.type = type;
    app.iconKey = iconKey;
    app.iconFileName = iconFileName;
    app.iconMimeType = iconMimeType;
    app.singleSignOn = singleSignOn;
    state.linkedApps.add(app);
    return app.id;
  }

  private State.Project visible(State.User user, State.Project project)
      throws PermissionDeniedFault {
    if (!mayUse(user, project)) {
      throw new PermissionDeniedFault("Permission denied to project " + project.id);
    }
    return project;
  }

  static UserSoapDO userDO(State.User user) {
    UserSoapDO result = new UserSoapDO();
    result.setUsername(user.username);
    result.setFullName(user.fullName);
    result.setEmail(user.email);
    result.setStatus(user.status);
    result.setSuperUser(user.superUser);
    result.setRestrictedUser(user.restrictedUser);
    List<String> alt = user.alternateEmails;
    result.setAlternateEmail1(alt.size() > 0 ? alt.get(0) : null);
    result.setAlternateEmail2(alt.size() > 1 ? alt.get(1) : null);
    result.setAlternateEmail3(alt.size() > 2 ? alt.get(2) : null);
    return result;
  }

  static UserGroupSoapList groupList(Collection<State.Group> groups) {
    List<UserGroupSoapRow> rows = new ArrayList<>();
    for (State.Group g : groups) {
      UserGroupSoapRow row = new UserGroupSoapRow();
      row.setId(g.id);
      row.setFullName(g.fullName);
      rows.add(row);
    }
    UserGroupSoapList list = new UserGroupSoapList();
    list.setDataRows(rows.toArray(new UserGroupSoapRow[0]));
    return list;
  }

  private static ProjectSoapDO projectDO(State.Project p) {
    ProjectSoapDO result = new ProjectSoapDO();
    result.setId(p.id);
    result.setPath(p.path);
    result.setTitle(p.title);
    result.setDescription(p.description);
    result.setParentProjectId(p.parentProjectId);
    result.setLocked(p.locked);
    return result;
  }

  private static ProjectSoapList projectList(Collection<State.Project> projects) {
    List<ProjectSoapRow> rows = new ArrayList<>();
    for (State.Project p : projects) {
      ProjectSoapRow row = new ProjectSoapRow();
      row.setId(p.id);
      row.setPath(p.path);
      row.setTitle(p.title);
      row.setParentProjectId(p.parentProjectId);
      rows.add(row);
    }
    ProjectSoapList list = new ProjectSoapList();
    list.setDataRows(rows.toArray(new ProjectSoapRow[0]));
    return list;
  }
}
