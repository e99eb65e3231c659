/*
 * Reads and writes the parameters of a TeamForge repository through SOAP calls, keyed by the
 * Gerrit repository name. Both public methods first resolve the key to a TeamForge repository via
 * ProjectUtilities and fetch its SOAP data object. Any failure in that lookup becomes a 404
 * AppException. Writing also requires the caller to own the matching Gerrit project. Parameters
 * are handled as key-to-values maps, so a key may carry several values.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.ce.soap60.webservices.scm.Repository2SoapDO;
import com.galroto.ce.soap60.webservices.scm.RepositoryParameter2SoapDO;
import com.galroto.gerrit.repository.browser.ProjectUtilities;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.TeamForgeRepository;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ForbiddenException;

@Singleton
public class TeamForgeCallHandler {
  private final ProjectUtilities projectUtilites;
  private final ScmSoap scmSoap;
  private final ProjectCache projectCache;


  @Inject
  public TeamForgeCallHandler(ProjectUtilities projectUtilities, ScmSoap scmSoap,
      ProjectCache projectCache) {
    this.projectUtilites = projectUtilities;
    this.scmSoap = scmSoap;
    this.projectCache = projectCache;
  }

  /**
   * Collects the repository's parameters into a multimap so repeated keys keep every value in the
   * order received; for example, entries a=1, a=2 and b=3 give {a:[1,2], b:[3]}.
   */
  public Map<String, Collection<String>> getRepositoryParameters(String repoKey) throws AppException {
    Repository2SoapDO repoData = getRepositorySoapDO(repoKey);
    Multimap<String, String> repoParams = ArrayListMultimap.create();
    for (RepositoryParameter2SoapDO param : repoData.getParameters()) {
      repoParams.put(param.getParamKey(), param.getParamValue());
    }
    return repoParams.asMap();
  }

  /**
   * Resolves the key in two steps: a null TeamForge repository skips the SOAP call. Either a null
   * response or an absent or failed payload then ends in the same NOT_FOUND error naming the key.
   */
  private Repository2SoapDO getRepositorySoapDO(String repoKey) throws AppException {
    TeamForgeRepository teamForgeRepositiory = projectUtilites.getTeamForgeRepository(repoKey);
    Response<Repository2SoapDO> response = teamForgeRepositiory == null ? null : scmSoap.getRepository2DataById(teamForgeRepositiory.getId());
    if (response == null || response.isPayloadAbsentOrHasError()) {
      throw new AppException(javax.ws.rs.core.Response.Status.NOT_FOUND.getStatusCode(), "RepositoryNotFound", "Unable to get repository data for repo: " + repoKey, null, null);
    }
    // Safe to unwrap here because the absent-payload case was rejected above.
    return response.payload().get();
  }

  /**
   * The repository data is fetched before the owner check, so an unknown key fails with 404 before
   * any permission is examined.
   */
  public void setRepositoryParameters(CurrentUser user, String repoKey, Map<String, Collection<String>> newParams) throws AppException {
    Repository2SoapDO repository = getRepositorySoapDO(repoKey);
    ProjectState projectState = projectCache.get(new Project.NameKey(repoKey));
    ProjectControl userControl = projectState.controlFor(user);
    if (!userControl.isOwner()) {
      throw new ForbiddenException("User not authorized to set repository parameters");
    }

    // Flattens the map back into one parameter object per value, mirroring
    // getRepositoryParameters; {a:[1,2]} becomes two entries a=1 and a=2, and a key with an empty
    // collection adds nothing.
    List<RepositoryParameter2SoapDO> parameters = new ArrayList<RepositoryParameter2SoapDO>();
    for (Map.Entry<String, Collection<String>> entry : newParams.entrySet()) {
      String key = entry.getKey();
      for (String value : entry.getValue()) {
        RepositoryParameter2SoapDO param = new RepositoryParameter2SoapDO();
        param.setParamKey(key);
        param.setParamValue(value);
        parameters.add(param);
      }
    }

    // The whole parameter array on the fetched object is replaced, so the object sent carries only
    // the pairs given in newParams.
    repository.setParameters(parameters.toArray(new RepositoryParameter2SoapDO[parameters.size()]));
    scmSoap.setRepositoryData(repository);
  }
}
