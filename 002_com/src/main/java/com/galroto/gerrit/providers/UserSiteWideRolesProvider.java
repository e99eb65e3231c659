/*
 * Reads a user's site-wide roles from UserSiteWideRolesCache and unwraps the cached Response into
 * role rows. A response without payload is logged and turned into an empty result, so callers get
 * no error signal.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapList;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.caches.UserSiteWideRolesCache;
import com.galroto.gerrit.teamforge.Response;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UserSiteWideRolesProvider {

    private static final Logger LOG = LoggerFactory.getLogger(UserSiteWideRolesProvider.class);

    private final UserSiteWideRolesCache cache;

    @Inject
    UserSiteWideRolesProvider(UserSiteWideRolesCache cache) {
        this.cache = cache;
    }

    public Iterable<RoleSoapRow> get(String username) {
        final Response<RoleSoapList> resp = cache.get(username);
        if (resp.payload().isPresent()) {
            final RoleSoapList roleList = resp.payload().get();
            // Arrays.asList gives a fixed-size list backed by the rows array.
            return Arrays.asList(roleList.getDataRows());
        }
        Response.logError(LOG, resp, "Cannot get site wide roles for user {}", username);
        return Collections.emptySet();
    }
}
