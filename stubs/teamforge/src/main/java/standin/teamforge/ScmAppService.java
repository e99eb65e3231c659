/*
 * TeamForge stand-in (stubs/teamforge): the ScmApp service (ce-soap60/services/ScmApp):
 * repositories, external systems and their adapter parameters, replicas and SSH keys, from the
 * state.
 */
package standin.teamforge;

import com.galroto.ce.soap60.fault.IllegalArgumentFault;
import com.galroto.ce.soap60.fault.InvalidSessionFault;
import com.galroto.ce.soap60.fault.NoSuchObjectFault;
import com.galroto.ce.soap60.fault.PermissionDeniedFault;
import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.scm.ExternalSystemSoapDO;
import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;
import com.galroto.ce.soap60.webservices.scm.ReplicaDataSoapDO;
import com.galroto.ce.soap60.webservices.scm.ReplicaRepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.ReplicaRepositorySoapRow;
import com.galroto.ce.soap60.webservices.scm.ReplicaServerSoapList;
import com.galroto.ce.soap60.webservices.scm.ReplicaServerSoapRow;
import com.galroto.ce.soap60.webservices.scm.ReplicableScmExternalSystemSoapList;
import com.galroto.ce.soap60.webservices.scm.ReplicableScmExternalSystemSoapRow;
import com.galroto.ce.soap60.webservices.scm.ReplicatedRepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.ReplicatedRepositorySoapRow;
import com.galroto.ce.soap60.webservices.scm.Repository2SoapDO;
import com.galroto.ce.soap60.webservices.scm.RepositoryParameter2SoapDO;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapDO;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScmAppService extends SoapService implements IScmAppSoap {
  /** The parameter a repository's category is exchanged under. */
  static final String CATEGORY_PARAM = "RepoCategory";
  static final String VIEWER_URL_PARAM = "ScmViewerUrl";

  ScmAppService(State state, Sessions sessions) {
    super(state, sessions);
  }

  /** Every active user's SSH keys, one a line. */
  @Override
  public String getAuthorizedKeys(String sessionId) throws InvalidSessionFault,
      PermissionDeniedFault {
    superUser(sessionId);
    StringBuilder keys = new StringBuilder();
    for (State.User u : state.users) {
      if ("Active".equals(u.status)) {
        appendKeys(keys, u);
      }
    }
    return keys.toString();
  }

  @Override
  public String getAuthorizedKeysForUser(String sessionId, String username)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    StringBuilder keys = new StringBuilder();
    appendKeys(keys, user(username));
    return keys.toString();
  }

  private static void appendKeys(StringBuilder keys, State.User user) {
    for (String key : user.sshKeys) {
      keys.append(key.trim()).append('\n');
    }
  }

  @Override
  public ExternalSystemSoapDO getExternalSystem(String sessionId, String systemId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    State.ExternalSystem system = system(systemId);
    ExternalSystemSoapDO result = new ExternalSystemSoapDO();
    result.setId(system.id);
    result.setTitle(system.title);
    result.setAdapterType(system.adapterType);
    result.setAdapterParams(namedValues(system.adapterParams));
    return result;
  }

  @Override
  public void setExternalSystemData(String sessionId, ExternalSystemSoapDO data)
      throws InvalidSessionFault, PermissionDeniedFault, NoSuchObjectFault,
      IllegalArgumentFault {
    superUser(sessionId);
    require(data != null, "No external system data");
    State.ExternalSystem system = system(data.getId());
    if (data.getTitle() != null) {
      system.title = data.getTitle();
    }
    SoapNamedValues params = data.getAdapterParams();
    if (params != null) {
      String[] names = params.getNames() == null ? new String[0] : params.getNames();
      String[] values = params.getValues() == null ? new String[0] : params.getValues();
      require(names.length == values.length, "Adapter parameter names and values differ in number");
      for (int i = 0; i < names.length; i++) {
        system.adapterParams.put(names[i], values[i]);
      }
    }
  }

  @Override
  public ReplicaDataSoapDO getReplicaData(String sessionId, String replicaId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    State.Replica replica = replica(replicaId);
    ReplicaDataSoapDO result = new ReplicaDataSoapDO();
    result.setId(replica.id);
    result.setExternalSystemId(replica.externalSystemId);
    result.setHostname(replica.hostname);
    result.setTitle(replica.title);
    result.setDescription(replica.description);
    return result;
  }

  @Override
  public void setReplicaData(String sessionId, ReplicaDataSoapDO data)
      throws InvalidSessionFault, PermissionDeniedFault, NoSuchObjectFault,
      IllegalArgumentFault {
    superUser(sessionId);
    require(data != null, "No replica data");
    State.Replica replica = replica(data.getId());
    if (data.getHostname() != null) {
      replica.hostname = data.getHostname();
    }
    if (data.getTitle() != null) {
      replica.title = data.getTitle();
    }
    if (data.getDescription() != null) {
      replica.description = data.getDescription();
    }
  }

  @Override
  public ReplicaServerSoapList getReplicaListForExternalSystem(String sessionId,
      String systemId, boolean includeInactive) throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    system(systemId);
    List<ReplicaServerSoapRow> rows = new ArrayList<>();
    for (State.Replica r : state.replicas) {
      if (systemId.equals(r.externalSystemId)) {
        ReplicaServerSoapRow row = new ReplicaServerSoapRow();
        row.setId(r.id);
        row.setHostname(r.hostname);
        row.setTitle(r.title);
        rows.add(row);
      }
    }
    ReplicaServerSoapList list = new ReplicaServerSoapList();
    list.setDataRows(rows.toArray(new ReplicaServerSoapRow[0]));
    return list;
  }

  @Override
  public ReplicaRepositorySoapList getReplicaRepositoryList(String sessionId, String replicaId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    List<ReplicaRepositorySoapRow> rows = new ArrayList<>();
    for (State.ReplicaRepository rr : replica(replicaId).repositories) {
      ReplicaRepositorySoapRow row = new ReplicaRepositorySoapRow();
      row.setRepositoryId(rr.repositoryId);
      row.setStatus(rr.status);
      rows.add(row);
    }
    ReplicaRepositorySoapList list = new ReplicaRepositorySoapList();
    list.setDataRows(rows.toArray(new ReplicaRepositorySoapRow[0]));
    return list;
  }

  @Override
  public ReplicableScmExternalSystemSoapList getReplicableScmExternalSystemList2(
      String sessionId, String adapterName) throws InvalidSessionFault {
    caller(sessionId);
    List<ReplicableScmExternalSystemSoapRow> rows = new ArrayList<>();
    for (State.ExternalSystem e : state.externalSystems) {
      if (e.adapterType != null && e.adapterType.equalsIgnoreCase(adapterName)) {
        ReplicableScmExternalSystemSoapRow row = new ReplicableScmExternalSystemSoapRow();
        row.setId(e.id);
        row.setTitle(e.title);
        rows.add(row);
      }
    }
    ReplicableScmExternalSystemSoapList list = new ReplicableScmExternalSystemSoapList();
    list.setDataRows(rows.toArray(new ReplicableScmExternalSystemSoapRow[0]));
    return list;
  }

  @Override
  public ReplicatedRepositorySoapList getReplicatedRepositoryList(String sessionId,
      String systemId) throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    system(systemId);
    List<ReplicatedRepositorySoapRow> rows = new ArrayList<>();
    for (State.Replica r : state.replicas) {
      if (systemId.equals(r.externalSystemId)) {
        for (State.ReplicaRepository rr : r.repositories) {
          ReplicatedRepositorySoapRow row = new ReplicatedRepositorySoapRow();
          row.setRepositoryId(rr.repositoryId);
          row.setReplicaId(r.id);
          row.setStatus(rr.status);
          rows.add(row);
        }
      }
    }
    ReplicatedRepositorySoapList list = new ReplicatedRepositorySoapList();
    list.setDataRows(rows.toArray(new ReplicatedRepositorySoapRow[0]));
    return list;
  }

  /** The repository's parameters, its category among them as RepoCategory. */
  @Override
  public Repository2SoapDO getRepository2DataById(String sessionId, String repositoryId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    State.Repository repo = repository(repositoryId);
    Map<String, List<String>> params = new LinkedHashMap<>(repo.params);
    if (repo.category != null) {
      params.put(CATEGORY_PARAM, Collections.singletonList(repo.category));
    }
    List<RepositoryParameter2SoapDO> list = new ArrayList<>();
    for (Map.Entry<String, List<String>> e : params.entrySet()) {
      for (String value : e.getValue()) {
        RepositoryParameter2SoapDO p = new RepositoryParameter2SoapDO();
        p.setParamKey(e.getKey());
        p.setParamValue(value);
        list.add(p);
      }
    }
    Repository2SoapDO result = new Repository2SoapDO();
    result.setId(repo.id);
    result.setProjectId(repo.projectId);
    result.setPath(repo.path);
    result.setTitle(repo.title);
    result.setParameters(list.toArray(new RepositoryParameter2SoapDO[0]));
    return result;
  }

  /** Replaces the repository's parameters (RepoCategory sets its category) and its title. */
  @Override
  public void setRepositoryData(String sessionId, Repository2SoapDO data)
      throws InvalidSessionFault, PermissionDeniedFault, NoSuchObjectFault,
      IllegalArgumentFault {
    superUser(sessionId);
    require(data != null, "No repository data");
    State.Repository repo = repository(data.getId());
    if (data.getTitle() != null) {
      repo.title = data.getTitle();
    }
    if (data.getParameters() != null) {
      Map<String, List<String>> params = new LinkedHashMap<>();
      String category = null;
      for (RepositoryParameter2SoapDO p : data.getParameters()) {
        require(p != null && p.getParamKey() != null, "A repository parameter without a key");
        if (CATEGORY_PARAM.equals(p.getParamKey())) {
          category = p.getParamValue();
        } else {
          params.computeIfAbsent(p.getParamKey(), k -> new ArrayList<>()).add(p.getParamValue());
        }
      }
      repo.params = params;
      repo.category = category;
    }
  }

  @Override
  public RepositorySoapDO getRepositoryDataById(String sessionId, String repositoryId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    State.Repository repo = repository(repositoryId);
    RepositorySoapDO result = new RepositorySoapDO();
    result.setId(repo.id);
    result.setSystemId(repo.systemId);
    result.setProjectId(repo.projectId);
    result.setPath(repo.path);
    result.setTitle(repo.title);
    result.setDescription(repo.description);
    result.setRepositoryDirectory(repo.path);
    result.setIdRequiredOnCommit(repo.idRequiredOnCommit);
    return result;
  }

  @Override
  public RepositorySoapList getRepositoryList(String sessionId, String projectId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    project(projectId);
    List<State.Repository> repos = new ArrayList<>();
    for (State.Repository r : state.repositories) {
      if (projectId.equals(r.projectId)) {
        repos.add(r);
      }
    }
    return repositoryList(repos);
  }

  /** The system's repositories; named a user other than a site administrator, those in the
   * projects the user holds a role in. */
  @Override
  public RepositorySoapList getRepositoryListForExternalSystem(String sessionId,
      String systemId, String username) throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    system(systemId);
    State.User user = username == null || username.isEmpty() ? null : user(username);
    Set<State.Project> member = user == null ? null : state.memberProjects(user.username);
    List<State.Repository> repos = new ArrayList<>();
    for (State.Repository r : state.repositories) {
      if (systemId.equals(r.systemId) && (user == null || user.superUser
          || member.contains(state.project(r.projectId)))) {
        repos.add(r);
      }
    }
    return repositoryList(repos);
  }

  /** A clone command for the repository, on the Git server the system's viewer URL names. */
  @Override
  public String getSCMCheckoutCommand(String sessionId, String repositoryId, String username)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    State.Repository repo = repository(repositoryId);
    String base = system(repo.systemId).adapterParams.get(VIEWER_URL_PARAM);
    if (base == null) {
      base = "";
    }
    base = base.replaceFirst("/gitweb/?$", "");
    String path = repo.path.startsWith("/") ? repo.path.substring(1) : repo.path;
    return "git clone " + base + "/" + path;
  }

  private State.ExternalSystem system(String systemId) throws NoSuchObjectFault {
    return found(systemId == null ? null : state.externalSystem(systemId), "external system",
        systemId);
  }

  private State.Replica replica(String replicaId) throws NoSuchObjectFault {
    State.Replica replica = replicaId == null ? null : state.replica(replicaId);
    if (replica == null) {
      throw new NoSuchObjectFault("Invalid replica server object: " + replicaId);
    }
    return replica;
  }

  private State.Repository repository(String repositoryId) throws NoSuchObjectFault {
    return found(repositoryId == null ? null : state.repository(repositoryId), "repository",
        repositoryId);
  }

  static SoapNamedValues namedValues(Map<String, String> map) {
    SoapNamedValues result = new SoapNamedValues();
    result.setNames(map.keySet().toArray(new String[0]));
    result.setValues(map.values().toArray(new String[0]));
    return result;
  }

  private static RepositorySoapList repositoryList(Collection<State.Repository> repos) {
    List<RepositorySoapRow> rows = new ArrayList<>();
    for (State.Repository r : repos) {
      RepositorySoapRow row = new RepositorySoapRow();
      row.setId(r.id);
      row.setProjectId(r.projectId);
      row.setPath(r.path);
      row.setTitle(r.title);
      row.setRepositoryPath(r.path);
      rows.add(row);
    }
    RepositorySoapList list = new RepositorySoapList();
    list.setDataRows(rows.toArray(new RepositorySoapRow[0]));
    return list;
  }
}
