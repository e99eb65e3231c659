/*
 * Handles GET by answering through the inherited printResponse, then asking a full-sync scheduler,
 * fetched from its provider, to enqueue a run.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.schedulers.FullSyncScheduler;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;

import javax.inject.Singleton;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class FullSyncServlet extends AbstractSyncHttpServlet {

  private final Provider<FullSyncScheduler> fullSyncSchedulerProvider;

  @Inject
  FullSyncServlet(Provider<FullSyncScheduler>  fullSyncServiceProvider) {
    this.fullSyncSchedulerProvider = fullSyncServiceProvider;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    printResponse(resp);

    // The response is produced before enqueue is called, and the scheduler is looked up at request
    // time rather than at construction.
    fullSyncSchedulerProvider.get().enqueue();
  }
}
