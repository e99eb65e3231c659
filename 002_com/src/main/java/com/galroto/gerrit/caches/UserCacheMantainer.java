/*
 * Groups four user-related caches so they are invalidated together. invalidate(username) drops
 * that user from each of the four. invalidateAll clears only the site-wide role and membership
 * caches, leaving user data and project lists in place.
 */
package com.galroto.gerrit.caches;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class UserCacheMantainer {

  private final UserDataCache userDataCache;
  private final UserMembershipsCache membershipCache;
  private final UserSiteWideRolesCache siteWideRolesCache;
  private final UserProjectsListCache userProjectsListCache;

  @Inject
  UserCacheMantainer(UserDataCache userDataCache,
                     UserMembershipsCache membershipCache,
                     UserSiteWideRolesCache siteWideRolesCache,
                     UserProjectsListCache userProjectsListCache) {
    this.userDataCache = userDataCache;
    this.membershipCache = membershipCache;
    this.siteWideRolesCache = siteWideRolesCache;
    this.userProjectsListCache = userProjectsListCache;
  }

  public void invalidateAll() {
    siteWideRolesCache.invalidateAll();
    membershipCache.invalidateAll();
  }

  public void invalidate(String username) {
    siteWideRolesCache.invalidate(username);
    membershipCache.invalidate(username);
    userDataCache.invalidate(username);
    userProjectsListCache.invalidate(username);
  }

}
