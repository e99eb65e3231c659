/*
 * TeamForge stand-in (stubs/teamforge): the server's state, read from the JSON data file the
 * README's example ships, and the lookups every service computes its answers from. Calls that
 * change the state change these objects; callers hold the State's monitor.
 */
package standin.teamforge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {
  public static class User {
    public String username;
    public String password;
    public String fullName;
    public String email;
    public String status = "Active";
    public boolean superUser;
    public boolean restrictedUser;
    public List<String> sshKeys = new ArrayList<>();
    public List<String> alternateEmails = new ArrayList<>();
  }

  public static class Group {
    public String id;
    public String fullName;
    public List<String> members = new ArrayList<>();
  }

  public static class Project {
    public String id;
    public String path;
    public String title;
    public String description;
    public String parentProjectId;
    public boolean locked;
    public int accessLevel;
  }

  public static class Cluster {
    public String name;
    public String folderId;
  }

  /** roleType: "project" (created in projectId), "global" or "site_wide". */
  public static class Role {
    public String id;
    public String title;
    public String projectId;
    public String roleType = "project";
    public boolean preventInheritance;
    public List<String> users = new ArrayList<>();
    public List<String> groups = new ArrayList<>();
    public List<Cluster> clusters = new ArrayList<>();
    /** repository id to the paths the role covers in it */
    public Map<String, List<String>> paths = new LinkedHashMap<>();
  }

  public static class DefaultAccess {
    public String projectId;
    public String roleId;
    public String userClass;
    public List<Cluster> clusters = new ArrayList<>();
  }

  public static class ExternalSystem {
    public String id;
    public String title;
    public String adapterType;
    public Map<String, String> adapterParams = new LinkedHashMap<>();
  }

  public static class Repository {
    public String id;
    public String path;
    public String title;
    public String description;
    public String projectId;
    public String systemId;
    public String category;
    public Map<String, List<String>> params = new LinkedHashMap<>();
    /** a commit message must contain a match of this regular expression, if set */
    public String commitMessagePattern;
    /** commits must name an artifact: the flag the repository's data reports to clients */
    public boolean idRequiredOnCommit;
  }

  public static class ReplicaRepository {
    public String repositoryId;
    public String status;
  }

  public static class Replica {
    public String id;
    public String externalSystemId;
    public String hostname;
    public String title;
    public String description;
    public String comment;
    public int consolePort;
    public int sshPort;
    public boolean useSsl;
    public String viewerContextPath;
    public String owner;
    public List<ReplicaRepository> repositories = new ArrayList<>();
    /** replication token to repository id, while a replication runs */
    public Map<String, String> running = new LinkedHashMap<>();
    public List<String> log = new ArrayList<>();
  }

  public static class Team {
    public String id;
    public String projectId;
    public String title;
    public List<String> members = new ArrayList<>();
  }

  public static class Post {
    public String id;
    public String parentPostId;
    public String title;
    public String message;
    public String createdBy;
    public String ccRecipients;
  }

  public static class Topic {
    public String id;
    public String title;
    public String createdBy;
    public List<Post> posts = new ArrayList<>();
  }

  public static class Forum {
    public String id;
    public String projectId;
    public String title;
    public List<Topic> topics = new ArrayList<>();
  }

  public static class LinkedApp {
    public String id;
    public String projectId;
    public String title;
    public String url;
    public String type;
    public String iconKey;
    public String iconFileName;
    public String iconMimeType;
    public boolean singleSignOn;
  }

  public static class ProjectGroup {
    public String id;
    public String title;
    public List<String> projects = new ArrayList<>();
  }

  public static class Commit {
    public String id;
    public String systemId;
    public String repositoryId;
    public String author;
    public String comment;
    public List<String> files = new ArrayList<>();
    public List<String> versions = new ArrayList<>();
    public List<String> operations = new ArrayList<>();
    public List<String> refFilenames = new ArrayList<>();
    public List<String> refVersions = new ArrayList<>();
    public String diff;
  }

  public static class StoredFile {
    public String key;
    public String owner;
    public boolean complete;
    public String base64 = "";
  }

  /**
   * The reported API version is fixed by the data file, 8.1.0 when the file sets none, while a
   * real server reports the release it runs; apiLevel() and the operations SoapEndpoint lists as
   * arriving later follow this value.
   */
  public String apiVersion = "8.1.0";
  public int sessionTimeoutSeconds = 1800;
  public int tokenLifetimeSeconds = 3600;
  public String scmSharedSecret;
  public List<User> users = new ArrayList<>();
  public List<Group> groups = new ArrayList<>();
  public List<Project> projects = new ArrayList<>();
  public List<Role> roles = new ArrayList<>();
  public List<DefaultAccess> defaultAccess = new ArrayList<>();
  public List<ExternalSystem> externalSystems = new ArrayList<>();
  public List<Repository> repositories = new ArrayList<>();
  public List<Replica> replicas = new ArrayList<>();
  public List<Team> teams = new ArrayList<>();
  public List<Forum> forums = new ArrayList<>();
  public List<LinkedApp> linkedApps = new ArrayList<>();
  public List<ProjectGroup> projectGroups = new ArrayList<>();
  public List<Commit> commits = new ArrayList<>();
  public List<StoredFile> files = new ArrayList<>();
  /** id prefix to the last number handed out */
  public Map<String, Integer> lastIds = new LinkedHashMap<>();

  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  public static State load(Path file) throws IOException {
    try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      State state = GSON.fromJson(in, State.class);
      if (state == null) {
        throw new IOException("empty data file " + file);
      }
      return state;
    }
  }

  public String toJson() {
    return GSON.toJson(this);
  }

  /** A new id such as "topc1004": one past the highest number of that prefix seen so far. */
  public String newId(String prefix) {
    Integer last = lastIds.get(prefix);
    int next = last == null ? 1000 : last;
    for (String id : allIds()) {
      if (id != null && id.startsWith(prefix) && id.substring(prefix.length()).matches("\\d+")) {
        next = Math.max(next, Integer.parseInt(id.substring(prefix.length())));
      }
    }
    lastIds.put(prefix, next + 1);
    return prefix + (next + 1);
  }

  private List<String> allIds() {
    List<String> ids = new ArrayList<>();
    for (Group g : groups) {
      ids.add(g.id);
    }
    for (Project p : projects) {
      ids.add(p.id);
    }
    for (Role r : roles) {
      ids.add(r.id);
    }
    for (Repository r : repositories) {
      ids.add(r.id);
    }
    for (Replica r : replicas) {
      ids.add(r.id);
    }
    for (Team t : teams) {
      ids.add(t.id);
    }
    for (Forum f : forums) {
      ids.add(f.id);
      for (Topic t : f.topics) {
        ids.add(t.id);
        for (Post p : t.posts) {
          ids.add(p.id);
        }
      }
    }
    for (LinkedApp a : linkedApps) {
      ids.add(a.id);
    }
    for (ProjectGroup g : projectGroups) {
      ids.add(g.id);
    }
    for (Commit c : commits) {
      ids.add(c.id);
    }
    return ids;
  }

  public User user(String username) {
    for (User u : users) {
      if (u.username.equals(username)) {
        return u;
      }
    }
    return null;
  }

  public User userByEmail(String email) {
    for (User u : users) {
      if (email.equalsIgnoreCase(u.email) || containsIgnoreCase(u.alternateEmails, email)) {
        return u;
      }
    }
    return null;
  }

  private static boolean containsIgnoreCase(List<String> list, String value) {
    for (String s : list) {
      if (s.equalsIgnoreCase(value)) {
        return true;
      }
    }
    return false;
  }

  public Group group(String id) {
    for (Group g : groups) {
      if (g.id.equals(id)) {
        return g;
      }
    }
    return null;
  }

  public List<Group> groupsOf(String username) {
    List<Group> result = new ArrayList<>();
    for (Group g : groups) {
      if (g.members.contains(username)) {
        result.add(g);
      }
    }
    return result;
  }

  public Project project(String id) {
    for (Project p : projects) {
      if (p.id.equals(id)) {
        return p;
      }
    }
    return null;
  }

  public Project projectByPath(String path) {
    for (Project p : projects) {
      if (p.path.equals(path)) {
        return p;
      }
    }
    return null;
  }

  /** The project's ancestors, nearest first. */
  public List<Project> ancestors(Project project) {
    List<Project> result = new ArrayList<>();
    Project p = project;
    while (p != null && p.parentProjectId != null && result.size() < projects.size()) {
      p = project(p.parentProjectId);
      if (p != null) {
        result.add(p);
      }
    }
    return result;
  }

  public Role role(String id) {
    for (Role r : roles) {
      if (r.id.equals(id)) {
        return r;
      }
    }
    return null;
  }

  public List<Role> rolesOfType(String type) {
    List<Role> result = new ArrayList<>();
    for (Role r : roles) {
      if (type.equals(r.roleType)) {
        result.add(r);
      }
    }
    return result;
  }

  /** Roles usable in a project: its own, then its ancestors' unless they prevent inheritance. */
  public List<Role> projectRoles(Project project) {
    List<Role> result = new ArrayList<>();
    for (Role r : roles) {
      if (project.id.equals(r.projectId)) {
        result.add(r);
      }
    }
    for (Project ancestor : ancestors(project)) {
      for (Role r : roles) {
        if (ancestor.id.equals(r.projectId) && !r.preventInheritance) {
          result.add(r);
        }
      }
    }
    return result;
  }

  public boolean holdsDirectly(Role role, String username) {
    return role.users.contains(username);
  }

  public boolean holds(Role role, String username) {
    if (role.users.contains(username)) {
      return true;
    }
    for (String groupId : role.groups) {
      Group g = group(groupId);
      if (g != null && g.members.contains(username)) {
        return true;
      }
    }
    return false;
  }

  /** Projects in which the user holds a role created there. */
  public Set<Project> memberProjects(String username) {
    Set<Project> result = new LinkedHashSet<>();
    for (Role r : rolesOfType("project")) {
      Project p = r.projectId == null ? null : project(r.projectId);
      if (p != null && holds(r, username)) {
        result.add(p);
      }
    }
    return result;
  }

  public Repository repository(String id) {
    for (Repository r : repositories) {
      if (r.id.equals(id)) {
        return r;
      }
    }
    return null;
  }

  /** The repository of an external system whose path is the given directory (a leading "/" aside). */
  public Repository repositoryByPath(String systemId, String path) {
    String wanted = stripSlashes(path);
    for (Repository r : repositories) {
      if (r.systemId.equals(systemId) && stripSlashes(r.path).equals(wanted)) {
        return r;
      }
    }
    return null;
  }

  private static String stripSlashes(String path) {
    String p = path == null ? "" : path;
    while (p.startsWith("/")) {
      p = p.substring(1);
    }
    while (p.endsWith("/")) {
      p = p.substring(0, p.length() - 1);
    }
    return p;
  }

  public ExternalSystem externalSystem(String id) {
    for (ExternalSystem e : externalSystems) {
      if (e.id.equals(id)) {
        return e;
      }
    }
    return null;
  }

  public Replica replica(String id) {
    for (Replica r : replicas) {
      if (r.id.equals(id)) {
        return r;
      }
    }
    return null;
  }

  public Team team(String id) {
    for (Team t : teams) {
      if (t.id.equals(id)) {
        return t;
      }
    }
    return null;
  }

  public Forum forum(String id) {
    for (Forum f : forums) {
      if (f.id.equals(id)) {
        return f;
      }
    }
    return null;
  }

  public Topic topic(String id) {
    for (Forum f : forums) {
      for (Topic t : f.topics) {
        if (t.id.equals(id)) {
          return t;
        }
      }
    }
    return null;
  }

  /** The topic a post belongs to. */
  public Topic topicOfPost(String postId) {
    for (Forum f : forums) {
      for (Topic t : f.topics) {
        for (Post p : t.posts) {
          if (p.id.equals(postId)) {
            return t;
          }
        }
      }
    }
    return null;
  }

  public StoredFile file(String key) {
    for (StoredFile f : files) {
      if (f.key.equals(key)) {
        return f;
      }
    }
    return null;
  }

  /** "major.minor" of the reported API version as a number such as 81, or 0. */
  public int apiLevel() {
    String[] parts = apiVersion == null ? new String[0] : apiVersion.split("\\.");
    try {
      return parts.length < 2 ? 0 : Integer.parseInt(parts[0]) * 10 + Integer.parseInt(parts[1]);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
