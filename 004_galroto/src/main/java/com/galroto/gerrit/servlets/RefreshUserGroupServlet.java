/*
 * Handles a GET that names a group in the path info: it writes the response, clears every
 * membership cache entry, and hands the name, still URL encoded, to a RefreshUserGroupScheduler
 * fetched from its provider on each request.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.caches.UserMembershipsCache;
import com.galroto.gerrit.schedulers.RefreshUserGroupScheduler;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet performs invalidation of caches for the specified groups.
 * 
 */
@Singleton
public class RefreshUserGroupServlet extends AbstractSyncHttpServlet {
    private static final long serialVersionUID = -7084247310471173665L;
    private static final Logger LOG = LoggerFactory
            .getLogger(RefreshUserGroupServlet.class);

    /**
     * Marked transient, so Java serialization of the servlet skips these injected objects.
     */
    private transient UserMembershipsCache membershipCache;
    private transient Provider<RefreshUserGroupScheduler> scheduler;

    @Inject   
    RefreshUserGroupServlet(UserMembershipsCache membershipCache,
                            Provider<RefreshUserGroupScheduler> scheduler) { 
        this.membershipCache = membershipCache;
        this.scheduler = scheduler;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // The response is written before the group name is checked, so it is the same whether or
        // not a name is present.
        this.printResponse(resp);

        // Runs on every request, including those whose group name is missing.
        this.membershipCache.invalidateAll();

        Optional<String> groupName = getGroupName(req);
        if (!groupName.isPresent()) {
            LOG.info("Could not retrieve group name from parameter {}",
                    req.getPathInfo());
            return;
        }

        this.scheduler.get().enqueue(groupName.get());
    }

    /**
     * Path info "/dev%20team" yields "dev%20team", while null, empty or a lone "/" yields absent.
     * Everything after the first character is kept, including any further slashes.
     */
    private Optional<String> getGroupName(HttpServletRequest req) {
        Optional<String> groupId = Optional.absent();

        if (Strings.isNullOrEmpty(req.getPathInfo())
                || req.getPathInfo().length() == 1) {
            LOG.info("Empty group name for refresh was provided");
            return groupId;
        }

        // Remove '/' from ID
        groupId = Optional.of(req.getPathInfo().substring(1));

        return groupId;
    }
}
