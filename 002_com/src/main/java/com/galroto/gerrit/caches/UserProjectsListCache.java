/*
 * Caches, per user key, the projects returned by the SOAP user-project query, keeping only those
 * the Gerrit-management predicate accepts. The loader maps each SOAP response to one of three
 * values. It passes on the call's error if there is one. It returns an empty list when no payload
 * arrives. Otherwise it returns the filtered rows. Whatever load returns is cached until
 * invalidate or invalidateAll removes it.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.ProjectSoapList;
import com.galroto.ce.soap60.webservices.cemain.ProjectSoapRow;
import com.galroto.gerrit.predicates.IsProjectManagedByGerrit;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Predicate;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.gerrit.server.cache.CacheModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.util.Collections;

/**
 * Cache of user projects list response objects.
 */
@Singleton
public class UserProjectsListCache extends
        AbstractResponseCache<String, Iterable<ProjectSoapRow>> {
    private static final String CACHE_NAME = "user_projects_list";

    static final CacheModule MODULE = GerritVisibleLoadingCacheHelper.module(
            CACHE_NAME, String.class,
            new TypeLiteral<Response<Iterable<ProjectSoapRow>>>() {
            }, UserProjectsListCacheLoader.class);

    @Inject
    UserProjectsListCache(
            @Named(UserProjectsListCache.CACHE_NAME) LoadingCache<String, Response<Iterable<ProjectSoapRow>>> cache) {
        super(UserProjectsListCache.class, cache);
    }

    @Override
    public Response<Iterable<ProjectSoapRow>> get(String key) {
        return super.get(key);
    }

    /**
     * Invalidate the entry for a particular key in this cache.
     * 
     * @param key
     *            to be invalidated.
     */
    public void invalidate(String key) {
        cache.invalidate(key);
    }

    /**
     * Invalidate all entries in this cache.
     */
    public void invalidateAll() {
        cache.invalidateAll();
    }

    /**
     * Cache loader for {@link UserProjectsListCache}s.
     */
    static class UserProjectsListCacheLoader extends
            CacheLoader<String, Response<Iterable<ProjectSoapRow>>> {
        private final UserSoap userSoap;
        private final Predicate<ProjectSoapRow> isManagedProject;

        @Inject
        UserProjectsListCacheLoader(
                UserSoap userSoap,
                final IsProjectManagedByGerrit isManagedProject) {
            this.userSoap = userSoap;
            // the IsProjectManagedByGerrit predicate works on ids,
            // while getProjectListForUser() returns rows, so this
            // predicate simply forwards the row id to it
            this.isManagedProject = new Predicate<ProjectSoapRow>() {

                @Override
                public boolean apply(ProjectSoapRow input) {
                    return isManagedProject.apply(input.getId());
                }

            };
        }

        @Override
        public Response<Iterable<ProjectSoapRow>> load(String key)
                throws Exception {
            final Response<ProjectSoapList> projectListResponse = userSoap
                    .getProjectListForUser(key, false, false);

            // Errors are checked first; load returns normally with an error response, so the
            // failure is cached like a result and served until invalidated.
            if (projectListResponse.exception().isPresent()) {
                return Response.toErrorResponseOfType(projectListResponse);
            }
            // With neither error nor payload, an empty list is stored, so callers always get an
            // iterable payload.
            if (!projectListResponse.payload().isPresent()) {
                return Response.withPayload(Collections
                        .<ProjectSoapRow> emptyList());
            }
            // The rows are copied into a list once at load time, but FluentIterable.filter is
            // lazy: the predicate runs again on every iteration of the cached value. For example,
            // with 5 rows of which 2 are managed, each iteration yields 2 rows. If a project's
            // managed status changes later, the next iteration already shows the change.
            final FluentIterable<ProjectSoapRow> projects = FluentIterable
                    .from(Lists.newArrayList(projectListResponse.payload().get()
                            .getDataRows()))
                    .filter(isManagedProject);
            return Response.withPayload(projects);
        }
    }
}
