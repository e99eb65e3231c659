package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.rbac.RoleCluster2SoapList;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

/**
 * A cache of the "Default Access" SOAP object related to a specified project.
 *
 */
@Singleton
public class DefaultAccessClustersListCache
    extends AbstractResponseCache<String, RoleCluster2SoapList> {

  private static final String CACHE_NAME = "default_access_clusters_list";

  /**
   * Keys are TeamForge project IDs; values are the SOAP result wrapped in Response.
   */
  static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(
      CACHE_NAME,
      String.class,
      new TypeLiteral<Response<RoleCluster2SoapList>>() {},
      DefaultAccessClustersListCacheLoader.class);

  @Inject
  DefaultAccessClustersListCache(
      @Named(CACHE_NAME) LoadingCache<String, Response<RoleCluster2SoapList>> cache) {
    super(DefaultAccessClustersListCache.class, cache);
  }

  /**
   * Invalidates an entry in the cache, defined by its project ID (which is the key of the cache).
   *
   * @param key the Project ID whose entry is to be invalidated
   */
  public void invalidate(String key) {
    cache.invalidate(key);
  }

  /**
   * Invalidates all entries in the cache.
   */
  public void invalidateAll() {
    cache.invalidateAll();
  }

  static class DefaultAccessClustersListCacheLoader
      extends CacheLoader<String, Response<RoleCluster2SoapList>> {

    private final RbacSoap rbacSoap;
    private final TeamForgeProjectCache tfProjectCache;

    @Inject
    DefaultAccessClustersListCacheLoader(RbacSoap rbacSoap,
        TeamForgeProjectCache tfProjectCache) {
      this.rbacSoap = rbacSoap;
      this.tfProjectCache = tfProjectCache;
    }

    @Override
    public Response<RoleCluster2SoapList> load(String key) throws Exception {
      // Loading relies on TeamForgeProjectCache, so a stale locked flag there carries over into
      // this cache.
      TeamForgeProjectCache.ProjectData projData = tfProjectCache.get(key);
      // locked projects have no default access clusters to load
      if (projData.locked) {
        return Response.missing();
      }
      // If this response carries an exception, AbstractResponseCache.get drops it so the next get
      // calls the service again.
      return rbacSoap.listClusterForDefaultAccessPermissions(key);
    }
  }
}
