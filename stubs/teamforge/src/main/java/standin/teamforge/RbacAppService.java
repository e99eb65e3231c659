/*
 * TeamForge stand-in (stubs/teamforge): the RbacApp service (ce-soap60/services/RbacApp): roles,
 * their clusters, groups and paths, and default access, answered from the state.
 */
package standin.teamforge;

import com.galroto.ce.soap60.fault.InvalidSessionFault;
import com.galroto.ce.soap60.fault.NoSuchObjectFault;
import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.rbac.IRbacAppSoap;
import com.galroto.ce.soap60.webservices.rbac.RoleCluster2SoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleCluster2SoapRow;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.ce.soap60.webservices.rbac.RoleGroupSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleGroupSoapRow;
import com.galroto.ce.soap60.webservices.rbac.RoleRequestSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleRequestSoapRow;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapDO;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every call checks the session first and then looks up the named project, role or user. Each list
 * is read from the in-memory state rather than from stored role data.
 */
public class RbacAppService extends SoapService implements IRbacAppSoap {
  RbacAppService(State state, Sessions sessions) {
    super(state, sessions);
  }

  @Override
  public RoleSoapList getRoleList(String sessionId, String projectId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    return roleList(state.projectRoles(project(projectId)));
  }

  @Override
  public RoleSoapList getGlobalRoleList(String sessionId) throws InvalidSessionFault {
    caller(sessionId);
    return roleList(state.rolesOfType("global"));
  }

  @Override
  public RoleSoapList getSiteWideRoleList(String sessionId) throws InvalidSessionFault {
    caller(sessionId);
    return roleList(state.rolesOfType("site_wide"));
  }

  @Override
  public RoleSoapList getUserSiteWideRoleList(String sessionId, String username)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    String name = user(username).username;
    List<State.Role> held = new ArrayList<>();
    for (State.Role r : state.rolesOfType("site_wide")) {
      if (state.holds(r, name)) {
        held.add(r);
      }
    }
    return roleList(held);
  }

  /** The roles usable in the project that the user holds, directly or through a group. */
  public RoleSoapList getUserRoleList(String sessionId, String projectId, String username)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    State.Project project = project(projectId);
    String name = user(username).username;
    List<State.Role> held = new ArrayList<>();
    for (State.Role r : state.projectRoles(project)) {
      if (state.holds(r, name)) {
        held.add(r);
      }
    }
    return roleList(held);
  }

  @Override
  public RoleSoapDO getRoleData(String sessionId, String roleId) throws InvalidSessionFault,
      NoSuchObjectFault {
    caller(sessionId);
    State.Role role = role(roleId);
    RoleSoapDO result = new RoleSoapDO();
    result.setId(role.id);
    result.setTitle(role.title);
    result.setCreatedInProjectId(role.projectId);
    result.setRoleType(role.roleType);
    return result;
  }

  @Override
  public RoleClusterSoapList listClusters(String sessionId, String roleId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    List<RoleClusterSoapRow> rows = new ArrayList<>();
    for (State.Cluster c : role(roleId).clusters) {
      RoleClusterSoapRow row = new RoleClusterSoapRow();
      row.setOperationClusterName(c.name);
      row.setFolderId(c.folderId);
      rows.add(row);
    }
    RoleClusterSoapList list = new RoleClusterSoapList();
    list.setDataRows(rows.toArray(new RoleClusterSoapRow[0]));
    return list;
  }

  @Override
  public RoleGroupSoapList listGroupRolesByProject(String sessionId, String projectId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    List<RoleGroupSoapRow> rows = new ArrayList<>();
    for (State.Role r : state.projectRoles(project(projectId))) {
      for (String groupId : r.groups) {
        RoleGroupSoapRow row = new RoleGroupSoapRow();
        row.setRoleId(r.id);
        row.setGroupId(groupId);
        rows.add(row);
      }
    }
    RoleGroupSoapList list = new RoleGroupSoapList();
    list.setDataRows(rows.toArray(new RoleGroupSoapRow[0]));
    return list;
  }

  /** Names are the paths the role covers in the repository; each value is the repository id. */
  @Override
  public SoapNamedValues listRolePaths(String sessionId, String roleId, String repositoryId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    State.Role role = role(roleId);
    found(repositoryId == null ? null : state.repository(repositoryId), "repository",
        repositoryId);
    // A role with no paths recorded for a known repository gets empty names and values rather than
    // a fault.
    List<String> paths = role.paths.get(repositoryId);
    if (paths == null) {
      paths = Collections.emptyList();
    }
    String[] values = new String[paths.size()];
    java.util.Arrays.fill(values, repositoryId);
    SoapNamedValues result = new SoapNamedValues();
    result.setNames(paths.toArray(new String[0]));
    result.setValues(values);
    return result;
  }

  @Override
  public UserGroupSoapList getRoleGroupList(String sessionId, String roleId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    List<State.Group> groups = new ArrayList<>();
    for (String groupId : role(roleId).groups) {
      State.Group g = state.group(groupId);
      // A group id that a role names but the state lacks is left out silently rather than faulted.
      if (g != null) {
        groups.add(g);
      }
    }
    return GalroToService.groupList(groups);
  }

  @Override
  public RoleCluster2SoapList listClusterForDefaultAccessPermissions(String sessionId,
      String projectId) throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    project(projectId);
    List<RoleCluster2SoapRow> rows = new ArrayList<>();
    for (State.DefaultAccess access : state.defaultAccess) {
      // Only the defaults recorded for this project are listed; a project with none gets an empty
      // array.
      if (projectId.equals(access.projectId)) {
        for (State.Cluster c : access.clusters) {
          RoleCluster2SoapRow row = new RoleCluster2SoapRow();
          row.setRoleId(access.roleId);
          row.setUserClass(access.userClass);
          row.setFolderId(c.folderId);
          row.setOperationClusterName(c.name);
          rows.add(row);
        }
      }
    }
    RoleCluster2SoapList list = new RoleCluster2SoapList();
    list.setDataRows(rows.toArray(new RoleCluster2SoapRow[0]));
    return list;
  }

  /** The stand-in keeps no role requests: a known project has none pending. */
  @Override
  public RoleRequestSoapList getPendingRequestedRoles(String sessionId, String projectId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    project(projectId);
    RoleRequestSoapList list = new RoleRequestSoapList();
    list.setDataRows(new RoleRequestSoapRow[0]);
    return list;
  }

  private State.Role role(String roleId) throws NoSuchObjectFault {
    return found(roleId == null ? null : state.role(roleId), "role", roleId);
  }

  private static RoleSoapList roleList(List<State.Role> roles) {
    List<RoleSoapRow> rows = new ArrayList<>();
    for (State.Role r : roles) {
      RoleSoapRow row = new RoleSoapRow();
      row.setId(r.id);
      row.setTitle(r.title);
      row.setCreatedInProjectId(r.projectId);
      row.setRoleType(r.roleType);
      row.setPreventInheritance(r.preventInheritance);
      rows.add(row);
    }
    RoleSoapList list = new RoleSoapList();
    list.setDataRows(rows.toArray(new RoleSoapRow[0]));
    return list;
  }
}
