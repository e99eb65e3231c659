/*
 * Guava cache loader that, on a cache miss, passes the role id straight to
 * RbacSoap.getRoleGroupList and caches the Response it returns as is, with no checks or conversion
 * here.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.gerrit.teamforge.RbacSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.cache.CacheLoader;
import com.google.inject.Inject;

import javax.inject.Singleton;

/**
 * Cache loader used to obtain the group list of a TeamForge role.
 */
@Singleton
class TeamForgeUserGroupListForUserRoleLoader extends CacheLoader<String, Response<UserGroupSoapList>> {
    private final RbacSoap rbacSoap;

    @Inject
    TeamForgeUserGroupListForUserRoleLoader(RbacSoap rbacSoap) {
        this.rbacSoap = rbacSoap;
    }

    @Override
    public Response<UserGroupSoapList> load(String roleId) throws Exception {
        return rbacSoap.getRoleGroupList(roleId);
    }
}
