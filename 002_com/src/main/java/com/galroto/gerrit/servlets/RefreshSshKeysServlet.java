/*
 * Handles GET by pulling a username out of the servlet path with a regex and enqueuing an SSH key
 * refresh for it; a path without a usable name gets 404, otherwise 200.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.schedulers.SshKeysScheduler;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class RefreshSshKeysServlet extends AbstractSyncHttpServlet {

  /**
   * The group is greedy and matching uses find(), so /gerrit/users/u1/sshkeys yields u1, text
   * before the prefix is allowed, and /gerrit/users//sshkeys yields an empty name.
   */
  private static final Pattern USERNAME_EXTRACTOR = Pattern.compile("/gerrit/users/(.*)/sshkeys");

  private final Provider<SshKeysScheduler> scheduler;

  @Inject
  RefreshSshKeysServlet(Provider<SshKeysScheduler> scheduler) {
    this.scheduler = scheduler;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    String username = getUsername(req);
    // Null means the pattern did not match and empty means nothing between the slashes; both
    // answer 404 without enqueuing.
    if(Strings.isNullOrEmpty(username)) {
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    scheduler.get().enqueue(username);
    resp.setStatus(HttpServletResponse.SC_OK);
  }

  private String getUsername(HttpServletRequest req) {
    String path = req.getServletPath();
    Matcher matcher = USERNAME_EXTRACTOR.matcher(path);
    if(!matcher.find()) {
      return null;
    }

    return matcher.group(1);
  }
}
