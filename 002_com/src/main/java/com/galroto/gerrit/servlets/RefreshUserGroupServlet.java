/*
 * Handles GET by answering through the inherited printResponse, clearing the whole user membership
 * cache, and then enqueuing a refresh for the group named in the path info. The cache is cleared
 * on every request, even when no group name can be read and nothing is enqueued.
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

@Singleton
public class RefreshUserGroupServlet extends AbstractSyncHttpServlet {

  private static final long serialVersionUID = -7084247310471173665L;

  private static final Logger LOG = LoggerFactory.getLogger(RefreshUserGroupServlet.class);

  private transient UserMembershipsCache membershipCache;

  /**
   * Transient like the cache, so these injected references are left out of Java serialization of
   * the servlet.
   */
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
    printResponse(resp);
    membershipCache.invalidateAll();
    
    Optional<String> groupName = getGroupName(req);
    if(!groupName.isPresent()) {
      // Logs the raw path info, which may be null here.
      LOG.info("Could not retrieve group name from parameter {}", req.getPathInfo());
      return;
    }

    scheduler.get().enqueue(groupName.get());

  }

  private Optional<String> getGroupName(HttpServletRequest req) {
    Optional<String> groupId = Optional.absent();
    // Null, empty and a bare / all count as no name; otherwise only the leading slash is dropped,
    // so /devs becomes devs and /a/b becomes a/b.
    if (Strings.isNullOrEmpty(req.getPathInfo()) || req.getPathInfo().length() == 1) {
      LOG.info("Empty group name for refresh was provided");
      return groupId;
    }
    return Optional.of(req.getPathInfo().substring(1));
  }
}
