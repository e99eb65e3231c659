/*
 * Combines, for one project id, the default-access role rows and the project's role rows into one
 * response, with the default-access rows first. A response without a payload adds nothing, so get
 * always returns a payload, which is empty when both lookups failed. invalidate and invalidateAll
 * always clear both underlying caches together.
 */
package com.galroto.gerrit.caches;

import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;

@Singleton
public class RolesAndDefaultAccessCache {
  private final RoleRowsCache rolesCache;
  private final DefaultAccessRoleRowsCache defaultAccessCache;

  @Inject
  RolesAndDefaultAccessCache(RoleRowsCache rolesCache,
      DefaultAccessRoleRowsCache defaultAccessCache) {
    this.rolesCache = rolesCache;
    this.defaultAccessCache = defaultAccessCache;
  }

  /**
   * Both caches are read now, but Iterables.concat returns a lazy view that chains the two cached
   * iterables without copying them.
   */
  public Response<Iterable<TeamForgeRoleData>> get(String projectId) {
    final Iterable<TeamForgeRoleData> allRoles = Iterables.concat(
        getRowsFromResponse(defaultAccessCache.get(projectId)),
        getRowsFromResponse(rolesCache.get(projectId)));
    return Response.withPayload(allRoles);
  }

  public void invalidate(String key) {
    defaultAccessCache.invalidate(key);
    rolesCache.invalidate(key);
  }

  public void invalidateAll() {
    defaultAccessCache.invalidateAll();
    rolesCache.invalidateAll();
  }

  /**
   * Drops any error carried by the response; only the presence of a payload matters here.
   */
  private Iterable<TeamForgeRoleData> getRowsFromResponse(Response<Iterable<TeamForgeRoleData>> response) {
    if (!response.payload().isPresent()) {
      return Collections.emptyList();
    }
    return response.payload().get();
  }
}
