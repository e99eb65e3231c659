/*
 * Handles GET by answering through the inherited printResponse, then enqueuing a role refresh on a
 * scheduler obtained from the provider at request time.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.schedulers.RefreshRoleScheduler;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class RefreshRoleServlet extends AbstractSyncHttpServlet {
    
   private final Provider<RefreshRoleScheduler> scheduler;
   
   @Inject
   RefreshRoleServlet(Provider<RefreshRoleScheduler> scheduler) {
     this.scheduler = scheduler;
   }
   
   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp)
       throws ServletException, IOException {
     printResponse(resp);
     // Passes the path info unchanged, so it keeps its leading slash and is null when the URL has
     // no extra path.
     scheduler.get().enqueue(req.getPathInfo());
   }

}
