/*
 * Handles GET by taking a username from the path info and enqueuing a user refresh for it; the
 * inherited printResponse is called unless the synchronized parameter has a non-empty value.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.schedulers.RefreshUserScheduler;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class RefreshUserServlet extends AbstractSyncHttpServlet {

  private final static String SYNCHRONIZED_REFRESH = "synchronized";

  private final Provider<RefreshUserScheduler> scheduler;

  @Inject
  RefreshUserServlet(Provider<RefreshUserScheduler> scheduler) {
    this.scheduler = scheduler;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // ?synchronized=true skips printResponse, while a missing parameter or ?synchronized= still
    // prints it.
    if(Strings.isNullOrEmpty(req.getParameter(SYNCHRONIZED_REFRESH))) {
      printResponse(resp);
    }
    String username = getUserName(req);
    // A path info of / gives an empty name, so nothing is enqueued.
    if(Strings.isNullOrEmpty(username)){
      return;
    }

    scheduler.get().enqueue(username);
  }

  private String getUserName(HttpServletRequest req) {
    /* path info is "/<username>" */
    String pathInfo = req.getPathInfo();
    if (Strings.isNullOrEmpty(pathInfo)) {
      return null;
    }
    // Drops the leading slash, so /u1 becomes u1.
    return pathInfo.substring(1);
  }
}
